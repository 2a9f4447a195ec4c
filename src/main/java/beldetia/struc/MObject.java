package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A graphical object of a document: a chemical structure, a line, a bracket and so on.
 * It can be selected, it names its attributes, and it has points.
 */
public abstract class MObject implements Cloneable {
    private List<MPoint> points;
    private boolean selected;

    /**
     * Creates an object with the given points.
     * @param points the points, in order
     */
    protected MObject(MPoint... points) {
        // Copies the varargs into a growable list owned by this object, so mapPoints can replace
        // entries without writing into the caller's array.
        this.points = new ArrayList<MPoint>(Arrays.asList(points));
    }

    /**
     * Tells whether the object is selected.
     * @return true if selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Selects or unselects the object.
     * @param selected true to select
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Adds the names of the attributes written as XML attributes: here <code>isSelected</code>.
     * @param keys the list to add to
     */
    public void addAttributeKeys(List<String> keys) {
        keys.add("isSelected");
    }

    /**
     * Adds the names of the attributes written in elements of their own: none here.
     * @param keys the list to add to
     */
    public void addCdataAttributeKeys(List<String> keys) {
    }

    /**
     * Returns the value of an attribute.
     * @param key the attribute name
     * @return the value, or null if it is not set or not known
     */
    public String getAttribute(String key) {
        if (key.equals("isSelected")) {
            // An unselected object reports null rather than "false", so the attribute counts as
            // unset.
            return selected ? "true" : null;
        }
        return null;
    }

    /**
     * Returns the number of points.
     * @return the point count
     */
    public int getPointCount() {
        return points.size();
    }

    /**
     * Returns a point.
     * @param i the index
     * @return the i-th point
     */
    public MPoint getPoint(int i) {
        return points.get(i);
    }

    /**
     * Tells whether a point of this object changes under a mapping of atoms and objects.
     */
    boolean refersToAny(Map<Object, Object> map) {
        for (int i = 0; i < getPointCount(); ++i) {
            MPoint p = getPoint(i);
            // Relies on mapFor returning the same instance when nothing maps; an equal but new
            // point still counts as a change.
            if (p.mapFor(map) != p) {
                return true;
            }
        }
        return false;
    }

    /**
     * A copy with the same selection and the same points, in a list of its own.
     */
    MObject copyObject() {
        try {
            MObject o = (MObject) super.clone();
            // super.clone is shallow. Without a list of its own, mapPoints on the copy would also
            // replace the original's points. The point instances stay shared.
            o.points = new ArrayList<MPoint>(points);
            return o;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Replaces every point by its image under a mapping of atoms and objects.
     */
    void mapPoints(Map<Object, Object> map) {
        for (int i = 0; i < points.size(); ++i) {
            // Points that map to themselves keep their instance.
            points.set(i, points.get(i).mapFor(map));
        }
    }
}
