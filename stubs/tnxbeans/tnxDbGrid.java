/* Stand-in for the host program's database grid: a table filled from a SQL query. */
package tnxbeans;

import gestioneFatture.Db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class tnxDbGrid extends JTable {

    private String sql;

    public void dbOpen(String sql) {
        this.sql = sql;
        dbRefresh();
    }

    public void dbRefresh() {
        final DefaultTableModel model = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        try (ResultSet r = Db.getConn().createStatement().executeQuery(sql)) {
            ResultSetMetaData md = r.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                model.addColumn(md.getColumnLabel(i));
            }
            while (r.next()) {
                Vector<Object> row = new Vector<Object>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.add(r.getObject(i));
                }
                model.addRow(row);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        it.tnx.commons.SwingUtils.inEdt(() -> setModel(model));
    }

    public int getColumnByName(String name) {
        return getColumnModel().getColumnIndex(name);
    }
}
