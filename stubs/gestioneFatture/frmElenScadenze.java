/* Stand-in for the host program's list of payment due dates, with the client of each in "codice". */
package gestioneFatture;

public class frmElenScadenze extends frmElen {

    public frmElenScadenze() {
        super("Scadenze", "scadenze", "select s.id, f.cliente as codice, c.ragione_sociale, s.data_scadenza,"
                + " s.importo, f.numero, f.anno, " + sqlEmailInviata("scadenze", "s.id") + " from scadenze s"
                + " join test_fatt f on f.id = s.id_doc left join clie_forn c on c.codice = f.cliente order by s.id");
    }
}
