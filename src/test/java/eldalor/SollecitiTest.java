/*
 * These tests send payment reminders from the due-dates list and check the e-mail panel the
 * plug-in adds to the host's settings dialog. They count preview rows and received messages to see
 * how due dates are grouped per address. They also follow the paths taken when clients have no
 * address or the server is unset. The build string and settings-file flags they change are
 * restored or rewritten per test, because the host window and database live for the whole run.
 */
package eldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gestioneFatture.JDialogImpostazioni;
import gestioneFatture.frmElenScadenze;
import gestioneFatture.main;

import it.tnx.commons.SwingUtils;

import jakarta.mail.internet.MimeMessage;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.Test;

/** Payment reminders for the due dates selected in the host's list, and the e-mail settings. */
public class SollecitiTest extends GuiTest {

    @Test
    public void scadenzeRaggruppatePerIndirizziConIlTotale() throws Exception {
        // Three due dates are selected, but the preview shows two rows. So two of them share their
        // addresses and are merged into one reminder.
        frmElenScadenze frm = apriLista("Scadenze", frmElenScadenze.class, 0, 1, 2);
        JDialogAnteprimaEmail anteprima = email(frm);
        assertEquals(2, trova(anteprima, JTable.class).getRowCount());
        List<MimeMessage> msg = inviaTutte(anteprima, 2);
        // The order of received messages is not fixed, so the group is picked by the due date its
        // body must contain.
        String gruppo = corpo(msg.get(0)).contains("10/03/2026") ? corpo(msg.get(0)) : corpo(msg.get(1));
        assertTrue(gruppo, gruppo.contains("05/04/2026") && gruppo.contains("Totale da pagare: euro 854,50"));
        // All three due-date ids are recorded, even though only two messages went out.
        assertEquals(Arrays.asList(1, 2, 3), registrati("scadenze"));
        // The "Email Inviata" column is filled by the history subquery in sqlEmailInviata. It only
        // changes after the list reloads, which happens after sending, hence the wait.
        attendi(() -> frm.griglia.getValueAt(0, frm.griglia.getColumnByName("Email Inviata")) != null
                && frm.griglia.getValueAt(2, frm.griglia.getColumnByName("Email Inviata")) != null);
    }

    @Test
    public void primaDel20150801UnaEmailPerRiga() throws Exception {
        // With an older build string, rows 1 and 2 are expected to give one preview row each
        // instead of being grouped.
        main.build = "20150101";
        try {
            JDialogAnteprimaEmail anteprima = email(apriLista("Scadenze", frmElenScadenze.class, 1, 2));
            assertEquals(2, trova(anteprima, JTable.class).getRowCount());
        } finally {
            // The stub's default build is put back so that tests running after this one see it.
            main.build = "20160315";
        }
    }

    @Test
    public void clientiSenzaIndirizzo() throws Exception {
        // Row 3 alone has a client with no address, so only an information box appears and nothing
        // opens.
        frmElenScadenze frm = apriLista("Scadenze", frmElenScadenze.class, 3);
        clicca(bottone(frm, "Email"));
        assertTrue(rispondi(JOptionPane.OK_OPTION).startsWith("Non ci sono indirizzi email"));
        // Adding row 0 mixes clients with and without an address; answering no to the question
        // stops the send.
        SwingUtils.inEdt(() -> frm.griglia.addRowSelectionInterval(0, 0));
        clicca(bottone(frm, "Email"));
        assertTrue(rispondi(JOptionPane.NO_OPTION).startsWith("Alcuni clienti selezionati non hanno indirizzo email"));
        // Rows 3 and 0 stay selected, so the same question comes first and is answered yes. The
        // box after it reports the missing server.
        imposta("server", "");
        clicca(bottone(frm, "Email"));
        rispondi(JOptionPane.YES_OPTION);
        assertTrue(rispondi(JOptionPane.OK_OPTION).contains("Mancanza parametri email"));
        assertTrue(registrati("scadenze").isEmpty());
    }

    /** The first time, the question leads to the settings; what is saved there is what the next send uses. */
    @Test
    public void impostazioniDalPannelloUsateAlProssimoInvio() throws Exception {
        // Turning this flag off in the new settings file makes the missing-server case ask whether
        // to open the settings.
        imposta("andare_su_impostazioni", false);
        imposta("server", "");
        frmElenScadenze frm = apriLista("Scadenze", frmElenScadenze.class, 0);
        clicca(bottone(frm, "Email"));
        rispondi(JOptionPane.YES_OPTION);
        JDialogImpostazioni dialog = finestra(JDialogImpostazioni.class);
        // The e-mail panel may be selected after the dialog is shown, so the test waits for it.
        attendi(() -> dialog.jTabbedPane1.getSelectedComponent() instanceof JPnlImpostazioniEmail);
        JPnlImpostazioniEmail panel = (JPnlImpostazioniEmail) dialog.jTabbedPane1.getSelectedComponent();
        assertEquals(1, panel.tab1.getSelectedIndex());
        assertEquals(Color.RED, panel.lab_tot_pagare1.getForeground());
        assertEquals(Color.RED, panel.lab_tot_pagare2.getForeground());
        SwingUtils.inEdt(() -> {
            panel.texServer.setText("127.0.0.1");
            panel.texPorta.setText("" + smtp.getSmtp().getPort());
            // The subject template uses a placeholder that the send replaces with the amount due.
            // Row 0 gives 1.220,00.
            panel.texTesti.get("scadenze_oggetto").setText("Da pagare: {totale_da_pagare}");
        });
        clicca(bottone(dialog, "Salva"));
        // The same list, with row 0 still selected, is sent again, and the new subject shows the
        // saved template was used.
        assertEquals("Da pagare: 1.220,00", inviaTutte(email(frm), 1).get(0).getSubject());
    }
}
