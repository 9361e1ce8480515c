/*
 * Listens to every window that opens in the application and, according to the window's host class,
 * hooks the plug-in in. Each list window gets an "Email" button whose listener shares the one
 * Main2 built here; the settings dialog gets a new settings tab, saved when the dialog's save
 * button fires. Main2 is constructed before the listener is registered, so its table exists before
 * any window is handled.
 */
package eldalor;

import gestioneFatture.JDialogImpostazioni;
import gestioneFatture.frmElenDDT;
import gestioneFatture.frmElenFatt;
import gestioneFatture.frmElenOrdini;
import gestioneFatture.frmElenScadenze;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The plug-in's start, created by the host by its class name. As the host's windows open, it adds
 * an "Email" button to the lists of invoices, DDTs, orders and due dates, and its settings tab to
 * the settings dialog.
 */
public class Main {

    final Main2 main2;

    public Main() throws Exception {
        main2 = new Main2();
        // The mask delivers all window events of every window; only WINDOW_OPENED is kept, so each
        // opening adds one button or tab.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent event) {
                if (event.getID() == WindowEvent.WINDOW_OPENED) {
                    finestraAperta(((WindowEvent) event).getWindow());
                }
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
    }

    void finestraAperta(Window w) {
        if (w instanceof frmElenFatt) {
            addBottone(((frmElenFatt) w).panBottoni, new FattureEmailListener(main2, (frmElenFatt) w));
        } else if (w instanceof frmElenDDT) {
            addBottone(((frmElenDDT) w).panBottoni, new DdtEmailListener(main2, (frmElenDDT) w));
        } else if (w instanceof frmElenOrdini) {
            addBottone(((frmElenOrdini) w).panBottoni, new OrdiniEmailListener(main2, (frmElenOrdini) w));
        } else if (w instanceof frmElenScadenze) {
            // The reminders listener gets the list's grid rather than the window.
            addBottone(((frmElenScadenze) w).panBottoni, new SollecitiEmailListener(main2, ((frmElenScadenze) w).griglia));
        } else if (w instanceof JDialogImpostazioni) {
            // A new panel per opening reloads the current settings into its fields.
            final JPnlImpostazioniEmail panel = new JPnlImpostazioniEmail(main2);
            ((JDialogImpostazioni) w).jTabbedPane1.addTab("Email", panel);
            ((JDialogImpostazioni) w).butSalva.addActionListener(e -> panel.salva());
        }
    }

    private void addBottone(JPanel barra, ActionListener listener) {
        JButton but = new JButton("Email", Main2.mygetIcon("email"));
        but.addActionListener(listener);
        barra.add(but);
        // The bar is already shown when the button is added, so it must be laid out again for the
        // button to appear.
        barra.revalidate();
    }
}
