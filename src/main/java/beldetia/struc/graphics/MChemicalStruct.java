package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * The document object that holds a molecule (which may be a reaction or an R-group molecule).
 */
public class MChemicalStruct extends MObject {
    private final Molecule mol;

    /**
     * Creates the object of a molecule.
     * @param mol the molecule
     */
    public MChemicalStruct(Molecule mol) {
        // The molecule is held as given, so changes to it show through this object.
        this.mol = mol;
    }

    /**
     * Returns the molecule.
     * @return the molecule
     */
    public MoleculeGraph getMoleculeGraph() {
        return mol;
    }

    /**
     * Tells whether an atom belongs to the molecule or to one of its parts.
     * @param a the atom
     * @return true if the atom is in the graph union of the molecule
     */
    public boolean containsAtom(MolAtom a) {
        // Checks the graph union, so atoms of reaction components or R-group members count, not
        // only those of the main graph.
        return mol.getGraphUnion().contains(a);
    }
}
