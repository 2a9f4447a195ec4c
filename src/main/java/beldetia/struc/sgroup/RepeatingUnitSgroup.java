package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.Arrays;
import java.util.Map;

/**
 * A polymer S-group with a repeating unit: SRU, copolymer, crosslink, modification,
 * any polymer or graft. Its head crossing bonds are the first half of its crossing
 * bonds, its tail crossing bonds the second half; with four crossing bonds it is a
 * ladder-type polymer.
 */
public class RepeatingUnitSgroup extends Sgroup {
    /**
     * Kept so cloneIn can make a copy of the same polymer type.
     */
    private final SgroupType type;
    private String superscript = "ht";
    private MolBond[] bondConnectionInfo;

    /**
     * Creates a polymer S-group and registers it in the molecule.
     * @param mol the parent molecule
     * @param type SRU, COPOLYMER, CROSSLINK, MODIFICATION, ANY_POLYMER or GRAFT
     */
    public RepeatingUnitSgroup(Molecule mol, SgroupType type) {
        super(mol, type);
        this.type = type;
    }

    /** Gets the connectivity: "ht" head-to-tail (default), "hh" head-to-head or "eu" either/unknown. */
    public String getSuperscript() {
        return superscript;
    }

    /** Sets the connectivity: "ht", "hh" or "eu". */
    public void setSuperscript(String s) {
        superscript = s;
    }

    /** Gets the bonds that correspond to each other across the repeating unit (null by default). */
    public MolBond[] getBondConnectionInfo() {
        return bondConnectionInfo;
    }

    /** Sets the bonds that correspond to each other across the repeating unit (null: none). */
    public void setBondConnectionInfo(MolBond[] bonds) {
        // The array is stored by reference, not copied.
        bondConnectionInfo = bonds;
    }

    /** Tells whether the unit is a ladder-type polymer (four crossing bonds). */
    public boolean containsLadderTypePolymer() {
        // Exactly four; any other count, zero included, is not ladder-type.
        return getCrossingBonds().length == 4;
    }

    /** Gets the head crossing bonds: the first half of the crossing bonds. */
    public MolBond[] getHeadCrossingBonds() {
        MolBond[] xb = getCrossingBonds();
        // Integer halving gives an odd extra bond to the tail: 3 bonds give head [b0] and tail
        // [b1, b2]. No bonds give two empty arrays.
        return Arrays.copyOfRange(xb, 0, xb.length / 2);
    }

    /** Gets the tail crossing bonds: the second half of the crossing bonds. */
    public MolBond[] getTailCrossingBonds() {
        MolBond[] xb = getCrossingBonds();
        return Arrays.copyOfRange(xb, xb.length / 2, xb.length);
    }

    /**
     * The constructor registers the copy in dst. The connection array is new, so the two groups do
     * not share it.
     */
    @Override
    protected Sgroup cloneIn(Molecule dst, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        RepeatingUnitSgroup c = new RepeatingUnitSgroup(dst, type);
        c.superscript = superscript;
        if (bondConnectionInfo != null) {
            c.bondConnectionInfo = new MolBond[bondConnectionInfo.length];
            for (int i = 0; i < bondConnectionInfo.length; i++) {
                MolBond b = bondMap.get(bondConnectionInfo[i]);
                // A bond with no copy in bondMap is kept as is, so the copy's array can still hold
                // bonds of the source molecule.
                c.bondConnectionInfo[i] = b != null ? b : bondConnectionInfo[i];
            }
        }
        return c;
    }
}
