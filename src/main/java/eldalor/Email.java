/*
 * A plain holder passed from Main2's preparation through the preview to sendEmail2send and
 * storicizzaMail2, which all work on the same instance. The three address lists can be swapped
 * through setters, while the attachment and id lists are final and are only filled or emptied
 * through their getters. allegatiId and allegatiNomiFile are read in pairs by index when sending,
 * so they must grow and shrink together.
 */
package eldalor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One outgoing e-mail. Its lists are never null and are changed in place by the preview. tabella
 * and id name the documents or due dates it covers, for the record of what was sent.
 */
public class Email {

    private String oggetto = "";
    private String corpo = "";
    private EmailAddress mittente;
    private List<EmailAddress> to = new ArrayList<EmailAddress>();
    private List<EmailAddress> cc = new ArrayList<EmailAddress>();
    private List<EmailAddress> ccn = new ArrayList<EmailAddress>();
    /**
     * Files attached as they are; sendEmail2send puts them before the stored attachments, so the
     * host's PDF comes first.
     */
    private final List<File> documenti_da_allegare = new ArrayList<File>();
    private final List<String> allegatiNomiFile = new ArrayList<String>();
    /**
     * Parallel to allegatiNomiFile: entry i of both names one stored attachment, fetched only at
     * send time.
     */
    private final List<Integer> allegatiId = new ArrayList<Integer>();
    private String tabella;
    /**
     * storicizzaMail2 writes one record per entry, so a reminder covering three due dates gives
     * three rows.
     */
    private final List<Integer> id = new ArrayList<Integer>();

    public String getOggetto() {
        return oggetto;
    }

    public void setOggetto(String oggetto) {
        this.oggetto = oggetto;
    }

    public String getCorpo() {
        return corpo;
    }

    public void setCorpo(String corpo) {
        this.corpo = corpo;
    }

    public EmailAddress getMittente() {
        return mittente;
    }

    public void setMittente(EmailAddress mittente) {
        this.mittente = mittente;
    }

    public List<EmailAddress> getTo() {
        return to;
    }

    public void setTo(List<EmailAddress> to) {
        this.to = to;
    }

    public List<EmailAddress> getCc() {
        return cc;
    }

    public void setCc(List<EmailAddress> cc) {
        this.cc = cc;
    }

    public List<EmailAddress> getCcn() {
        return ccn;
    }

    public void setCcn(List<EmailAddress> ccn) {
        this.ccn = ccn;
    }

    public List<File> getDocumenti_da_allegare() {
        return documenti_da_allegare;
    }

    public List<String> getAllegatiNomiFile() {
        return allegatiNomiFile;
    }

    public List<Integer> getAllegatiId() {
        return allegatiId;
    }

    public String getTabella() {
        return tabella;
    }

    public void setTabella(String tabella) {
        this.tabella = tabella;
    }

    public List<Integer> getId() {
        return id;
    }

    @Override
    public String toString() {
        return oggetto + " " + to;
    }
}
