package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.util.Map;

/**
 * A point on an atom, where an electron flow arrow starts or ends.
 */
public class MEFlowBasePoint extends MPoint {
    private final MolAtom atom;

    /**
     * Creates a point on an atom.
     * @param atom the atom
     */
    public MEFlowBasePoint(MolAtom atom) {
        // The base coordinates stay 0,0. getLocation reads the atom's current position instead, so
        // the point moves with its atom.
        super(0, 0);
        this.atom = atom;
    }

    /**
     * Returns the atom.
     * @return the atom
     */
    public MolAtom getAtom() {
        return atom;
    }

    /**
     * Returns the location of the atom.
     * @return the atom's coordinates
     */
    @Override
    public DPoint3 getLocation() {
        return location(atom.getX(), atom.getY(), atom.getZ());
    }

    /**
     * Rebinds to the atom's copy in the map. With no entry it returns this, still on the original
     * atom.
     */
    @Override
    protected MPoint mapFor(Map<Object, Object> map) {
        MolAtom a = (MolAtom) map.get(atom);
        return a != null ? new MEFlowBasePoint(a) : this;
    }
}
