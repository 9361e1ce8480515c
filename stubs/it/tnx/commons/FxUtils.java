/* Stand-in for the host program's visual effects: the fade just sets the colour. */
package it.tnx.commons;

import java.awt.Color;
import javax.swing.JComponent;

public class FxUtils {

    public static void fadeForeground(JComponent c, Color colore) {
        c.setForeground(colore);
    }
}
