/* Stand-in for the host program's stored attachments (table files). */
package invoicexplugininvoicex.allegati;

import gestioneFatture.Db;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AllegatiUtil {

    /** Writes the attachment files.id to a temporary file of that name; null when it is missing. */
    public static File getFileTemp(int id, String nome) throws Exception {
        try (PreparedStatement ps = Db.getConn().prepareStatement("select content from files where id = ?")) {
            ps.setInt(1, id);
            ResultSet r = ps.executeQuery();
            if (!r.next() || r.getBytes(1) == null) {
                return null;
            }
            File dir = new File(System.getProperty("java.io.tmpdir"), "allegati_" + id);
            dir.mkdirs();
            File f = new File(dir, nome);
            Files.write(f.toPath(), r.getBytes(1));
            return f;
        }
    }
}
