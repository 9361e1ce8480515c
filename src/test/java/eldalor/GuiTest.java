package eldalor;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import gestioneFatture.Db;
import gestioneFatture.IniFile;
import gestioneFatture.frmElen;
import gestioneFatture.main;

import it.tnx.commons.SwingUtils;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the host stand-in once, with the plug-in loaded as the host loads it, fresh sample data and
 * a GreenMail SMTP server, and drives their windows as a user would.
 */
public abstract class GuiTest {

    static GreenMail smtp;

    @BeforeClass
    public static void avvia() throws Exception {
        // @BeforeClass runs once per test class, but the host window and the plug-in must be
        // created once per JVM, so the static field makes every later class reuse them.
        if (smtp == null) {
            Connection conn = Db.getConn();
            // Dropping dati_azienda and closing the connection makes the next Db.getConn find the
            // table missing and run host.sql again, so each run starts from the same sample rows.
            conn.createStatement().execute("drop table if exists dati_azienda");
            conn.close();
            // Port 0 with dynamicPort takes a free port; tests read it back through
            // smtp.getSmtp().getPort().
            smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
            smtp.start();
            main.main(new String[0]);
        }
    }

    /** Each test starts from a new settings file that has only the SMTP server, and no mail. */
    @Before
    public void pulisci() throws Exception {
        smtp.purgeEmailFromAllMailboxes();
        Db.getConn().createStatement().execute("delete from plugin_email_storico");
        // A temporary file keeps settings written by one test out of the next one and out of the
        // working folder's file.
        main.fileIni = new IniFile(File.createTempFile("impostazioni", ".properties").getPath());
        imposta("server", "127.0.0.1");
        imposta("porta", smtp.getSmtp().getPort());
        imposta("andare_su_impostazioni", true);
    }

