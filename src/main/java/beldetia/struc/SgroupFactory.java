package beldetia.struc;

import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Makes S-groups of a given type.
 */
public class SgroupFactory {
    /**
     * Creates an S-group of the class that fits the type; it registers itself in the molecule.
     * A superatom S-group is made expanded.
     * @param mol the parent molecule
     * @param type the S-group type
     * @return the new S-group
     */
    public static Sgroup createSgroup(Molecule mol, SgroupType type) {
        // Monomer, mer, mixture, formulation, generic and component types fall to the default
        // branch and get a plain Sgroup with no subclass values.
        switch (type) {
            case SUPERATOM:
                return new SuperatomSgroup(mol, true);
            case MULTIPLE:
                return new MultipleSgroup(mol);
            case DATA:
                return new DataSgroup(mol);
            case MULTICENTER:
                return new MulticenterSgroup(mol);
            case SRU:
            case COPOLYMER:
            case CROSSLINK:
            case MODIFICATION:
            case ANY_POLYMER:
            case GRAFT:
                return new RepeatingUnitSgroup(mol, type);
            default:
                return new Sgroup(mol, type);
        }
    }
}
