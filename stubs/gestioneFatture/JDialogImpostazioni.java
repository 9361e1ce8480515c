/*
 * Stand-in for the host program's settings dialog: tabs of settings, shown at once by the
 * constructor, and a button that confirms them.
 */
package gestioneFatture;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class JDialogImpostazioni extends JDialog {

    public JTabbedPane jTabbedPane1 = new JTabbedPane();
    public JButton butSalva = new JButton("Salva");

    public JDialogImpostazioni(Window parent, boolean modal) {
        super(parent, "Impostazioni", modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        jTabbedPane1.addTab("Generale", new JLabel("Build " + main.build));
        JButton butAnnulla = new JButton("Annulla");
        JPanel bottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottoni.add(butAnnulla);
        bottoni.add(butSalva);
        butAnnulla.addActionListener(e -> dispose());
        butSalva.addActionListener(e -> dispose());
        add(jTabbedPane1, BorderLayout.CENTER);
        add(bottoni, BorderLayout.SOUTH);
        setSize(750, 600);
        setLocationRelativeTo(parent);
        setVisible(true);
    }
}
