/*
 * Sends reminders for the rows selected in a tnxDbGrid. While the ini flag
 * plugin_email/andare_su_impostazioni is unset, it first offers to open the email settings; if
 * accepted, it opens them with a helper thread that brings two labels into view, and sends
 * nothing. Otherwise it checks the sender address, groups the selected row ids by the address list
 * of each row's client, and stops or asks when rows lack addresses. A SwingWorker then prepares
 * the messages, reloads the grid and reports any failure.
 */
package eldalor;

import gestioneFatture.JDialogImpostazioni;
import gestioneFatture.JDialogWait;
import gestioneFatture.main;

import it.tnx.commons.FxUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;
import it.tnx.invoicex.InvoicexUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import org.jdesktop.swingworker.SwingWorker;

import tnxbeans.tnxDbGrid;

class SollecitiEmailListener implements java.awt.event.ActionListener {

    /**
     * Grid whose selected rows are sent and which is reloaded after sending.
     */
    final tnxDbGrid frmGriglia;
    final Main2 parent;

    SollecitiEmailListener(Main2 parent, tnxDbGrid grid) {
        this.parent = parent;
        this.frmGriglia = grid;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {

        // The flag is written before the question, so the offer is made once whatever the answer;
        // answering no falls through to the normal send.
        if (!main.fileIni.getValueBoolean("plugin_email", "andare_su_impostazioni", false)) {
            main.fileIni.setValue("plugin_email", "andare_su_impostazioni", true);

            boolean andareImpostazioni = SwingUtils.showYesNoMessage(main.getPadreFrame(), "<html>"
                    + "Con l'aggiornamento del plugin Email puoi aggiungere nel messaggio il <b>totale da pagare</b><br>"
                    + "se devi sollecitare più scadenze allo <b>stesso cliente</b>.<br>"
                    + "<br>"
                    + "Vuoi interrompere l'invio ed andare in Utilità\u00a0 -> Impostazioni -> Email per aggiungere la nuova informazione ?"
                    + "</html>");
            if (andareImpostazioni) {
                // waits up to 10 seconds for the settings dialog, then shows and highlights the email tab
                Thread t = new Thread() {
                    @Override

                    public void run() {

                        boolean continua = true;
                        // Start time for the 10-second limit checked at the end of each pass.
                        long t1 = System.currentTimeMillis();
                        while (continua) {
                            try {
                                // Polls the active window every 500 ms; an exception in a pass is
                                // printed and polling continues.
                                Thread.sleep(500);

                                java.awt.KeyboardFocusManager k = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager();
                                java.awt.Window w = k.getActiveWindow();

                                // Only the settings dialog counts; the panel is found by component
                                // name anywhere under its root pane and cast to
                                // JPnlImpostazioniEmail.
                                if (w instanceof JDialogImpostazioni) {
                                    final JDialogImpostazioni dialog = (JDialogImpostazioni) w;

                                    if (dialog != null) {

                                        final JPnlImpostazioniEmail panel = (JPnlImpostazioniEmail) SwingUtils.getCompByNameRicorsivo(dialog.getRootPane(), "impostazioni_email");

                                        if (panel != null) {

                                            // The UI changes are wrapped in a Runnable for
                                            // SwingUtils.inEdt: select the email panel, its inner
                                            // tab at index 1, fade both labels to red and move the
                                            // mouse pointer.
                                            SwingUtils.inEdt(new Runnable() {
                                                public void run() {

                                                    System.out.println("is edt?:" + SwingUtilities.isEventDispatchThread());

                                                    dialog.jTabbedPane1.setSelectedComponent(panel);
                                                    panel.tab1.setSelectedIndex(1);

                                                    FxUtils.fadeForeground(panel.lab_tot_pagare1, Color.RED);
                                                    FxUtils.fadeForeground(panel.lab_tot_pagare2, Color.RED);

                                                    try {
                                                        java.awt.Robot r = new java.awt.Robot();
                                                        java.awt.Point p = panel.lab_tot_pagare1.getLocationOnScreen();
                                                        // The pointer goes to the horizontal centre of the
                                                        // label's bottom edge; a label at (200, 300) sized
                                                        // 80x20 gives (240, 320).
                                                        r.mouseMove(p.x + panel.lab_tot_pagare1.getWidth() / 2, p.y + panel.lab_tot_pagare1.getHeight());
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            });

                                            // Polling stops once the panel is found, or below once
                                            // more than 10000 ms have passed.
                                            continua = false;

                                        }
                                    }
                                }

                                if (System.currentTimeMillis() - t1 > 10000) {
                                    continua = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }

                    }
                };
                // The poller is started before the settings dialog is created, so it is already
                // running when that dialog becomes active; the method then returns without
                // sending.
                t.start();
                new JDialogImpostazioni(main.getPadreWindow(), true);

                return;

            }

        }

        String myEmail = Main2.getMittenteEmail();
        if (!Main2.isValidEmailAddress(myEmail)) {
            SwingUtils.showErrorMessage(main.getPadreFrame(), "Non Ã¨ inserito l'indirizzo email mittente\n"
                    + "Vai in Anagrafiche -> Anagrafica Azienda ed inserisci il tuo email.");
            return;
        }
        // The same selection feeds both the grouping below and the older per-row send in the
        // worker.
        int[] righe_sel = frmGriglia.getSelectedRows();

        final JDialogWait dialog = new JDialogWait(main.getPadreFrame(), false);
        dialog.labStato.setText("Preparazione invio email");
        dialog.setLocationRelativeTo(null);
        dialog.setLocation(dialog.getLocation().x, dialog.getLocation().y - 100);
        dialog.setVisible(true);

        // List keys compare by content, so rows whose clients return equal address lists share one
        // entry. Example: rows with ids 7 and 9 for client 12 give one key mapped to [7, 9].
        final Map<List<EmailAddress>, List<Integer>> listaScadenze = new HashMap<List<EmailAddress>, List<Integer>>();
        // Keeps, for each address list, the client code of the last row added under it.
        final Map<List<EmailAddress>, Integer> listaScadenzeClifor = new HashMap<List<EmailAddress>, Integer>();

        // Grouping and the address checks run only for build values of at least 20150801;
        // otherwise both maps stay empty and the worker sends by row.
        if (cu.i0(main.build) >= 20150801) {

            int indirizzi_email_validi = 0;
            int indirizzi_email_non_validi = 0;

            if (righe_sel != null) {
                System.out.println("inizio invio scadenze");
                for (int riga : righe_sel) {
                    System.out.println("scadenza riga " + riga);

                    Integer idScadenza = cu.i(frmGriglia.getValueAt(riga, frmGriglia.getColumnByName("id")));
                    Integer cliente = cu.i(frmGriglia.getValueAt(riga, frmGriglia.getColumnByName("codice")));

                    List<EmailAddress> indirizzi = parent.getEmailAddresses("scadenze", cliente);
                    // An empty list means no address for "scadenze"; that row is counted and left
                    // out of the maps.
                    if (indirizzi.size() > 0) {

                        indirizzi_email_validi++;

                        if (listaScadenze.get(indirizzi) == null) {
                            listaScadenze.put(indirizzi, new ArrayList<Integer>());
                        }
                        listaScadenze.get(indirizzi).add(idScadenza);
                        listaScadenzeClifor.put(indirizzi, cliente);

                    } else {
                        indirizzi_email_non_validi++;
                    }
                }

                // Both counters count rows, not addresses. With none valid the send is cancelled;
                // with some invalid the user decides. Each exit disposes the wait dialog first.
                if (indirizzi_email_validi == 0) {
                    SwingUtils.showInfoMessage(main.getPadreFrame(), "Non ci sono indirizzi email a cui inviare email.\n"
                            + "Verifica che i clienti selezionati abbiano l'indirizzo email in anagrafica");
                    dialog.dispose();
                    return;
                }

                if (indirizzi_email_non_validi > 0) {
                    boolean continuare = SwingUtils.showYesNoMessage(main.getPadreFrame(), "Alcuni clienti selezionati non hanno indirizzo email.\n"
                            + "Continuare con l'invio ?");

                    if (!continuare) {
                        dialog.dispose();
                        return;
                    }
                }
            }
        }

        final SwingWorker work = new SwingWorker() {
            boolean invioSollecitiOk = true;
            Throwable tr = null;

            protected Object doInBackground() throws Exception {
                try {
                    if (cu.i0(main.build) >= 20150801) {
                        // Missing settings raise an exception whose message contains "parametri",
                        // which done() passes to showThrowableMessage rather than composing text.
                        if (!parent.checkSettings()) {
                            throw new Exception("Mancanza parametri email");
                        }
                        // Texts are loaded into parent.testi before the grouped reminders are
                        // prepared from the two maps.
                        parent.testi = parent.getTesti();
                        parent.preparaTestoScadenze2(listaScadenze, listaScadenzeClifor, "scadenze", dialog);
                    } else {
                        parent.preparaEmailSolleciti(righe_sel, frmGriglia, dialog);
                    }
                    // After sending, the grid is reloaded and the "Email Inviata" column gets the
                    // email renderer; a failure there only prints a stack trace.
                    frmGriglia.dbRefresh();
                    try {
                        frmGriglia.getColumn("Email Inviata").setCellRenderer(new InvoicexUtil.EmailCellRenderer());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    tr = ex;
                    java.util.logging.Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                    invioSollecitiOk = false;
                } finally {
                    // The return in finally ends the worker normally on every path, so done()
                    // learns of errors only through tr and invioSollecitiOk.
                    dialog.dispose();
                    return null;
                }
            }

            protected void done() {
                if (!invioSollecitiOk) {
                    // A message without "parametri" gets the composed text with up to two cause
                    // messages; a null exception, a null message or a "parametri" message goes to
                    // showThrowableMessage instead.
                    if (tr != null && tr.getMessage() != null && tr.getMessage().indexOf("parametri") < 0) {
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
                    } else {
                        SwingUtils.showThrowableMessage(main.getPadreFrame(), tr);
                    }
                }
            }
        };
        work.execute();
    }
}
