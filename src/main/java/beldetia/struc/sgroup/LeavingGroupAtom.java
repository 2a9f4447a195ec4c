package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * An atom that leaves when a superatom S-group is bound at one of its attachment points.
 */
public class LeavingGroupAtom extends MolAtom {
    /**
     * Null until set.
     */
    private String alternativeName;

    /**
     * Creates a leaving group atom.
     * @param atno the atomic number
     */
    public LeavingGroupAtom(int atno) {
        // A plain atom by atomic number, e.g. 17 for chlorine. Only its class marks it as leaving.
        super(atno);
    }

    /** Gets the alternative name of the leaving group, or null. */
    public String getAlternativeName() {
        return alternativeName;
    }

    /** Sets the alternative name of the leaving group (null: none). */
    public void setAlternativeName(String s) {
        alternativeName = s;
    }
}
