package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.util.Map;

/**
 * A point at the weighted centre of some atoms, e.g. the middle of a bond where an electron
 * flow arrow starts or ends.
 */
public class MAtomSetPoint extends MPoint {
    private final MolAtom[] atoms;
    private final double[] weights;

    /**
     * Creates a point at the weighted centre of atoms.
     * @param atoms the atoms
     * @param weights the weight of each atom, or null for equal weights
     */
    public MAtomSetPoint(MolAtom[] atoms, double[] weights) {
        // The coordinates given here are not what getLocation returns. The location is computed
        // from the atoms on every call, so the point follows them as they move.
        super(0, 0);
        // Both arrays are copied, so later changes by the caller do not move the point. weights
        // must be at least as long as atoms.
        this.atoms = atoms.clone();
        this.weights = weights == null ? null : weights.clone();
    }

    /**
     * Returns the atoms.
     * @return a new array of the atoms
     */
    public MolAtom[] getAtoms() {
        return atoms.clone();
    }

    /**
     * Returns the weights.
     * @return a new array of the weights, or null for equal weights
     */
    public double[] getWeights() {
        return weights == null ? null : weights.clone();
    }

    /**
     * Returns the weighted centre of the atoms.
     * @return the location
     */
    @Override
    public DPoint3 getLocation() {
        double x = 0, y = 0, z = 0, sum = 0;
        for (int i = 0; i < atoms.length; ++i) {
            double w = weights == null ? 1 : weights[i];
            x += w * atoms[i].getX();
            y += w * atoms[i].getY();
            z += w * atoms[i].getZ();
            sum += w;
        }
        // Weights summing to zero, such as 1 and -1, give the origin. Example: atoms at x 0 and 2
        // with weights 1 and 3 give x = 6 / 4 = 1.5.
        return sum == 0 ? location(0, 0, 0) : location(x / sum, y / sum, z / sum);
    }

    @Override
    protected MPoint mapFor(Map<Object, Object> map) {
        MolAtom[] a = atoms.clone();
        boolean changed = false;
        for (int i = 0; i < a.length; ++i) {
            MolAtom b = (MolAtom) map.get(a[i]);
            if (b != null) {
                a[i] = b;
                changed = true;
            }
        }
        // Atoms missing from the map keep the original. When none is mapped, the same point is
        // returned and shared.
        return changed ? new MAtomSetPoint(a, weights) : this;
    }
}
