package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;

/**
 * Stand-in for the SMARTS atom querifier: stores the SMARTS string as the
 * atom's query string, it does not parse it into query properties.
 */
public class SmartsAtomQuerifier {
    /**
     * Sets the query string of an atom.
     * @param atom the atom
     * @param s the SMARTS query string
     */
    public static void setQuerystr(MolAtom atom, String s) {
        atom.setQuerystr(s);
    }
}
