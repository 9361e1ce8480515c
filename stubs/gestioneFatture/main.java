/*
 * Stand-in for the host invoicing program: its start, settings and main window. It opens the
 * database, creates the plug-in by its class name and shows one button per document list.
 */
package gestioneFatture;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class main {

    public static String build = "20160315";
    public static IniFile fileIni = new IniFile("impostazioni.properties");
    public static Preferences prefs = Preferences.userNodeForPackage(main.class);
    static JFrame padre;

    public static Frame getPadreFrame() {
        return padre;
    }

    public static JFrame getPadre() {
        return padre;
    }

    public static Window getPadreWindow() {
        return padre;
    }

    /** True when the comma-separated "personal" setting holds the word. */
    public static boolean getPersonalContain(String word) {
        String personal = fileIni.getValue("varie", "personal");
        return personal != null && Arrays.asList(personal.replace(" ", "").split(",")).contains(word);
    }

    public static void main(String[] args) throws Exception {
        Db.getConn();
        Class.forName("eldalor.Main").getDeclaredConstructor().newInstance();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                padre = new JFrame("Gestione fatture");
                padre.setLayout(new FlowLayout());
                padre.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                bottone("Fatture", "test_fatt");
                bottone("DDT", "test_ddt");
                bottone("DDT acquisto", "test_ddt_acquisto");
                bottone("Ordini", "test_ordi");
                bottone("Ordini acquisto", "test_ordi_acquisto");
                bottone("Scadenze", "scadenze");
                bottone("Impostazioni", null);
                padre.pack();
                padre.setLocationRelativeTo(null);
                padre.setVisible(true);
            }
        });
    }

    private static void bottone(String testo, final String tabella) {
        JButton but = new JButton(testo);
        but.addActionListener(e -> {
            if (tabella == null) {
                new JDialogImpostazioni(padre, true);
                return;
            }
            frmElen frm = tabella.startsWith("test_fatt") ? new frmElenFatt()
                    : tabella.startsWith("test_ddt") ? new frmElenDDT(tabella.endsWith("acquisto"))
                    : tabella.startsWith("test_ordi") ? new frmElenOrdini(tabella.endsWith("acquisto"))
                    : new frmElenScadenze();
            frm.setVisible(true);
        });
        padre.add(but);
    }
}
