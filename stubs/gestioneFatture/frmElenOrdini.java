/* Stand-in for the host program's order list, of sales or, with acquisto set, of purchases. */
package gestioneFatture;

public class frmElenOrdini extends frmElen {

    public boolean acquisto;

    public frmElenOrdini(boolean acquisto) {
        super(acquisto ? "Ordine di acquisto" : "Ordine", acquisto ? "test_ordi_acquisto" : "test_ordi",
                acquisto ? sqlDocumenti("test_ordi_acquisto", "fornitore") : sqlDocumenti("test_ordi", "cliente"));
        this.acquisto = acquisto;
    }
}
