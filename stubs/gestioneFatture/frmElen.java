/*
 * Stand-in for the host program's document lists: a window with a grid filled from the database,
 * a bar of buttons and the creation of one PDF per selected row for e-mailing.
 */
package gestioneFatture;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import it.tnx.commons.cu;
import tnxbeans.tnxDbGrid;

public class frmElen extends JFrame {

    public tnxDbGrid griglia = new tnxDbGrid();
    public JPanel panBottoni = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final String tabella;

    frmElen(String titolo, String tabella, String sql) {
        super(titolo);
        this.tabella = tabella;
        add(panBottoni, BorderLayout.NORTH);
        add(new JScrollPane(griglia), BorderLayout.CENTER);
        griglia.dbOpen(sql);
        setSize(800, 400);
        setLocationByPlatform(true);
    }

    /** The list query of a document table, with the date of the last e-mail sent for each row. */
    static String sqlDocumenti(String tabella, String clifor) {
        return "select t.id, t.numero, t.anno, t.data, t." + clifor + ", c.ragione_sociale, t.totale, "
                + sqlEmailInviata(tabella, "t.id") + " from " + tabella + " t"
                + " left join clie_forn c on c.codice = t." + clifor + " order by t.id";
    }

    static String sqlEmailInviata(String tabella, String id) {
        return "(select max(e.data_invio) from plugin_email_storico e where e.tabella = '" + tabella
                + "' and e.id_doc = " + id + ") as `Email Inviata`";
    }

    public void dbRefresh() {
        griglia.dbRefresh();
    }

    public void CreaPdfPerEmail() throws Exception {
        CreaPdfPerEmail(null);
    }

    /** Writes the report of each selected row where Util.getFilePdfEmail looks for it. */
    public void CreaPdfPerEmail(JDialogWait dialog) throws Exception {
        for (int riga : griglia.getSelectedRows()) {
            Integer id = cu.i(griglia.getValueAt(riga, griglia.getColumnByName("id")));
            String titolo = getTitle() + " n. " + griglia.getValueAt(riga, griglia.getColumnByName("numero"))
                    + "/" + griglia.getValueAt(riga, griglia.getColumnByName("anno"));
            if (dialog != null) {
                dialog.labStato.setText("Creazione pdf " + titolo);
            }
            scriviPdf(Util.getFilePdfEmail(tabella, id), titolo);
        }
    }

    /** A one-page PDF that names the document. */
    static void scriviPdf(File file, String testo) throws Exception {
        String contenuto = "BT /F1 18 Tf 50 780 Td (" + testo.replaceAll("([()\\\\])", "\\\\$1") + ") Tj ET";
        String[] oggetti = {"<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
            + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + contenuto.length() + " >>\nstream\n" + contenuto + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < oggetti.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(oggetti[i]).append("\nendobj\n");
        }
        int inizioXref = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(inizioXref).append("\n%%EOF\n");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
