package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * An attachment point of a superatom S-group: an atom of the group and an order.
 * Its bond is the crossing bond at its atom (null when the point is free); a
 * leaving group atom and the type of the crossing bond can be set on it.
 */
public class AttachmentPoint {
    private final SuperatomSgroup sgroup;
    private final MolAtom atom;
    private final int order;
    private LeavingGroupAtom leavingGroupAtom;
    /**
     * 1 until set. SuperatomSgroup.cloneIn copies it explicitly, since the constructor does not
     * take it.
     */
    private int crossingBondType = 1;

    /** Creates an attachment point of an S-group; made by {@link SuperatomSgroup#addAttachmentPoint}. */
    AttachmentPoint(SuperatomSgroup sgroup, MolAtom atom, int order) {
        // The group is kept so getBond can look the bond up; the bond itself is never stored.
        this.sgroup = sgroup;
        this.atom = atom;
        this.order = order;
    }

    /** Gets the atom of the attachment point. */
    public MolAtom getAtom() {
        return atom;
    }

    /** Gets the order of the attachment point (1, 2, ...). */
    public int getOrder() {
        return order;
    }

    /** Gets the crossing bond at the attachment point, or null when it is free. */
    public MolBond getBond() {
        // Worked out anew on each call from the group's crossing bonds, so it follows changes to
        // them. Several points on one atom take that atom's crossing bonds in turn.
        return sgroup.getBondOf(this);
    }

    /** Tells whether a leaving group atom is set. */
    public boolean hasLeavingGroup() {
        return leavingGroupAtom != null;
    }

    /** Gets the type of the crossing bond that replaces the bond to the leaving group (1 by default). */
    public int getCrossingBondType() {
        return crossingBondType;
    }

    /** Sets the type of the crossing bond that replaces the bond to the leaving group. */
    public void setCrossingBondType(int t) {
        // Any int is stored unchecked.
        crossingBondType = t;
    }

    /** Gets the leaving group atom, or null. */
    public LeavingGroupAtom getLeavingGroupAtom() {
        return leavingGroupAtom;
    }

    /** Sets the leaving group atom (null: none). */
    public void setLeavingGroupAtom(LeavingGroupAtom a) {
        leavingGroupAtom = a;
    }
}
