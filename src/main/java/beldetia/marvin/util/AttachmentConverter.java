package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Converts R-group attachment point atoms to attachment point values.
 */
public class AttachmentConverter {
    /** Atomic number of an R-group attachment point atom. */
    private static final int RGROUP_ATTACHMENT_POINT = 138;

    /**
     * Returns the R-group attachment point value of an atom from the
     * attachment orders of the R-group attachment point atoms bonded to it.
     * @param atom the atom
     * @param graph only ligands in this graph count; null means all the atom's bonds
     * @return 1 or 2 (the order), 3 for both, 0 if there is none
     */
    public static int getRgroupAttachmentPoint(MolAtom atom, MoleculeGraph graph) {
        int apo = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom l = atom.getLigand(i);
            if (l.getAtno() == RGROUP_ATTACHMENT_POINT && (graph == null || graph.contains(l))) {
                int order = l.getRgroupAttachmentPointOrder();
                if (order == 1 || order == 2) {
                    apo |= order;
                }
            }
        }
        return apo;
    }
}
