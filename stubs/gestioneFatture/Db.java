/*
 * Stand-in for the host program's database access: one JDBC connection to MariaDB. On first use
 * it creates the host tables with a little sample data from host.sql when they are missing.
 */
package gestioneFatture;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Db {

    private static Connection conn;

    public static synchronized Connection getConn() throws Exception {
        if (conn == null || conn.isClosed()) {
            String url = "jdbc:mariadb://" + setting("server", "127.0.0.1") + ":" + setting("porta", "3306")
                    + "/" + setting("database", "test");
            conn = DriverManager.getConnection(url, setting("user", "root"), setting("password", ""));
            try (ResultSet r = conn.getMetaData().getTables(null, null, "dati_azienda", null)) {
                if (!r.next()) {
                    creaTabelle();
                }
            }
        }
        return conn;
    }

    private static String setting(String key, String def) {
        String v = main.fileIni.getValue("db", key);
        return v == null ? def : v;
    }

    private static void creaTabelle() throws Exception {
        try (InputStream in = Db.class.getResourceAsStream("/host.sql"); Statement st = conn.createStatement()) {
            String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String s : sql.split(";\\s*\n")) {
                if (!s.isBlank()) {
                    st.execute(s);
                }
            }
        } catch (SQLException e) {
            throw new Exception("Impossibile creare le tabelle", e);
        }
    }
}
