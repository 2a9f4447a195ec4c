package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The superatom of a superatom S-group (atomic number 135): it stands in the
 * graph in place of the group's atoms while the group is contracted.
 */
public class SgroupAtom extends MolAtom {
    /**
     * Both names start null and labelCenter starts at 0, no centring.
     */
    private String leftName;
    private String rightName;
    private int labelCenter;

    /** Creates a superatom. */
    public SgroupAtom() {
        // Always atomic number 135; no constructor takes another.
        super(135);
    }

    /** Gets the name shown when the superatom is bound on its left, or null. */
    public String getLeftName() {
        return leftName;
    }

    /** Sets the name shown when the superatom is bound on its left (null: none). */
    public void setLeftName(String s) {
        leftName = s;
    }

    /** Gets the name shown when the superatom is bound on its right, or null. */
    public String getRightName() {
        return rightName;
    }

    /** Sets the name shown when the superatom is bound on its right (null: none). */
    public void setRightName(String s) {
        rightName = s;
    }

    /** Gets the label centre: 0 none, -1 automatic, else the index of the centred character. */
    public int getLabelCenter() {
        return labelCenter;
    }

    /** Sets the label centre: 0 none, -1 automatic, else the index of the centred character. */
    public void setLabelCenter(int c) {
        // Not range-checked.
        labelCenter = c;
    }
}
