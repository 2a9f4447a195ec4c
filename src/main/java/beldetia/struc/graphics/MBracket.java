package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A bracket of an S-group, drawn between two points.
 */
public class MBracket extends MObject {
    /**
     * Creates a bracket between two points.
     * @param p1 the first end
     * @param p2 the second end
     */
    public MBracket(MPoint p1, MPoint p2) {
        super(p1, p2);
    }
}
