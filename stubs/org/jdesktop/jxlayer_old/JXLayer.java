/* Stand-in for the host program's older JXLayer: a panel holding jxlayer's own JXLayer. */
package org.jdesktop.jxlayer_old;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.jxlayer.plaf.LayerUI;

public class JXLayer<V extends JComponent> extends JPanel {

    public JXLayer(V view, LayerUI<JComponent> ui) {
        super(new BorderLayout());
        add(new org.jdesktop.jxlayer.JXLayer<JComponent>(view, ui));
    }
}
