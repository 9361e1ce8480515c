/* Stand-in for the host program's JDBC helpers. */
package it.tnx.commons;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbUtils {

    public static ResultSet tryOpenResultSet(Connection conn, String sql) throws SQLException {
        return conn.createStatement().executeQuery(sql);
    }

    /** Closes the result set and its statement. */
    public static void close(ResultSet r) {
        try {
            r.getStatement().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
