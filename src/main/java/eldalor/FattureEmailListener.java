/*
 * Emails the rows selected in a frmElenFatt list when its button is pressed. After the sender
 * address passes validation, the window is disabled, a non-modal wait dialog appears and a
 * SwingWorker does the work. In the background the PDFs are built and the selected grid rows go to
 * Main2.prepareEmail with the fixed table "test_fatt". done() re-enables the window and shows an
 * error when the send failed.
 */
package eldalor;

import gestioneFatture.JDialogWait;
import gestioneFatture.frmElenFatt;
import gestioneFatture.main;

import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;
import it.tnx.invoicex.InvoicexUtil;

import java.awt.event.ActionListener;

import org.jdesktop.swingworker.SwingWorker;

class FattureEmailListener implements ActionListener {

    final frmElenFatt frm;
    final Main2 parent;

    FattureEmailListener(Main2 parent, frmElenFatt fatt) {
        this.parent = parent;
        frm = fatt;
    }

    public void actionPerformed(final java.awt.event.ActionEvent evt) {

        String myEmail = Main2.getMittenteEmail();
        // The check comes first so an invalid sender stops the action before the window is
        // disabled.
        if (!Main2.isValidEmailAddress(myEmail)) {
            SwingUtils.showErrorMessage(main.getPadreFrame(), "Non Ã¨ inserito l'indirizzo email mittente\n"
                    + "Vai in Anagrafiche -> Anagrafica Azienda ed inserisci il tuo email.");
            return;
        }

        // If this InvoicexUtil method is missing at run time the NoSuchMethodError is ignored and
        // sending goes on with the window enabled.
        try {
            InvoicexUtil.disabilitaFrame(frm, "");
        } catch (java.lang.NoSuchMethodError e) {
        }

        final JDialogWait dialog = new JDialogWait(main.getPadreFrame(), false);
        dialog.labStato.setText("Preparazione invio email in corso");
        dialog.setLocationRelativeTo(null);
        // Places the dialog at the screen centre and lifts it by 100 pixels.
        dialog.setLocation(dialog.getLocation().x, dialog.getLocation().y - 100);
        dialog.setVisible(true);

        final SwingWorker work = new SwingWorker() {
            Throwable tr = null;
            boolean statusOkFatt = true;

            @Override
            protected Object doInBackground() {
                try {
                    butEmailActionPerformed(evt, frm, dialog);
                } catch (Exception ex) {
                    tr = ex;
                    java.util.logging.Logger.getLogger(Main.class
                            .getName()).log(java.util.logging.Level.SEVERE, null, ex);
                    statusOkFatt = false;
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
                // On the event thread, errors whose message contains "parametri" are not shown;
                // every other failure, including a null exception or message, is. The text adds at
                // most two cause messages, each after "\nCausato da: ".
                if (!statusOkFatt) {
                    if (tr == null || tr.getMessage() == null || tr.getMessage().indexOf("parametri") < 0) {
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
            }
        };
        work.execute();

    }

    private void butEmailActionPerformed(java.awt.event.ActionEvent evt, frmElenFatt frm, JDialogWait dialog) throws Exception {
        // A numeric build value above 20150801 selects the CreaPdfPerEmail overload that receives
        // the wait dialog.
        if (cu.i0(main.build) > 20150801) {
            frm.CreaPdfPerEmail(dialog);
        } else {
            frm.CreaPdfPerEmail();
        }
        // Selection is taken after PDF creation and passed to prepareEmail; the list is refreshed
        // from the database afterwards.
        int[] righe_sel = frm.griglia.getSelectedRows();
        String tabella = "test_fatt";
        parent.prepareEmail(frm.griglia, righe_sel, tabella, dialog);
        frm.dbRefresh();
    }

}
