package beldetia.struc;

import java.util.Map;

/**
 * The stereo of a bicyclic bridgehead atom: the connection atom, the atoms of
 * the low and high bridges, and the stereo value (4 higher, 5 lower, 6 either).
 */
public class BicycloStereoDescriptor {
    private final MolAtom connectionAtom;
    private final MolAtom[] lowBridgeAtoms;
    private final MolAtom[] highBridgeAtoms;
    private final int stereoValue;

    /**
     * Creates a descriptor.
     * @param connection the connection atom
     * @param lowBridge the atoms of the low bridge
     * @param highBridge the atoms of the high bridge
     * @param stereoValue 4 higher, 5 lower, 6 either
     */
    public BicycloStereoDescriptor(MolAtom connection, MolAtom[] lowBridge, MolAtom[] highBridge,
            int stereoValue) {
        this.connectionAtom = connection;
        this.lowBridgeAtoms = lowBridge;
        this.highBridgeAtoms = highBridge;
        this.stereoValue = stereoValue;
    }

    /** The same descriptor with the atoms replaced by their values in the map (atoms not in it stay). */
    BicycloStereoDescriptor mapped(Map<MolAtom, MolAtom> map) {
        return new BicycloStereoDescriptor(mapped(map, connectionAtom), mapped(map, lowBridgeAtoms),
                mapped(map, highBridgeAtoms), stereoValue);
    }

    private static MolAtom mapped(Map<MolAtom, MolAtom> map, MolAtom a) {
        MolAtom m = map.get(a);
        return m != null ? m : a;
    }

    private static MolAtom[] mapped(Map<MolAtom, MolAtom> map, MolAtom[] atoms) {
        if (atoms == null) {
            return null;
        }
        MolAtom[] r = new MolAtom[atoms.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = mapped(map, atoms[i]);
        }
        return r;
    }

    /** Gets the connection atom. */
    public MolAtom getConnectionAtom() { return connectionAtom; }

    /** Gets the atoms of the low bridge. */
    public MolAtom[] getLowBridgeAtoms() { return lowBridgeAtoms; }

    /** Gets the atoms of the high bridge. */
    public MolAtom[] getHighBridgeAtoms() { return highBridgeAtoms; }

    /** Gets the stereo value: 4 higher, 5 lower, 6 either. */
    public int getStereoValue() { return stereoValue; }
}
