package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.Map;

/**
 * A multicenter group: a set of atoms bound together through a central atom.
 */
public class MulticenterSgroup extends Sgroup {
    private MolAtom centralAtom;

    /**
     * Creates a multicenter group and registers it in the molecule.
     * @param mol the parent molecule
     */
    public MulticenterSgroup(Molecule mol) {
        super(mol, SgroupType.MULTICENTER);
    }

    /** Gets the central atom, or null. */
    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    /** Sets the central atom. */
    public void setCentralAtom(MolAtom a) {
        // Not checked against the group's atoms.
        centralAtom = a;
    }

    /**
     * The constructor registers the copy in dst. A central atom that is null or has no entry in
     * atomMap leaves the copy's central atom null.
     */
    @Override
    protected Sgroup cloneIn(Molecule dst, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        MulticenterSgroup c = new MulticenterSgroup(dst);
        c.centralAtom = atomMap.get(centralAtom);
        return c;
    }
}
