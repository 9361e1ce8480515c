/* Stand-in for the host program's helpers for its windows and lists. */
package it.tnx.invoicex;

import gestioneFatture.frmElen;

import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.table.DefaultTableCellRenderer;

public class InvoicexUtil {

    public static void disabilitaFrame(JFrame frame, String motivo) {
        frame.setEnabled(false);
    }

    public static void abilitaFrame(JFrame frame) {
        frame.setEnabled(true);
    }

    /** Reloads every open document list. */
    public static void aggiornaElenchi() {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof frmElen && f.isDisplayable()) {
                ((frmElen) f).dbRefresh();
            }
        }
    }

    /** Shows the date an e-mail was sent, blank when none was. */
    public static class EmailCellRenderer extends DefaultTableCellRenderer {
    }
}
