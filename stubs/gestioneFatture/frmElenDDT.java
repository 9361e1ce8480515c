/* Stand-in for the host program's DDT list, of sales or, with acquisto set, of purchases. */
package gestioneFatture;

public class frmElenDDT extends frmElen {

    public boolean acquisto;

    public frmElenDDT(boolean acquisto) {
        super(acquisto ? "DDT di acquisto" : "DDT", acquisto ? "test_ddt_acquisto" : "test_ddt",
                acquisto ? sqlDocumenti("test_ddt_acquisto", "fornitore") : sqlDocumenti("test_ddt", "cliente"));
        this.acquisto = acquisto;
    }
}
