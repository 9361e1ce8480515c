/*
 * Holds the plug-in's e-mail work in one object shared by every button. prepareEmail,
 * preparaTestoScadenze2 and preparaEmailSolleciti each build a list of Email objects from the
 * database, fill subject and body through riempiTesti and hand the list to apriAnteprima. The
 * field testi is shared state: a preparing method must set it before riempiTesti reads it.
 * Settings are read afresh from the host's settings file at each use, so values saved in the
 * settings tab apply from the next preparation or send.
 */
package eldalor;

import gestioneFatture.Db;
import gestioneFatture.JDialogWait;
import gestioneFatture.Util;
import gestioneFatture.main;

import invoicexplugininvoicex.allegati.AllegatiUtil;

import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;

import tnxbeans.tnxDbGrid;

/**
 * The plug-in's e-mail logic: its settings (section "plugin_email" of the host's settings file),
 * the preparation of one e-mail per document or per reminder, sending by SMTP and the record of
 * what was sent (table plugin_email_storico).
 */
public class Main2 {

    /** Subject and body of each kind of e-mail, used while the settings hold none. */
    static final Map<String, String> TESTI_DEFAULT = new LinkedHashMap<String, String>();

    static {
        // Appended to every body, so every kind uses {mittente}, which riempiTesti always fills.
        String saluti = "\n\nCordiali saluti\n{mittente}";
        // Insertion order matters: the settings tab shows one row per key in this order.
        TESTI_DEFAULT.put("fatture_oggetto", "Fattura n. {numero} del {data}");
        TESTI_DEFAULT.put("fatture_corpo", "Gentile {cliente},\nin allegato la fattura n. {numero} del {data}"
                + " di euro {totale}." + saluti);
        TESTI_DEFAULT.put("ddt_oggetto", "DDT n. {numero} del {data}");
        TESTI_DEFAULT.put("ddt_corpo", "Gentile {cliente},\nin allegato il DDT n. {numero} del {data}." + saluti);
        TESTI_DEFAULT.put("ordini_oggetto", "Ordine n. {numero} del {data}");
        TESTI_DEFAULT.put("ordini_corpo", "Gentile {cliente},\nin allegato l'ordine n. {numero} del {data}"
                + " di euro {totale}." + saluti);
        TESTI_DEFAULT.put("scadenze_oggetto", "Sollecito di pagamento");
        // {scadenze} becomes the multi-line list built in emailSollecito, one line per due date.
        TESTI_DEFAULT.put("scadenze_corpo", "Gentile {cliente},\nrisultano ancora da pagare le seguenti scadenze:\n"
                + "{scadenze}\nTotale da pagare: euro {totale_da_pagare}" + saluti);
    }

