/*
 * Each test opens a document list from the host's main window, selects rows by index and presses
 * the list's Email button. It then sends from the preview that opens and checks the messages
 * GreenMail received and the ids written to the sent-mail history. GuiTest gives every test a new
 * settings file that points at the local SMTP server, an empty history and no mail, and closes the
 * windows afterwards. The database and host window are shared for the whole run, so any test that
 * changes data has to restore it.
 */
package eldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gestioneFatture.Db;
import gestioneFatture.frmElen;
import gestioneFatture.frmElenDDT;
import gestioneFatture.frmElenFatt;
import gestioneFatture.frmElenOrdini;

import it.tnx.commons.SwingUtils;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.Test;

/** Invoices, DDTs and orders e-mailed from the host's lists. */
public class InvioDocumentiTest extends GuiTest {

    @Test
    public void ogniListaHaIlBottoneEmail() throws Exception {
        // apriLista finds a button by text prefix, and main adds "DDT" before "DDT acquisto" (and
        // "Ordini" before "Ordini acquisto"). So the short labels still reach the sales lists,
        // because the first match in component order wins.
        String[] liste = {"Fatture", "DDT", "DDT acquisto", "Ordini", "Ordini acquisto", "Scadenze"};
        // The sales and purchase lists of one document kind are expected to share a listener
        // class.
        Class<?>[] listener = {FattureEmailListener.class, DdtEmailListener.class, DdtEmailListener.class,
            OrdiniEmailListener.class, OrdiniEmailListener.class, SollecitiEmailListener.class};
        for (int i = 0; i < liste.length; i++) {
            // No rows are selected, and frmElen.class accepts any list type, so finestra returns
            // whichever list is showing.
            frmElen frm = apriLista(liste[i], frmElen.class);
            // Only the first action listener on the button is checked.
            assertTrue(liste[i], listener[i].isInstance(bottone(frm, "Email").getActionListeners()[0]));
            // The list is disposed before the next one opens; otherwise the next lookup could find
            // this list again, since it would still be showing.
            SwingUtils.inEdt(frm::dispose);
        }
    }

    @Test
    public void fattureInviateAiLoroClientiConPdfEAllegato() throws Exception {
        // Rows 0 and 1 are two invoices, so two messages are expected. ricevute keeps one copy per
        // Message-ID, so the second invoice still counts once even though it goes to two
        // recipients.
        List<MimeMessage> msg = inviaTutte(email(apriLista("Fatture", frmElenFatt.class, 0, 1)), 2);
        assertEquals(2, msg.size());
        assertEquals("mario.rossi@clienti.example", msg.get(0).getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Fattura n. 1/2026 del 15/01/2026", msg.get(0).getSubject());
        // The body uses CRLF line breaks, and the amount is written with a dot for thousands and a
        // comma for decimals.
        assertTrue(corpo(msg.get(0)).contains("Gentile Rossi Mario,\r\nin allegato la fattura n. 1/2026 del 15/01/2026 di euro 1.220,00."));
        // allegati skips body part 0, the text. The PDF is named table_id.pdf, the same name
        // Util.getFilePdfEmail uses.
        assertEquals(Arrays.asList("test_fatt_1.pdf", "condizioni_vendita.txt"), allegati(msg.get(0)));
        assertEquals("Eldalor Srl <amministrazione@eldalor.example>", msg.get(0).getFrom()[0].toString());
        assertEquals(2, msg.get(1).getRecipients(Message.RecipientType.TO).length);
        assertEquals(Arrays.asList("test_fatt_2.pdf"), allegati(msg.get(1)));
        // registrati orders by id_doc, so rows 0 and 1 must have been recorded as ids 1 and 2.
        assertEquals(Arrays.asList(1, 2), registrati("test_fatt"));
    }

    @Test
    public void ddtDiAcquistoAlFornitore() throws Exception {
        // Row 1 of the purchase DDTs is the document with id 2, as the last assertion shows.
        MimeMessage msg = inviaTutte(email(apriLista("DDT acquisto", frmElenDDT.class, 1)), 1).get(0);
        assertEquals("ordini@cartierneri.example", msg.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("DDT n. 21/2026 del 18/02/2026", msg.getSubject());
        assertEquals(Arrays.asList(2), registrati("test_ddt_acquisto"));
    }

    @Test
    public void ordineDiAcquistoAlFornitore() throws Exception {
        MimeMessage msg = inviaTutte(email(apriLista("Ordini acquisto", frmElenOrdini.class, 0)), 1).get(0);
        assertEquals("ordini@cartierneri.example", msg.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals(Arrays.asList("test_ordi_acquisto_1.pdf"), allegati(msg));
        assertEquals(Arrays.asList(1), registrati("test_ordi_acquisto"));
    }

    @Test
    public void senzaMittenteNeParametriNonSiApreLAnteprima() throws Exception {
        frmElen frm = apriLista("Fatture", frmElenFatt.class, 0);
        // The sender address is cleared after the list is open, so the check happens when Email is
        // pressed.
        Db.getConn().createStatement().execute("update dati_azienda set email = ''");
        try {
            clicca(bottone(frm, "Email"));
            assertTrue(rispondi(JOptionPane.OK_OPTION).contains("indirizzo email mittente"));
        } finally {
            // The address is restored even if the assertion fails, because later tests use the
            // same database.
            Db.getConn().createStatement().execute("update dati_azienda set email = 'amministrazione@eldalor.example'");
        }
        // With the sender back, the empty server setting is the only thing missing.
        imposta("server", "");
        clicca(bottone(frm, "Email"));
        assertTrue(rispondi(JOptionPane.OK_OPTION).contains("parametri"));
        // The test waits until the list can be used again before checking that nothing was
        // recorded.
        attendi(frm::isEnabled);
        assertTrue(registrati("test_fatt").isEmpty());
    }

    @Test
    public void serverSpentoMostraLErroreNellAnteprima() throws Exception {
        // A port taken from a socket that is closed straight away has nothing listening on it, so
        // the connection fails.
        try (ServerSocket libera = new ServerSocket(0)) {
            imposta("porta", libera.getLocalPort());
        }
        JDialogAnteprimaEmail anteprima = email(apriLista("Fatture", frmElenFatt.class, 0));
        clicca(bottone(anteprima, "Invia"));
        assertTrue(rispondi(JOptionPane.OK_OPTION).startsWith("Errore nell'invio della mail"));
        // After the error the preview is expected to stay open.
        assertTrue(anteprima.isShowing());
        assertTrue(registrati("test_fatt").isEmpty());
    }
}
