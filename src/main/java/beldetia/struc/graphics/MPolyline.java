package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A line through a sequence of points: a line, an arrow, an electron flow arrow, a rectangle
 * given by its corners.
 */
public class MPolyline extends MObject {
    /**
     * Creates a polyline through the given points.
     * @param points the points, in order
     */
    public MPolyline(MPoint... points) {
        // The order of the points is the order of the line, and MMidPoint builds its segments on
        // it.
        super(points);
    }

    /**
     * Returns the points.
     * @return a new array of the points, in order
     */
    public MPoint[] getPoints() {
        // A new array each call, so changing its slots leaves the line's points alone.
        MPoint[] a = new MPoint[getPointCount()];
        for (int i = 0; i < a.length; ++i) {
            a[i] = getPoint(i);
        }
        return a;
    }
}
