/*
 * Emails the rows selected in a frmElenOrdini list when its button fires. actionPerformed
 * validates the sender address, disables the window, opens a non-modal wait dialog and runs a
 * SwingWorker. Its background step creates the PDFs, picks "test_ordi" or "test_ordi_acquisto"
 * according to the acquisto flag and calls Main2.prepareEmail with the selected rows. done()
 * re-enables the window and reports failures.
 */
package eldalor;

import gestioneFatture.JDialogWait;
import gestioneFatture.frmElenOrdini;
import gestioneFatture.main;

import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;
import it.tnx.invoicex.InvoicexUtil;

import java.awt.event.ActionListener;

import org.jdesktop.swingworker.SwingWorker;

class OrdiniEmailListener implements ActionListener {

    final frmElenOrdini frm;
    final Main2 parent;

    OrdiniEmailListener(Main2 parent, frmElenOrdini ordini) {
        this.parent = parent;
        frm = ordini;
    }

    public void actionPerformed(final java.awt.event.ActionEvent evt) {

        String myEmail = Main2.getMittenteEmail();
        // An invalid sender address ends the action here, before any window is disabled or dialog
        // created.
        if (!Main2.isValidEmailAddress(myEmail)) {
            SwingUtils.showErrorMessage(main.getPadreFrame(), "Non Ã¨ inserito l'indirizzo email mittente\n"
                    + "Vai in Anagrafiche -> Anagrafica Azienda ed inserisci il tuo email.");
            return;
        }

        // Catching NoSuchMethodError lets the listener work with an InvoicexUtil that lacks
        // disabilitaFrame; the window is then left enabled.
        try {
            InvoicexUtil.disabilitaFrame(frm, "");
        } catch (java.lang.NoSuchMethodError e) {
        }

        final JDialogWait dialog = new JDialogWait(main.getPadreFrame(), false);
        dialog.labStato.setText("Preparazione invio email in corso");
        dialog.setLocationRelativeTo(null);
        // Shifts the centred wait dialog 100 pixels upward.
        dialog.setLocation(dialog.getLocation().x, dialog.getLocation().y - 100);
        dialog.setVisible(true);

        final SwingWorker work = new SwingWorker() {
            boolean statusOkOrdini = true;
            Throwable tr = null;
            @Override
            protected Object doInBackground() {
                try {
                    butEmailOrdiniActionPerformed(evt, frm, dialog);
                } catch (Exception ex) {
                    tr = ex;
                    java.util.logging.Logger.getLogger(Main.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                    statusOkOrdini = false;
                } finally {
                    dialog.dispose();
                    return null;
                }
            }
            protected void done() {
                try {
                    InvoicexUtil.abilitaFrame(frm);
                } catch (java.lang.NoSuchMethodError e) {
                }
                // Runs on the event thread. Failures are reported unless the message contains
                // "parametri"; a null exception or message still gets the dialog. One or two cause
                // messages are appended after "\nCausato da: ".
                if (!statusOkOrdini && (tr == null || tr.getMessage() == null || tr.getMessage().indexOf("parametri") < 0)) {
                        String ecc = (tr != null) ? tr.getMessage() : "";
                        if (tr != null && tr.getCause() != null) {
                            ecc += "\nCausato da: " + tr.getCause().getMessage();
                        }
                        if (tr != null && tr.getCause() != null && tr.getCause().getCause() != null) {
                            ecc += "\nCausato da: " + tr.getCause().getCause().getMessage();
                        }

                        SwingUtils.showInfoMessage(main.getPadre(),
                                "Errore nell'invio dell'email\n"
                                + ecc);
                    
                }
            }
        };
        work.execute();
    }

    private void butEmailOrdiniActionPerformed(java.awt.event.ActionEvent evt, frmElenOrdini frm, JDialogWait dialog) throws Exception {

        // Build values above 20150801 call the CreaPdfPerEmail overload that also takes the wait
        // dialog; lower values use the plain one.
        if (cu.i0(main.build) > 20150801) {
            frm.CreaPdfPerEmail(dialog);
        } else {
            frm.CreaPdfPerEmail();
        }

        // Selected rows are collected after the PDFs are made and handed to prepareEmail together
        // with the chosen table; the list is reloaded at the end.
        int[] righe_sel = frm.griglia.getSelectedRows();
        String tabella = "test_ordi";
        // Purchase-side orders are read from their own table; otherwise "test_ordi" is used.
        if (frm.acquisto) {
            tabella = "test_ordi_acquisto";
        }
        parent.prepareEmail(frm.griglia, righe_sel, tabella, dialog);
        frm.dbRefresh();
    }
}
