/* Stand-in for the host program's busy layer: jxlayer's LockableUI, locking the view it covers. */
package it.tnx.proto;

import org.jdesktop.jxlayer.plaf.ext.LockableUI;

public class LockableCircularBusyPainterUI extends LockableUI {
}
