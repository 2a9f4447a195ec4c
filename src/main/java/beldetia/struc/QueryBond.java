package beldetia.struc;

/**
 * A bond with a query string.
 */
public class QueryBond extends MolBond {
    /**
     * Final, and copied by the shallow clone in cloneBond, so a cloned query bond keeps the same
     * string.
     */
    private final String querystr;

    /**
     * Creates a query bond with a query string.
     * @param a1 the first atom
     * @param a2 the second atom
     * @param type the bond type
     * @param querystr the query string
     */
    public QueryBond(MolAtom a1, MolAtom a2, int type, String querystr) {
        super(a1, a2, type);
        // May be null; getQuerystr then answers as for a plain bond.
        this.querystr = querystr;
    }

    @Override
    public String getQuerystr() { return querystr; }
}
