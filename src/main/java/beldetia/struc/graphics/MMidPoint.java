package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.util.Map;

/**
 * A point in the middle of a segment of a polyline. A plain midpoint is written at its
 * location; a {@link Sticky} one is written as a link to the line.
 */
public class MMidPoint extends MPoint {
    private final MPolyline line;
    private final int pos;

    /**
     * Creates the midpoint of a segment.
     * @param line the polyline
     * @param pos the segment: from point pos to the next one (the last wraps round to the first)
     */
    public MMidPoint(MPolyline line, int pos) {
        // The base coordinates stay 0,0. getLocation works out the middle from the line's current
        // points.
        super(0, 0);
        this.line = line;
        this.pos = pos;
    }

    /**
     * Returns the segment index.
     * @return the position in the polyline
     */
    public int getPositionInPolyline() {
        return pos;
    }

    /**
     * Returns the polyline.
     * @return the line
     */
    public MPolyline getParentLine() {
        return line;
    }

    /**
     * Returns the middle of the segment.
     * @return the location
     */
    @Override
    public DPoint3 getLocation() {
        DPoint3 p = line.getPoint(pos).getLocation();
        // The modulo closes the line: with 4 points, pos 3 joins point 3 to point 0. pos must lie
        // in 0 to count-1.
        DPoint3 q = line.getPoint((pos + 1) % line.getPointCount()).getLocation();
        // E.g. ends (0,0,0) and (2,4,0) give (1,2,0).
        return location((p.x + q.x) / 2, (p.y + q.y) / 2, (p.z + q.z) / 2);
    }

    /**
     * Rebinds to the line's copy, keeping pos and whether the point is Sticky. With no copy in the
     * map it returns this.
     */
    @Override
    protected MPoint mapFor(Map<Object, Object> map) {
        MPolyline l = (MPolyline) map.get(line);
        if (l == null) {
            return this;
        }
        return this instanceof Sticky ? new Sticky(l, pos) : new MMidPoint(l, pos);
    }

    /**
     * A midpoint that stays linked to its line when written.
     */
    public static class Sticky extends MMidPoint {
        /**
         * Creates the linked midpoint of a segment.
         * @param line the polyline
         * @param pos the segment index
         */
        public Sticky(MPolyline line, int pos) {
            super(line, pos);
        }
    }
}
