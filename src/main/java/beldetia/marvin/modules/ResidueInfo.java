package beldetia.marvin.modules;

import java.util.Arrays;
import java.util.List;

/**
 * Names of the atoms of amino-acid residues, as in PDB files.
 */
public class ResidueInfo {
    /** Number of known residue types (1 to 20). */
    private static final int RESIDUE_TYPE_COUNT = 20;
    /** The standard PDB atom names of the amino acids; an atom's id is its position + 1. */
    private static final List<String> ATOM_NAMES = Arrays.asList(
            "N", "CA", "C", "O", "OXT", "CB", "CG", "CG1", "CG2", "CD", "CD1", "CD2",
            "CE", "CE1", "CE2", "CE3", "CZ", "CZ2", "CZ3", "CH2", "OG", "OG1", "OD1", "OD2",
            "OE1", "OE2", "OH", "ND1", "ND2", "NE", "NE1", "NE2", "NH1", "NH2", "NZ", "SD", "SG");

    /**
     * Returns the id of a residue atom name.
     * @param type residue type (1 to 20)
     * @param name PDB atom name, e.g. "CA"
     * @return the atom id, or 0 if the type or the name is unknown
     */
    public static int getAtomId(int type, String name) {
        return isKnownType(type) ? ATOM_NAMES.indexOf(name) + 1 : 0;
    }

    /**
     * Returns the name of a residue atom id.
     * @param type residue type (1 to 20)
     * @param id atom id
     * @return the PDB atom name, or null if the type or the id is unknown
     */
    public static String getAtomName(int type, int id) {
        return isKnownType(type) && id >= 1 && id <= ATOM_NAMES.size() ? ATOM_NAMES.get(id - 1) : null;
    }

    private static boolean isKnownType(int type) {
        return type >= 1 && type <= RESIDUE_TYPE_COUNT;
    }
}
