/*
 * Drives the preview end to end through GuiTest's helpers: opens the invoices list with rows
 * selected, opens the e-mail preview, edits fields on the Swing thread, sends and checks what the
 * smtp test server received. The cases cover edits and a removed attachment reaching the messages,
 * a bad address stopping only its own e-mail, and an HTML body going out as text/html.
 */
package eldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gestioneFatture.frmElenFatt;

import it.tnx.commons.SwingUtils;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** The preview: edits, attachments and the HTML body reach what is sent. */
public class AnteprimaTest extends GuiTest {

    @Test
    public void modificheEAllegatoToltoArrivanoAlServer() throws Exception {
        // Rows 0 and 1 are selected, so the preview holds two e-mails.
        JDialogAnteprimaEmail anteprima = email(apriLista("Fatture", frmElenFatt.class, 0, 1));
        JTable tab = trova(anteprima, JTable.class);
        // Selecting the second e-mail makes the following edits apply to it.
        SwingUtils.inEdt(() -> tab.setRowSelectionInterval(1, 1));
        scrivi(anteprima, "texMittente", "Ufficio <ufficio@eldalor.example>");
        // A half-typed address first, as while typing; the complete one written next is what must
        // be sent.
        scrivi(anteprima, "texDest", "Nuovo <nuovo@");
        scrivi(anteprima, "texDest", "Nuovo <nuovo@clienti.example>");
        scrivi(anteprima, "texDestCc", "cc@clienti.example");
        scrivi(anteprima, "texDestCcn", "ccn@clienti.example");
        scrivi(anteprima, "texOggetto", "Oggetto modificato");
        scrivi(anteprima, "texCorpo", "Corpo modificato");
        // Back to the first e-mail, so the attachment removal below applies to it.
        SwingUtils.inEdt(() -> tab.setRowSelectionInterval(0, 0));
        JList<?> lisAllegati = campo(anteprima, "lisAllegati");
        SwingUtils.inEdt(() -> lisAllegati.setSelectedValue("condizioni_vendita.txt", false));
        clicca((AbstractButton) campo(anteprima, "popMenuDel"));
        // Confirms the deletion prompt.
        rispondi(JOptionPane.YES_OPTION);

        List<MimeMessage> msg = inviaTutte(anteprima, 2);
        assertEquals("Fattura n. 1/2026 del 15/01/2026", msg.get(0).getSubject());
        assertEquals("Eldalor Srl <amministrazione@eldalor.example>", msg.get(0).getFrom()[0].toString());
        // The first e-mail keeps only the host's PDF once its stored attachment is removed.
        assertEquals(Arrays.asList("test_fatt_1.pdf"), allegati(msg.get(0)));
        MimeMessage modificata = msg.get(1);
        assertEquals("Oggetto modificato", modificata.getSubject());
        assertEquals("Corpo modificato", corpo(modificata));
        // The edited sender replaces the company data.
        assertEquals("Ufficio <ufficio@eldalor.example>", modificata.getFrom()[0].toString());
        assertEquals("Nuovo <nuovo@clienti.example>", modificata.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("cc@clienti.example", modificata.getRecipients(Message.RecipientType.CC)[0].toString());
        // GreenMail keeps a copy per recipient: the first's To, and the second's To, Cc and Bcc.
        attendi(() -> smtp.getReceivedMessages().length == 4);
    }

    @Test
    public void indirizzoErratoFermaLInvioAQuellaEmail() throws Exception {
        JDialogAnteprimaEmail anteprima = email(apriLista("Fatture", frmElenFatt.class, 0, 1));
        SwingUtils.inEdt(() -> trova(anteprima, JTable.class).setRowSelectionInterval(1, 1));
        // Has no @, so it fails isValidEmailAddress when sending.
        scrivi(anteprima, "texDest", "bianchi.example");
        clicca(bottone(anteprima, "Invia"));
        // The error names the bad address; only the first e-mail arrives and only invoice 1 is
        // recorded.
        assertTrue(rispondi(JOptionPane.OK_OPTION).contains("bianchi.example"));
        assertEquals(1, ricevute(1).size());
        assertEquals(Arrays.asList(1), registrati("test_fatt"));
    }

    /** With the HTML editor where JavaFX loads, else with the text area, the body goes as HTML. */
    @Test
    public void corpoInviatoInHtml() throws Exception {
        // Set before preparing, so riempiTesti and sendEmail2send both work in HTML.
        imposta("html", true);
        JDialogAnteprimaEmail anteprima = email(apriLista("Fatture", frmElenFatt.class, 0));
        JPanelBodyHtml editor = campo(anteprima, "htmlCorpo");
        if (editor != null) {
            // Waits for the preview's init to finish before writing into the editor.
            attendi(() -> !anteprima.lockableUI.isLocked());
            editor.setHtmlContent("<p><b>Grassetto</b></p>");
            Email email = campo(editor, "email");
            attendi(() -> {
                // getHtmlContent copies through the JavaFX thread, so it is asked again at each
                // poll until the body holds the text.
                editor.getHtmlContent();
                return email.getCorpo().contains("Grassetto");
            });
        } else {
            scrivi(anteprima, "texCorpo", "<p><b>Grassetto</b></p>");
        }
        // The body is the first part of the multipart, before any attachment.
        BodyPart corpo = ((MimeMultipart) inviaTutte(anteprima, 1).get(0).getContent()).getBodyPart(0);
        assertTrue(corpo.isMimeType("text/html"));
        assertTrue(corpo.getContent().toString().contains("<b>Grassetto</b>"));
    }

    private static void scrivi(JDialogAnteprimaEmail anteprima, String campo, String testo) throws Exception {
        JTextComponent tex = campo(anteprima, campo);
        SwingUtils.inEdt(() -> tex.setText(testo));
    }
}
