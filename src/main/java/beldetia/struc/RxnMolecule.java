package beldetia.struc;

import beldetia.struc.graphics.MPolyline;
import beldetia.struc.prop.MStringProp;
import java.util.ArrayList;
import java.util.List;

/**
 * A reaction: reactant, product and agent molecules and an arrow. Molecule-level operations on a
 * reaction apply to each of its components.
 */
public class RxnMolecule extends Molecule {
    /**
     * Indices into components, also used as the type argument; any other type throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int REACTANTS = 0;
    private static final int PRODUCTS = 1;
    private static final int AGENTS = 2;

    /** Spacing used when the arrow is placed without components on one side (a usual bond length). */
    private static final double SPACING = 1.54;

    /**
     * Java forbids arrays of a generic type, hence the raw array and the unchecked warning.
     */
    @SuppressWarnings("unchecked")
    private final List<Molecule>[] components = new List[] {
        new ArrayList<Molecule>(), new ArrayList<Molecule>(), new ArrayList<Molecule>()
    };
    private String arrowTypeName = "DEFAULT";
    private MPolyline arrow;

    /**
     * Creates an empty reaction.
     */
    public RxnMolecule() {
    }

    /**
     * Adds a component.
     * @param mol the molecule
     * @param type 0 reactant, 1 product, 2 agent
     */
    public void addComponent(Molecule mol, int type) {
        components[type].add(mol);
    }

    /**
     * Tells whether this is a single reaction step.
     * @return true if no component is itself a reaction
     */
    public boolean isSingleStepReaction() {
        // Only direct components are checked, agents included.
        for (Molecule m : parts()) {
            if (m instanceof RxnMolecule) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the number of components of a type.
     * @param type 0 reactant, 1 product, 2 agent
     * @return the count
     */
    public int getComponentCount(int type) {
        return components[type].size();
    }

    /**
     * Returns a component.
     * @param type 0 reactant, 1 product, 2 agent
     * @param i the index within the type
     * @return the molecule
     */
    public Molecule getComponent(int type, int i) {
        return components[type].get(i);
    }

    /**
     * Sets the arrow type name.
     * @param name e.g. "DEFAULT", "EQUILIBRIUM"
     */
    public void setReactionArrowTypeName(String name) {
        arrowTypeName = name;
    }

    /**
     * Returns the arrow type name, "DEFAULT" unless set.
     * @return the arrow type name
     */
    public String getReactionArrowTypeName() {
        return arrowTypeName;
    }

    /**
     * Sets the arrow; null lets the arrow be placed from the components' coordinates.
     * @param arrow a polyline of two points, tail then head
     */
    public void setArrow(MPolyline arrow) {
        this.arrow = arrow;
    }

    /**
     * Returns the arrow: the one set, or else one from the right of the reactants to the left of the
     * products, at the middle height of both.
     * @return a polyline of two points, tail then head
     */
    public MPolyline getItsArrow() {
        if (arrow != null) {
            return arrow;
        }
        // Computed anew on every call while no arrow is set; nothing is stored.
        double[] r = bounds(components[REACTANTS]);
        double[] p = bounds(components[PRODUCTS]);
        double left;
        double right;
        if (r != null) {
            // Reactants up to x=2 and products from x=6 give left 2, right 6, margin 1, and an
            // arrow from 3 to 5.
            left = r[3];
            right = p != null ? p[0] : left + 3 * SPACING;
        } else if (p != null) {
            right = p[0];
            // Without reactants, the arrow ends at the products' left edge and is 4.62 wide before
            // trimming.
            left = right - 3 * SPACING;
        } else {
            left = 0;
            right = 3 * SPACING;
        }
        // Overlapping sides would give a backward or zero-length arrow, so it is widened to 3 *
        // SPACING past left.
        if (right <= left) {
            right = left + 3 * SPACING;
        }
        // A quarter is trimmed from each end, so the arrow spans the middle half of the gap.
        double margin = (right - left) / 4;
        // Agents are left out of the height.
        List<Molecule> sides = new ArrayList<Molecule>(components[REACTANTS]);
        sides.addAll(components[PRODUCTS]);
        double[] b = bounds(sides);
        // Middle of the combined bounds: reactants from y=0 to 2 and products from y=1 to 5 give
        // y=2.5.
        double y = b != null ? (b[1] + b[4]) / 2 : 0;
        double z = b != null ? (b[2] + b[5]) / 2 : 0;
        return new MPolyline(new MPoint(left + margin, y, z), new MPoint(right - margin, y, z));
    }

    /**
     * Returns the arrow as properties: "arrowType", "x1", "y1", "x2", "y2", all strings.
     * @return a new container
     */
    public MPropertyContainer getArrowAsProperty() {
        MPoint[] points = getItsArrow().getPoints();
        DPoint3 p1 = points[0].getLocation();
        // The last point is taken as the head, whatever the number of points.
        DPoint3 p2 = points[points.length - 1].getLocation();
        MPropertyContainer props = new MPropertyContainer();
        props.set("arrowType", new MStringProp(arrowTypeName));
        // Only x and y are written, so z is dropped; String.valueOf gives forms such as "3.0".
        props.set("x1", new MStringProp(String.valueOf(p1.x)));
        props.set("y1", new MStringProp(String.valueOf(p1.y)));
        props.set("x2", new MStringProp(String.valueOf(p2.x)));
        props.set("y2", new MStringProp(String.valueOf(p2.y)));
        return props;
    }

    /**
     * Returns a deep copy: the components, the arrow getItsArrow() gives, the flags and the properties.
     * @return the copy, in no document
     */
    @Override
    public Object clone() {
        RxnMolecule copy = new RxnMolecule();
        copyFieldsTo(copy);
        for (int type = 0; type < components.length; type++) {
            for (Molecule m : components[type]) {
                copy.components[type].add((Molecule) m.clone());
            }
        }
        copy.arrowTypeName = arrowTypeName;
        // The copy stores the arrow that getItsArrow gives now, so even a computed arrow becomes
        // fixed and no longer follows the components.
        copy.arrow = (MPolyline) ((MObject) getItsArrow()).copyObject();
        return copy;
    }

    /** The components: reactants, agents, then products, the order in which they are written. */
    @Override
    List<Molecule> parts() {
        // Written order, not type order: products are type 1 but come last.
        List<Molecule> l = new ArrayList<Molecule>(components[REACTANTS]);
        l.addAll(components[AGENTS]);
        l.addAll(components[PRODUCTS]);
        return l;
    }

    /** Bounds {minX, minY, minZ, maxX, maxY, maxZ} of the molecules' atoms, or null without atoms. */
    private static double[] bounds(List<Molecule> mols) {
        double[] b = null;
        // The union takes in the atoms of nested reactions too.
        for (MolAtom a : unionOf(mols).atoms) {
            double[] q = {a.getX(), a.getY(), a.getZ()};
            if (b == null) {
                // The first atom sets both min and max, so no starting value is needed.
                b = new double[] {q[0], q[1], q[2], q[0], q[1], q[2]};
            }
            for (int k = 0; k < 3; k++) {
                b[k] = Math.min(b[k], q[k]);
                b[k + 3] = Math.max(b[k + 3], q[k]);
            }
        }
        return b;
    }
}
