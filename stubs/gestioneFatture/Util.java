/* Stand-in for the host program's utilities: opening a file, and where the e-mail PDFs go. */
package gestioneFatture;

import java.awt.Desktop;
import java.io.File;

public class Util {

    public static void start(String file) {
        try {
            Desktop.getDesktop().open(new File(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The PDF that the lists' CreaPdfPerEmail writes for a document. */
    public static File getFilePdfEmail(String tabella, Integer id) {
        return new File(System.getProperty("java.io.tmpdir"), "pdf_email/" + tabella + "_" + id + ".pdf");
    }
}
