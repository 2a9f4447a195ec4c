package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A bond between two atoms. Its flags hold the type (bits 0-3), the stereo
 * flags, topology, reacting centre and set sequence (bits 24-29).
 */
public class MolBond implements Cloneable {
    /** The two ends. */
    MolAtom atom1, atom2;
    /**
     * Every bit is kept as set; setFlags takes any int without checking the fields.
     */
    private int flags;
    private boolean bold;
    private boolean hashed;
    private Map<String, Object> properties = new LinkedHashMap<String, Object>();

    /** Type bits of the flags. */
    static final int TYPE_MASK = 0xf;
    /** Set sequence bits of the flags. */
    static final int SET_MASK = 0x3f000000;
    /**
     * Bits 24-29 hold set numbers 0-63; flags 0x05000001 give set 5 and type 1.
     */
    private static final int SET_SHIFT = 24;

    /**
     * Creates a bond of the given type between two atoms.
     * @param a1 the first atom
     * @param a2 the second atom
     * @param type 1 single, 2 double, 3 triple, 4 aromatic, or a query type
     */
    public MolBond(MolAtom a1, MolAtom a2, int type) {
        atom1 = a1;
        atom2 = a2;
        // Only the type bits survive, so type 0x12 becomes 2, and the stereo, topology and set
        // bits start clear.
        flags = type & TYPE_MASK;
    }

    /** Copy of this bond (same class, same values) between the given atoms. */
    MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b;
        try {
            // The shallow clone copies flags, bold, hashed and any subclass fields, but it would
            // also share the properties map.
            b = (MolBond) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
        b.atom1 = a1;
        b.atom2 = a2;
        // A new map, so puts on one bond don't show in the other; the values themselves are
        // shared.
        b.properties = new LinkedHashMap<String, Object>(properties);
        return b;
    }

    /** Gets the first atom. */
    public MolAtom getAtom1() { return atom1; }

    /** Gets the second atom. */
    public MolAtom getAtom2() { return atom2; }

    /** The atom at the other end of the bond from a. */
    MolAtom getOtherAtom(MolAtom a) {
        // An atom that is neither end gets atom1.
        return a == atom1 ? atom2 : atom1;
    }

    /** Gets the bond type (bits 0-3 of the flags). */
    public int getType() { return flags & TYPE_MASK; }

    /** Gets the flags: type, stereo, topology, reacting centre and set sequence bits. */
    public int getFlags() { return flags; }

    /**
     * Sets the flags: type in bits 0-3, stereo 1 in 0x30 (16 wedge, 32 hatch,
     * 48 either), stereo 2 in 0x3c0, topology in 0xc00, reacting centre in
     * 0xf000, set sequence in bits 24-29.
     */
    public void setFlags(int f) { flags = f; }

    /** Gets the set sequence number (bits 24-29 of the flags). */
    public int getSetSeq() { return (flags & SET_MASK) >>> SET_SHIFT; }

    /** Whether the bond is drawn bold. */
    public boolean isBold() { return bold; }

    /** Sets whether the bond is drawn bold. */
    public void setBold(boolean b) { bold = b; }

    /** Whether the bond is drawn hashed. */
    public boolean isHashed() { return hashed; }

    /** Sets whether the bond is drawn hashed. */
    public void setHashed(boolean b) { hashed = b; }

    /** Gets the query string; null for a plain bond. */
    public String getQuerystr() { return null; }

    /** Gets the number of bond properties. */
    public int propertyCount() { return properties.size(); }

    /** Gets the bond property keys in insertion order. */
    public Set<String> propertyKeySet() { return properties.keySet(); }

    /** Gets a bond property, or null. */
    public Object getProperty(String key) { return properties.get(key); }

    /** Sets a bond property (the value may be null). */
    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }
}
