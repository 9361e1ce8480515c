/*
 * Fills every field from section "plugin_email" when it is built, lays the fields out in two
 * GridBag grids, one per tab, and salva writes every field back. Main builds a new panel each time
 * the settings dialog opens and runs salva on the dialog's save button. The text rows come from
 * the keys of Main2.TESTI_DEFAULT, so a key added there gets a row here and a stored setting of
 * the same name.
 */
package eldalor;

import gestioneFatture.main;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.StringUtils;

/**
 * The plug-in's tab in the host's settings dialog: the SMTP server and the HTML choice on the first
 * tab of tab1, the texts of the e-mails on the second. It shows the values of section
 * "plugin_email" and writes them back when the dialog is confirmed.
 */
public class JPnlImpostazioniEmail extends JPanel {

    public JTabbedPane tab1 = new JTabbedPane();
    public JLabel lab_tot_pagare1 = new JLabel("{totale_da_pagare}");
    public JLabel lab_tot_pagare2 = new JLabel("<html>{cliente} {scadenze}<br>{mittente}<br>{totale_da_pagare}</html>");
    final JTextField texServer = new JTextField(30);
    final JTextField texPorta = new JTextField(6);
    final JTextField texUser = new JTextField(30);
    final JPasswordField texPassword = new JPasswordField(30);
    final JComboBox<String> comSicurezza = new JComboBox<String>(new String[]{"nessuna", "SSL", "STARTTLS"});
    final JCheckBox cheHtml = new JCheckBox("Invia le email in formato HTML");
    /** The text fields of tab 1, keyed as Main2.TESTI_DEFAULT. */
    final Map<String, JTextComponent> texTesti = new LinkedHashMap<String, JTextComponent>();

    public JPnlImpostazioniEmail(Main2 main2) {
        super(new BorderLayout());
        setName("impostazioni_email");
        texServer.setText(Main2.impostazione("server"));
        texPorta.setText(Main2.impostazione("porta"));
        texUser.setText(Main2.impostazione("user"));
        texPassword.setText(Main2.impostazione("password"));
        // When nothing is stored, "nessuna" is selected instead of leaving the combo with no
        // choice.
        comSicurezza.setSelectedItem(StringUtils.defaultString(Main2.impostazione("sicurezza"), "nessuna"));
        // isHtml reads the flag with false as default, so an unset value shows unchecked.
        cheHtml.setSelected(main2.isHtml());

        JPanel server = new JPanel(new GridBagLayout());
        riga(server, "Server SMTP", texServer, null);
        riga(server, "Porta", texPorta, null);
        riga(server, "Utente", texUser, null);
        riga(server, "Password", texPassword, null);
        riga(server, "Sicurezza", comSicurezza, null);
        riga(server, "", cheHtml, null);

        JPanel testi = new JPanel(new GridBagLayout());
        String segnaposto = "<html>{numero} {data}<br>{cliente} {totale}<br>{mittente}</html>";
        Map<String, String> valori = main2.getTesti();
        for (String chiave : Main2.TESTI_DEFAULT.keySet()) {
            // Builds the row label, e.g. "ddt_corpo" gives "ddt", then "Ddt", then "DDT";
            // "fatture_oggetto" gives "Fatture".
            String tipo = StringUtils.capitalize(StringUtils.substringBefore(chiave, "_")).replace("Ddt", "DDT");
            boolean oggetto = chiave.endsWith("_oggetto");
            // Subjects get a one-line field, bodies a 5x30 area; values come from getTesti, so
            // defaults appear until a text is saved.
            JTextComponent tex = oggetto ? new JTextField(valori.get(chiave)) : new JTextArea(valori.get(chiave), 5, 30);
            texTesti.put(chiave, tex);
            // The note lists the usable placeholders: empty for ordinary subjects, the document
            // placeholders for ordinary bodies, and the two public labels for the reminder subject
            // and body.
            JComponent nota = !tipo.equals("Scadenze") ? new JLabel(oggetto ? "" : segnaposto)
                    : oggetto ? lab_tot_pagare1 : lab_tot_pagare2;
            riga(testi, (oggetto ? "Oggetto " : "Testo ") + tipo, oggetto ? tex : new JScrollPane(tex), nota);
        }
        tab1.addTab("Server", inAlto(server));
        tab1.addTab("Testi", new JScrollPane(inAlto(testi)));
        add(tab1);
    }

    /**
     * Pins the grid to the top so it keeps its height instead of stretching to fill the tab.
     */
    private static JPanel inAlto(JPanel panel) {
        JPanel ret = new JPanel(new BorderLayout());
        ret.add(panel, BorderLayout.NORTH);
        return ret;
    }

    private static void riga(JPanel panel, String etichetta, JComponent campo, JComponent nota) {
        GridBagConstraints c = new GridBagConstraints();
        // Each row adds exactly three components, so the count divided by three is the next row:
        // after two rows, 6 components give gridy 2. Adding anything else to the panel would shift
        // every later row.
        c.gridy = panel.getComponentCount() / 3;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.NORTHEAST;
        panel.add(new JLabel(etichetta), c);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(campo, c);
        c.weightx = 0;
        panel.add(nota == null ? new JLabel() : nota, c);
    }

    /** Writes the shown values to section "plugin_email". */
    void salva() {
        main.fileIni.setValue("plugin_email", "server", texServer.getText().trim());
        main.fileIni.setValue("plugin_email", "porta", texPorta.getText().trim());
        main.fileIni.setValue("plugin_email", "user", texUser.getText().trim());
        // The password is stored as typed, without the trimming the other fields get.
        main.fileIni.setValue("plugin_email", "password", new String(texPassword.getPassword()));
        // One of the three fixed strings; sendEmail2send compares it with "SSL" and "STARTTLS".
        main.fileIni.setValue("plugin_email", "sicurezza", comSicurezza.getSelectedItem());
        main.fileIni.setValue("plugin_email", "html", cheHtml.isSelected());
        // Iterates in TESTI_DEFAULT order, since texTesti is a LinkedHashMap, and stores texts
        // untrimmed, line breaks included.
        for (Map.Entry<String, JTextComponent> t : texTesti.entrySet()) {
            main.fileIni.setValue("plugin_email", t.getKey(), t.getValue().getText());
        }
    }
}
