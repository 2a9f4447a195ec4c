/*
 * Small static helpers used while reading: lenient number parsing, finding the smallest Sgroup
 * that holds an atom, and valence checking that can skip given atoms.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.util.Set;

public class ReaderUtil {

    /**
     * Drops one leading '+', so "+3" gives 3. Null or unparsable text gives null instead of an
     * exception.
     */
    protected static Integer getTagPropertyAsInteger(String s) {
        if (s != null) {
            try {
                if (s.startsWith("+")) {
                    s = s.substring(1);
                }
                return Integer.valueOf(s);
            } catch (NumberFormatException ex) {
            }
        }
        return null;
    }
    
    static double readDoubleValue(String valueString, String errorMsg) throws IOException {
        double value = 0;
        try {
            value = Double.parseDouble(valueString);
        } catch (NumberFormatException e) {
            // The message is errorMsg followed directly by the text that failed to parse.
            throw new IOException(errorMsg + valueString);
        }
        return value;
    }
	
    static Sgroup getSgroup(MolAtom atom, MoleculeGraph mol) {
        // Only a Molecule is searched; any other graph gives null.
        return (mol instanceof Molecule)
        	? ((Molecule)mol).findSmallestSgroupContaining(atom)
        	: null;
    }

    public static void valenceCheck(Molecule mol, Set<MolAtom> atomsWithHcount) {
        // With no atoms to skip, the whole molecule is checked in one call; otherwise each atom
        // not in the set is checked on its own.
        if (atomsWithHcount.size() == 0) {
            mol.valenceCheck();
        } else {
            int atomCount = mol.getAtomCount();
            for (int i = 0; i < atomCount; i++) {
                MolAtom atom = mol.getAtom(i);
                if (!atomsWithHcount.contains(atom)) {
                    atom.valenceCheck();
                }
            }
        }
    }
}