    @After
    public void chiudi() {
        // Every window but the host's main one is disposed, so a dialog left by a failed test
        // can't be found by the next test's finestra.
        SwingUtils.inEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w != main.getPadre()) {
                    w.dispose();
                }
            }
        });
    }

    static void imposta(String chiave, Object valore) {
        main.fileIni.setValue("plugin_email", chiave, valore);
    }

    /** Waits up to 20 s for the condition, checked on the event thread, where the windows change. */
    static void attendi(Callable<Boolean> condizione) throws Exception {
        // 200 checks 100 ms apart make the 20 s; the last check is repeated so that a timeout
        // fails the assertion instead of passing on.
        for (int i = 0; i < 200 && !suEdt(condizione); i++) {
            Thread.sleep(100);
        }
        assertEquals(true, suEdt(condizione));
    }

    private static boolean suEdt(Callable<Boolean> condizione) throws Exception {
        // Exceptions thrown by the condition come back from get wrapped in ExecutionException;
        // invokeAndWait must not be called from the event thread itself.
        FutureTask<Boolean> prova = new FutureTask<Boolean>(condizione);
        SwingUtilities.invokeAndWait(prova);
        return prova.get();
    }

    /** The first showing window that passes the test, waiting for it. */
    static Window finestra(Predicate<Window> test) throws Exception {
        List<Window> trovata = new ArrayList<Window>();
        attendi(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) {
                    // List.add returns true, which ends the search; the repeated check in attendi
                    // can add a second window, so only element 0 is used.
                    return trovata.add(w);
                }
            }
            return false;
        });
        return trovata.get(0);
    }

    static <T extends Window> T finestra(Class<T> tipo) throws Exception {
        return tipo.cast(finestra(tipo::isInstance));
    }

    /** The first component of that type in c, or null. */
    static <T extends Component> T trova(Container c, Class<T> tipo) {
        for (Component comp : c.getComponents()) {
            // Depth first: a match inside a nested container wins over a later sibling.
            T trovato = tipo.isInstance(comp) ? tipo.cast(comp) : comp instanceof Container ? trova((Container) comp, tipo) : null;
            if (trovato != null) {
                return trovato;
            }
        }
        return null;
    }

    /** The button of c whose text starts with testo, waiting for it. */
    static AbstractButton bottone(Container c, String testo) throws Exception {
        List<AbstractButton> trovato = new ArrayList<AbstractButton>();
        attendi(() -> cercaBottone(c, testo, trovato));
        return trovato.get(0);
    }

    private static boolean cercaBottone(Container c, String testo, List<AbstractButton> trovato) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof AbstractButton && ((AbstractButton) comp).getText().startsWith(testo)) {
                return trovato.add((AbstractButton) comp);
            }
            if (comp instanceof Container && cercaBottone((Container) comp, testo, trovato)) {
                return true;
            }
        }
        return false;
    }

    static void clicca(AbstractButton b) {
        // invokeLater, because a click can open a modal dialog that would block the test thread;
        // the caller waits for the result with finestra or rispondi.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Waits for a message box, answers it and returns its text. */
    static String rispondi(int risposta) throws Exception {
        JOptionPane pane = trova(finestra(w -> trova(w, JOptionPane.class) != null), JOptionPane.class);
        // Setting the value closes the dialog that JOptionPane built; YES_OPTION and OK_OPTION are
        // the same value.
        SwingUtils.inEdt(() -> pane.setValue(risposta));
        return pane.getMessage().toString();
    }

    /** Opens a list from the host's main window and selects those rows. */
    static <T extends frmElen> T apriLista(String bottone, Class<T> tipo, int... righe) throws Exception {
        clicca(bottone(main.getPadre(), bottone));
        T frm = finestra(tipo);
        SwingUtils.inEdt(() -> {
            for (int riga : righe) {
                // Row indexes are 0-based in the grid order, which the list queries sort by id.
                frm.griglia.addRowSelectionInterval(riga, riga);
            }
        });
        return frm;
    }

    /** Presses the list's "Email" button and returns the preview that opens. */
    static JDialogAnteprimaEmail email(frmElen frm) throws Exception {
        clicca(bottone(frm, "Email"));
        return finestra(JDialogAnteprimaEmail.class);
    }

    /** Sends all from the preview, closes "Invio completato" and returns the n messages received. */
    static List<MimeMessage> inviaTutte(JDialogAnteprimaEmail anteprima, int n) throws Exception {
        clicca(bottone(anteprima, "Invia"));
        // The message box only appears once sending ends, so waiting for it also waits for the
        // send.
        assertEquals("Invio completato", rispondi(JOptionPane.OK_OPTION));
        return ricevute(n);
    }

    /** The messages received, one per Message-ID (GreenMail keeps a copy per recipient), waiting for n. */
    static List<MimeMessage> ricevute(int n) throws Exception {
        Map<String, MimeMessage> ret = new LinkedHashMap<String, MimeMessage>();
        attendi(() -> {
            for (MimeMessage m : smtp.getReceivedMessages()) {
                // The first copy of each Message-ID is kept; its To header still lists every
                // recipient.
                ret.putIfAbsent(m.getMessageID(), m);
            }
            // More messages than n do not fail here; callers check the size.
            return ret.size() >= n;
        });
        return new ArrayList<MimeMessage>(ret.values());
    }

    /** The names of the message's attachments. */
    static List<String> allegati(MimeMessage m) throws Exception {
        MimeMultipart parti = (MimeMultipart) m.getContent();
        List<String> ret = new ArrayList<String>();
        // Part 0 is the body text read by corpo, so attachments start at 1.
        for (int i = 1; i < parti.getCount(); i++) {
            ret.add(parti.getBodyPart(i).getFileName());
        }
        return ret;
    }

    static String corpo(MimeMessage m) throws Exception {
        return ((MimeMultipart) m.getContent()).getBodyPart(0).getContent().toString();
    }

    /** The ids recorded as sent for that table. */
    static List<Integer> registrati(String tabella) throws Exception {
        List<Integer> ret = new ArrayList<Integer>();
        // Sorted by id_doc so the result does not depend on the order of sending.
        try (PreparedStatement ps = Db.getConn().prepareStatement("select id_doc from plugin_email_storico where tabella = ? order by id_doc")) {
            ps.setString(1, tabella);
            ResultSet r = ps.executeQuery();
            while (r.next()) {
                ret.add(r.getInt(1));
            }
        }
        return ret;
    }

    /** A private field of a window or panel, such as the preview's text fields. */
    @SuppressWarnings("unchecked")
    static <T> T campo(Object o, String nome) throws Exception {
        // getDeclaredField sees only fields declared by the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
