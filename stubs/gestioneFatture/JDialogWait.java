/* Stand-in for the host program's wait dialog, with a line telling what is being done. */
package gestioneFatture;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class JDialogWait extends JDialog {

    public JLabel labStato = new JLabel(" ");

    public JDialogWait(Frame parent, boolean modal) {
        super(parent, "Attendere", modal);
        labStato.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        add(labStato);
        setSize(400, 100);
    }
}
