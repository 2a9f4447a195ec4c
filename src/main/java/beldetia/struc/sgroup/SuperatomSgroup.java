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
 * A superatom (abbreviated group) S-group. Contracted (x-state 1), it is shown as
 * its superatom, which {@link Molecule#setGUIContracted(boolean)} puts into the graph
 * in place of its atoms; expanded (x-state 2), its atoms stay in the graph.
 * Its label is the subscript.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    /**
     * Each group starts with its own new superatom; cloneIn replaces it with the mapped copy.
     */
    private SgroupAtom superAtom = new SgroupAtom();
    private int xState;
    private final List<AttachmentPoint> attachmentPoints = new ArrayList<AttachmentPoint>();

    /**
     * Creates a superatom S-group and registers it in the molecule.
     * @param mol the parent molecule
     * @param expanded true: expanded, false: contracted
     */
    public SuperatomSgroup(Molecule mol, boolean expanded) {
        super(mol, SgroupType.SUPERATOM);
        // Only 1 and 2 are ever set in this class.
        xState = expanded ? 2 : 1;
    }

    /** Tells whether the group is expanded (x-state 2). */
    public boolean isExpanded() {
        return xState == 2;
    }

    /** Gets the superatom. */
    public SgroupAtom getSuperAtom() {
        return superAtom;
    }

    /** Gets the x-state: 1 contracted, 2 expanded. */
    public int getXState() {
        return xState;
    }

    /** Gets the atoms of the group at the crossing bonds, in crossing-bond order. */
    public MolAtom[] getBoundAttachAtoms() {
        List<MolAtom> l = new ArrayList<MolAtom>();
        for (MolBond b : getCrossingBonds()) {
            // Bonds with no group atom are skipped, so the result may be shorter than
            // getCrossingBonds().
            MolAtom a = getCrossingBondAtom(b);
            if (a != null) {
                l.add(a);
            }
        }
        return l.toArray(new MolAtom[l.size()]);
    }

    /** Gets the number of attachment points. */
    public int getAttachmentPointCount() {
        return attachmentPoints.size();
    }

    /** Gets the attachment points, in the order they were added. */
    public List<AttachmentPoint> getAttachmentPoints() {
        // The live list, not a copy. Adding to it skips the attach flag that addAttachmentPoint
        // sets.
        return attachmentPoints;
    }

    /**
     * Adds an attachment point and marks the atom's attachment flag
     * (order 1: first, 2: second, both: 3).
     * @param atom an atom of the group
     * @param order the order of the attachment point (1, 2, ...)
     * @return the new attachment point
     */
    public AttachmentPoint addAttachmentPoint(MolAtom atom, int order) {
        AttachmentPoint ap = new AttachmentPoint(this, atom, order);
        attachmentPoints.add(ap);
        // Orders above 2 are added without touching the flag.
        if (order == 1 || order == 2) {
            // A negative value counts as 0 before the OR. Attach 1 with order 2 gives 3, and
            // adding order 1 again leaves 1.
            atom.setAttach(Math.max(atom.getAttach(), 0) | order);
        }
        return ap;
    }

    /**
     * The crossing bond of an attachment point: the k-th crossing bond at its atom
     * for the k-th attachment point at that atom, or null.
     */
    MolBond getBondOf(AttachmentPoint ap) {
        // k counts earlier points on the same atom. E.g. two points on atom A, with crossing bonds
        // b1 at A, b2 at B and b3 at A: the first point gets b1, the second b3, and a third gets
        // null.
        int k = 0;
        for (AttachmentPoint p : attachmentPoints) {
            if (p == ap) {
                break;
            }
            if (p.getAtom() == ap.getAtom()) {
                ++k;
            }
        }
        for (MolBond b : getCrossingBonds()) {
            // The && skips k-- for bonds at other atoms, so only bonds at this atom count down.
            if (getCrossingBondAtom(b) == ap.getAtom() && k-- == 0) {
                return b;
            }
        }
        return null;
    }

    @Override
    protected void markExpanded() {
        // Sets x-state 2; the superatom is left as is here.
        xState = 2;
    }

    @Override
    protected Sgroup cloneIn(Molecule dst, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        // Keeps the original's x-state; the constructor registers the copy in dst.
        SuperatomSgroup c = new SuperatomSgroup(dst, isExpanded());
        // atomMap must map the superatom to an SgroupAtom or the cast fails. With no entry, the
        // copy's superatom is null.
        c.superAtom = (SgroupAtom) atomMap.get(superAtom);
        for (AttachmentPoint ap : attachmentPoints) {
            // Made directly rather than by addAttachmentPoint, so the copied atoms' attach flags
            // are not touched again.
            AttachmentPoint cap = new AttachmentPoint(c, atomMap.get(ap.getAtom()), ap.getOrder());
            cap.setCrossingBondType(ap.getCrossingBondType());
            // The leaving atom must map to a LeavingGroupAtom or the cast fails.
            cap.setLeavingGroupAtom((LeavingGroupAtom) atomMap.get(ap.getLeavingGroupAtom()));
            c.attachmentPoints.add(cap);
        }
        return c;
    }
}
