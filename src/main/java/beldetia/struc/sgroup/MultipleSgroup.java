package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A multiple group: its atoms are all the repetitions of a unit, the repeating
 * unit atoms are one of them, and the subscript is the multiplier.
 */
public class MultipleSgroup extends Sgroup {
    private final List<MolAtom> unitAtoms = new ArrayList<MolAtom>();

    /**
     * Creates a multiple group and registers it in the molecule.
     * @param mol the parent molecule
     */
    public MultipleSgroup(Molecule mol) {
        super(mol, SgroupType.MULTIPLE);
    }

    /** Gets the number of atoms in the repeating unit. */
    public int getRepeatingUnitAtomCount() {
        return unitAtoms.size();
    }

    /** Gets the i-th atom of the repeating unit. */
    public MolAtom getRepeatingUnitAtom(int i) {
        return unitAtoms.get(i);
    }

    /** Adds an atom to the repeating unit. */
    public void addRepeatingUnitAtom(MolAtom a) {
        // Duplicates are not checked; the list keeps the order of adding.
        unitAtoms.add(a);
    }

    /**
     * The constructor registers the copy in dst. Unit atoms with no entry in atomMap become null,
     * which keeps the positions in step with the original.
     */
    @Override
    protected Sgroup cloneIn(Molecule dst, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        MultipleSgroup c = new MultipleSgroup(dst);
        for (MolAtom a : unitAtoms) {
            c.unitAtoms.add(atomMap.get(a));
        }
        return c;
    }
}
