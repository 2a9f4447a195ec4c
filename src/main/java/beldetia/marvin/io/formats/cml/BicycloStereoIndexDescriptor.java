package beldetia.marvin.io.formats.cml;

/**
 * The stereo of a bicyclic bridgehead atom by atom id strings, as the reader
 * holds it in {@link ParsedData} until the atoms are known.
 */
public class BicycloStereoIndexDescriptor {
    /** The id of the connection atom. */
    String connectionAtomId;
    /** The ids of the atoms of the low bridge. */
    String[] lowBridgeAtomIds;
    /** The ids of the atoms of the high bridge. */
    String[] highBridgeAtomIds;
    /** The stereo value: 4 higher, 5 lower, 6 either. */
    int stereoValue;

    /**
     * Creates a descriptor.
     * @param connectionAtomId the id of the connection atom
     * @param lowBridgeAtomIds the ids of the low bridge atoms
     * @param highBridgeAtomIds the ids of the high bridge atoms
     * @param stereoValue 4 higher, 5 lower, 6 either
     */
    BicycloStereoIndexDescriptor(String connectionAtomId, String[] lowBridgeAtomIds,
            String[] highBridgeAtomIds, int stereoValue) {
        this.connectionAtomId = connectionAtomId;
        this.lowBridgeAtomIds = lowBridgeAtomIds;
        this.highBridgeAtomIds = highBridgeAtomIds;
        this.stereoValue = stereoValue;
    }
}
