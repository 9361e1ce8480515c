/* Stand-in for the host program's invoice list. */
package gestioneFatture;

public class frmElenFatt extends frmElen {

    public frmElenFatt() {
        super("Fattura", "test_fatt", sqlDocumenti("test_fatt", "cliente"));
    }
}
