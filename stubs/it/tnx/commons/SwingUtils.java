/*
 * Stand-in for the host program's Swing helpers: messages (shown on the event thread, whichever
 * thread asks), the search of a component by name and the wait cursor.
 */
package it.tnx.commons;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SwingUtils {

    /** Runs r on the event thread and waits for it. */
    public static void inEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    private static void messaggio(final Component parent, final Object testo, final String titolo, final int tipo) {
        inEdt(() -> JOptionPane.showMessageDialog(parent, testo, titolo, tipo));
    }

    public static void showInfoMessage(Component parent, String testo) {
        messaggio(parent, testo, "Informazione", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showErrorMessage(Component parent, String testo) {
        messaggio(parent, testo, "Errore", JOptionPane.ERROR_MESSAGE);
    }

    public static void showErrorMessage(Component parent, String testo, boolean html) {
        showErrorMessage(parent, testo);
    }

    public static void showExceptionMessage(Component parent, Exception e) {
        showThrowableMessage(parent, e);
    }

    public static void showThrowableMessage(Component parent, Throwable t) {
        messaggio(parent, "Errore: " + t, "Errore", JOptionPane.ERROR_MESSAGE);
    }

    public static boolean showYesNoMessage(final Component parent, final String testo) {
        final AtomicBoolean si = new AtomicBoolean();
        inEdt(() -> si.set(JOptionPane.showConfirmDialog(parent, testo, "Domanda", JOptionPane.YES_NO_OPTION)
                == JOptionPane.YES_OPTION));
        return si.get();
    }

    /** The first component below c with that name, or null. */
    public static Component getCompByNameRicorsivo(Container c, String name) {
        for (Component comp : c.getComponents()) {
            if (name.equals(comp.getName())) {
                return comp;
            }
            if (comp instanceof Container) {
                Component trovato = getCompByNameRicorsivo((Container) comp, name);
                if (trovato != null) {
                    return trovato;
                }
            }
        }
        return null;
    }

    public static void mouse_wait(Component c) {
        c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void mouse_def(Component c) {
        c.setCursor(Cursor.getDefaultCursor());
    }
}