    /**
     * Dates like 15/01/2026, the form the subjects show.
     */
    static final SimpleDateFormat DATA = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Italian grouping and decimal comma: 1234.5 is written "1.234,50".
     */
    static final DecimalFormat IMPORTO = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ITALY));

    /** Subject and body per kind, keyed as in TESTI_DEFAULT. */
    Map<String, String> testi;

    /** Creates the plug-in's table of sent e-mails when it is missing. */
    public Main2() throws Exception {
        // The script is a resource next to this class and is run with a single execute call.
        try (InputStream in = Main2.class.getResourceAsStream("plugin_email_storico.sql");
                Statement st = Db.getConn().createStatement()) {
            st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String impostazione(String chiave) {
        // Returns null for an unset key; callers supply their own default.
        return main.fileIni.getValue("plugin_email", chiave);
    }

    public static String getMittenteEmail() {
        return datiAzienda("email");
    }

    public static String getMittenteNome() {
        return datiAzienda("ragione_sociale");
    }

    private static String datiAzienda(String campo) {
        // Reads the first row of dati_azienda; gives null when the table is empty or the query
        // fails, printing the error instead of throwing.
        try (ResultSet r = Db.getConn().createStatement().executeQuery("select ragione_sociale, email from dati_azienda limit 1")) {
            return r.next() ? r.getString(campo) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isValidEmailAddress(String email) {
        return email != null && email.trim().matches("[^\\s@<>;,]+@[^\\s@<>;,]+\\.[^\\s@<>;,]+");
    }

    public static ImageIcon mygetIcon(String nome) {
        // E.g. "email" loads img/email.png next to this class.
        return new ImageIcon(Main2.class.getResource("img/" + nome + ".png"));
    }

    /** True when the SMTP server and port are set. */
    public boolean checkSettings() {
        // User and password are optional: with a blank user sendEmail2send sends without
        // authentication.
        return !StringUtils.isBlank(impostazione("server")) && !StringUtils.isBlank(impostazione("porta"));
    }

    public boolean isHtml() {
        return main.fileIni.getValueBoolean("plugin_email", "html", false);
    }

    public Map<String, String> getTesti() {
        Map<String, String> ret = new HashMap<String, String>();
        for (Map.Entry<String, String> t : TESTI_DEFAULT.entrySet()) {
            // The default is used only when the key is absent; a stored empty text stays empty.
            ret.put(t.getKey(), StringUtils.defaultString(impostazione(t.getKey()), t.getValue()));
        }
        return ret;
    }

    /**
     * The addresses of a client or supplier, several separated by ';' in clie_forn; empty when it
     * has none. Every kind (tipo) of e-mail reads the same addresses.
     */
    public List<EmailAddress> getEmailAddresses(String tipo, Integer cliente) {
        List<EmailAddress> ret = new ArrayList<EmailAddress>();
        try (PreparedStatement ps = Db.getConn().prepareStatement("select email from clie_forn where codice = ?")) {
            ps.setObject(1, cliente);
            ResultSet r = ps.executeQuery();
            if (r.next()) {
                for (String email : StringUtils.split(StringUtils.defaultString(r.getString(1)), ";")) {
                    if (!StringUtils.isBlank(email)) {
                        ret.add(EmailAddress.parse(email));
                    }
                }
            }
        } catch (Exception e) {
            // Database errors are rethrown unchecked, which stops the whole preparation.
            throw new RuntimeException(e);
        }
        return ret;
    }

    /**
     * Prepares one e-mail for each selected document of tabella, with the PDF the host created for
     * it and its stored attachments, and returns when the preview showing them is closed.
     */
    public void prepareEmail(tnxDbGrid griglia, int[] righe_sel, String tabella, JDialogWait dialog) throws Exception {
        // Checked before any query, so the user gets the message and the thrown exception stops
        // the caller.
        if (!checkSettings()) {
            SwingUtils.showErrorMessage(main.getPadreFrame(), "Mancano i parametri per l'invio delle email\n"
                    + "Vai in Utilità -> Impostazioni -> Email ed inserisci server e porta SMTP.");
            throw new Exception("Mancanza parametri email");
        }
        // Reloaded at each preparation so texts saved meanwhile are used.
        testi = getTesti();
        // "test_fatt_acquisto" gives fatture with fornitore; "test_ddt" gives ddt; any other table
        // gives ordini.
        String tipo = tabella.startsWith("test_fatt") ? "fatture" : tabella.startsWith("test_ddt") ? "ddt" : "ordini";
        // The counterpart's column in the document table, used both in the join and to look up the
        // addresses.
        String clifor = tabella.endsWith("_acquisto") ? "fornitore" : "cliente";
        List<Email> lista = new ArrayList<Email>();
        for (int i = 0; i < righe_sel.length; i++) {
            dialog.labStato.setText("Preparazione email " + (i + 1) + " di " + righe_sel.length);
            Integer id = cu.i(griglia.getValueAt(righe_sel[i], griglia.getColumnByName("id")));
            Email email = nuovaEmail(tabella, Arrays.asList(id));
            // Table and column names can't be bound as parameters, so they are concatenated; only
            // the id is bound.
            try (PreparedStatement ps = Db.getConn().prepareStatement("select t.*, c.ragione_sociale from " + tabella
                    + " t left join clie_forn c on c.codice = t." + clifor + " where t.id = ?")) {
                ps.setInt(1, id);
                ResultSet r = ps.executeQuery();
                r.next();
                email.setTo(getEmailAddresses(tabella, r.getInt(clifor)));
                Map<String, String> valori = new HashMap<String, String>();
                // Number 1 of year 2026 becomes "1/2026", as in "Fattura n. 1/2026 del
                // 15/01/2026".
                valori.put("numero", r.getInt("numero") + "/" + r.getInt("anno"));
                valori.put("data", DATA.format(r.getDate("data")));
                valori.put("cliente", r.getString("ragione_sociale"));
                valori.put("totale", IMPORTO.format(r.getBigDecimal("totale")));
                riempiTesti(email, tipo, valori);
            }
            // The host's PDF goes first, so it is the first attachment of the message.
            email.getDocumenti_da_allegare().add(Util.getFilePdfEmail(tabella, id));
            // Only id and file name of stored attachments are kept, in id order; the files
            // themselves are fetched when sending.
            try (PreparedStatement ps = Db.getConn().prepareStatement("select id, filename from files where tabella = ? and id_doc = ? order by id")) {
                ps.setString(1, tabella);
                ps.setInt(2, id);
                ResultSet r = ps.executeQuery();
                while (r.next()) {
                    email.getAllegatiId().add(r.getInt("id"));
                    email.getAllegatiNomiFile().add(r.getString("filename"));
                }
            }
            lista.add(email);
        }
        apriAnteprima(lista, dialog);
    }

    /** One reminder for each address list, covering its due dates, then the preview. */
    public void preparaTestoScadenze2(Map<List<EmailAddress>, List<Integer>> listaScadenze,
            Map<List<EmailAddress>, Integer> listaScadenzeClifor, String tipo, JDialogWait dialog) throws Exception {
        List<Email> lista = new ArrayList<Email>();
        // One reminder per distinct address list: EmailAddress compares by value, so lists with
        // the same addresses in the same order are the same key, in both maps.
        for (Map.Entry<List<EmailAddress>, List<Integer>> e : listaScadenze.entrySet()) {
            // tipo becomes the table recorded for these reminders.
            lista.add(emailSollecito(tipo, e.getKey(), listaScadenzeClifor.get(e.getKey()), e.getValue()));
        }
        apriAnteprima(lista, dialog);
    }

    /** The same reminders for older host builds: one for each selected row. */
    public void preparaEmailSolleciti(int[] righe_sel, tnxDbGrid griglia, JDialogWait dialog) throws Exception {
        // Unlike prepareEmail, no message is shown here; the exception alone reports it.
        if (!checkSettings()) {
            throw new Exception("Mancanza parametri email");
        }
        testi = getTesti();
        List<Email> lista = new ArrayList<Email>();
        for (int riga : righe_sel) {
            Integer cliente = cu.i(griglia.getValueAt(riga, griglia.getColumnByName("codice")));
            Integer id = cu.i(griglia.getValueAt(riga, griglia.getColumnByName("id")));
            // One reminder per row even when rows share a client, each recorded under "scadenze".
            lista.add(emailSollecito("scadenze", getEmailAddresses("scadenze", cliente), cliente, Arrays.asList(id)));
        }
        apriAnteprima(lista, dialog);
    }

    private Email emailSollecito(String tabella, List<EmailAddress> to, Integer cliente, List<Integer> idScadenze) throws Exception {
        Email email = nuovaEmail(tabella, idScadenze);
        // A copy, so edits made in the preview can't change a list that preparaTestoScadenze2 uses
        // as a map key.
        email.setTo(new ArrayList<EmailAddress>(to));
        Map<String, String> valori = new HashMap<String, String>();
        String elenco = "";
        BigDecimal totale = BigDecimal.ZERO;
        try (PreparedStatement ps = Db.getConn().prepareStatement("select s.data_scadenza, s.importo, f.numero, f.anno, f.data,"
                + " c.ragione_sociale from scadenze s join test_fatt f on f.id = s.id_doc, clie_forn c where s.id = ? and c.codice = ?")) {
            // One statement serves every due date, rebinding both parameters each time.
            for (Integer id : idScadenze) {
                ps.setInt(1, id);
                ps.setObject(2, cliente);
                ResultSet r = ps.executeQuery();
                r.next();
                // Adds a line like "- scadenza del 31/01/2026 di euro 500,00 (fattura n. 1/2026
                // del 15/01/2026)", ended by a newline.
                elenco += "- scadenza del " + DATA.format(r.getDate("data_scadenza")) + " di euro " + IMPORTO.format(r.getBigDecimal("importo"))
                        + " (fattura n. " + r.getInt("numero") + "/" + r.getInt("anno") + " del " + DATA.format(r.getDate("data")) + ")\n";
                // The total adds every amount, e.g. 500 and 250.50 give "750,50".
                totale = totale.add(r.getBigDecimal("importo"));
                // Each row joins the same client row, so overwriting keeps the same name.
                valori.put("cliente", r.getString("ragione_sociale"));
            }
        }
        valori.put("scadenze", elenco);
        valori.put("totale_da_pagare", IMPORTO.format(totale));
        riempiTesti(email, "scadenze", valori);
        return email;
    }

    private Email nuovaEmail(String tabella, List<Integer> id) {
        Email email = new Email();
        // Sender from the company data, two queries; the preview may replace it.
        email.setMittente(new EmailAddress(getMittenteNome(), getMittenteEmail()));
        email.setTabella(tabella);
        email.getId().addAll(id);
        return email;
    }

    /** Subject and body of that kind, with each {placeholder} replaced by its value. */
    private void riempiTesti(Email email, String tipo, Map<String, String> valori) {
        // {mittente} is always the company name, even if the sender is later changed in the
        // preview.
        valori.put("mittente", getMittenteNome());
        String oggetto = testi.get(tipo + "_oggetto");
        String corpo = testi.get(tipo + "_corpo");
        // A placeholder with no value stays literal (the ddt body keeps "{totale}"), and a null
        // value, such as a missing client name, leaves its placeholder unreplaced.
        for (Map.Entry<String, String> v : valori.entrySet()) {
            oggetto = StringUtils.replace(oggetto, "{" + v.getKey() + "}", v.getValue());
            corpo = StringUtils.replace(corpo, "{" + v.getKey() + "}", v.getValue());
        }
        email.setOggetto(oggetto);
        // Runs after the replacements, so the newlines inside {scadenze} also become breaks:
        // "a\nb" gives "a<br>\nb".
        email.setCorpo(isHtml() ? StringUtils.replace(corpo, "\n", "<br>\n") : corpo);
    }

    /** Shows the preview over the host's frame, runs its init() off the event thread, and waits for it to close. */
    private void apriAnteprima(final List<Email> lista, final JDialogWait dialog) throws Exception {
        // A one-slot array lets the lambdas share the dialog built on the event thread.
        final JDialogAnteprimaEmail[] anteprima = new JDialogAnteprimaEmail[1];
        SwingUtils.inEdt(() -> {
            // The wait dialog is hidden before the preview appears.
            dialog.setVisible(false);
            anteprima[0] = new JDialogAnteprimaEmail(main.getPadreFrame(), true, this);
            anteprima[0].load(lista);
            anteprima[0].setLocationRelativeTo(null);
        });
        // init runs on its own thread and its errors are shown over the preview instead of
        // reaching the caller; the preview can appear while init still runs.
        new Thread(() -> {
            try {
                anteprima[0].init();
            } catch (Exception e) {
                SwingUtils.showExceptionMessage(anteprima[0], e);
            }
        }).start();
        SwingUtils.inEdt(() -> anteprima[0].setVisible(true));
    }

    /** Sends the e-mail by SMTP with the plug-in's settings; any failure throws. */
    public void sendEmail2send(Email email) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", impostazione("server"));
        props.put("mail.smtp.port", impostazione("porta"));
        // "SSL" turns on implicit TLS, "STARTTLS" both enables and requires the upgrade, "nessuna"
        // or unset leaves both off.
        props.put("mail.smtp.ssl.enable", String.valueOf("SSL".equals(impostazione("sicurezza"))));
        props.put("mail.smtp.starttls.enable", String.valueOf("STARTTLS".equals(impostazione("sicurezza"))));
        props.put("mail.smtp.starttls.required", String.valueOf("STARTTLS".equals(impostazione("sicurezza"))));
        String user = impostazione("user");
        // Authentication only with a user, matching the choice of Transport.send below.
        props.put("mail.smtp.auth", String.valueOf(!StringUtils.isBlank(user)));

        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        // The sender is checked like the recipients, so a bad sender throws before anything is
        // sent.
        msg.setFrom(indirizzi(Arrays.asList(email.getMittente()))[0]);
        msg.setRecipients(Message.RecipientType.TO, indirizzi(email.getTo()));
        msg.setRecipients(Message.RecipientType.CC, indirizzi(email.getCc()));
        msg.setRecipients(Message.RecipientType.BCC, indirizzi(email.getCcn()));
        msg.setSubject(email.getOggetto(), "UTF-8");
        MimeMultipart parti = new MimeMultipart();
        MimeBodyPart corpo = new MimeBodyPart();
        corpo.setText(email.getCorpo(), "UTF-8", isHtml() ? "html" : "plain");
        parti.addBodyPart(corpo);
        // A copy, so the temporary attachment files never enter the e-mail's own list.
        List<File> files = new ArrayList<File>(email.getDocumenti_da_allegare());
        for (int i = 0; i < email.getAllegatiId().size(); i++) {
            File f = AllegatiUtil.getFileTemp(email.getAllegatiId().get(i), email.getAllegatiNomiFile().get(i));
            // A missing stored attachment stops this e-mail before it is sent.
            if (f == null) {
                throw new Exception("Impossibile recuperare l'allegato " + email.getAllegatiNomiFile().get(i));
            }
            files.add(f);
        }
        for (File f : files) {
            MimeBodyPart allegato = new MimeBodyPart();
            allegato.attachFile(f);
            parti.addBodyPart(allegato);
        }
        msg.setContent(parti);
        msg.setSentDate(new Date());
        if (StringUtils.isBlank(user)) {
            Transport.send(msg);
        } else {
            Transport.send(msg, user, impostazione("password"));
        }
    }

    private static InternetAddress[] indirizzi(List<EmailAddress> lista) throws Exception {
        InternetAddress[] ret = new InternetAddress[lista.size()];
        for (int i = 0; i < ret.length; i++) {
            EmailAddress a = lista.get(i);
            // Only the address part is checked, but the message shows the full form, e.g.
            // "Indirizzo email non valido: bianchi.example".
            if (!isValidEmailAddress(a.getEmail())) {
                throw new AddressException("Indirizzo email non valido: " + a.toStringFull());
            }
            ret[i] = new InternetAddress(a.getEmail(), StringUtils.trimToNull(a.getNome()), "UTF-8");
        }
        return ret;
    }

    /** Records the sent e-mail once for each document or due date it covers. */
    public void storicizzaMail2(Email email) throws Exception {
        try (PreparedStatement ps = Db.getConn().prepareStatement("insert into plugin_email_storico"
                + " (tabella, id_doc, data_invio, destinatari, oggetto) values (?, ?, now(), ?, ?)")) {
            for (Integer id : email.getId()) {
                ps.setString(1, email.getTabella());
                ps.setInt(2, id);
                ps.setString(3, StringUtils.join(email.getTo(), ";"));
                ps.setString(4, email.getOggetto());
                ps.executeUpdate();
            }
        }
    }
}
