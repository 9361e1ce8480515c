package eldalor;

import java.awt.BorderLayout;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.HTMLEditor;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The HTML body editor of the preview: a JavaFX HTMLEditor in a JFXPanel. The editor lives on the
 * JavaFX thread, so content goes to it and comes back from it through that thread.
 */
public class JPanelBodyHtml extends JPanel {

    private final JFXPanel fxPanel = new JFXPanel();
    private HTMLEditor editor;
    private volatile boolean ready;
    /** The e-mail whose body the editor shows. */
    private Email email;

    public JPanelBodyHtml() {
        super(new BorderLayout());
        add(fxPanel);
        // Without this, JavaFX shuts down when its last window closes, and editors created later
        // would never get their scene.
        Platform.setImplicitExit(false);
        // editor stays null until this runs. runLater keeps the order of calls, so a
        // setHtmlContent made after construction runs after it.
        Platform.runLater(() -> {
            editor = new HTMLEditor();
            fxPanel.setScene(new Scene(editor));
            ready = true;
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void setEmail(Email email) {
        this.email = email;
    }

    public void setHtmlContent(final String html) {
        Platform.runLater(() -> editor.setHtmlText(html));
    }

    /** Copies the editor's HTML into the e-mail bound now. */
    public void getHtmlContent() {
        getHtmlContent(null);
    }

    /** Copies the editor's HTML into the e-mail bound now, then runs dopo on the event thread. */
    public void getHtmlContent(final Runnable dopo) {
        // Taken now, so a setEmail made before the queued task runs cannot send this body to
        // another e-mail.
        final Email bound = email;
        Platform.runLater(() -> {
            if (bound != null) {
                bound.setCorpo(editor.getHtmlText());
            }
            if (dopo != null) {
                // Runs only after corpo has been set, and back on the Swing thread.
                SwingUtilities.invokeLater(dopo);
            }
        });
    }
}
