package beldetia.struc;

import beldetia.struc.prop.MMoleculeProp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named properties, kept in the order their keys were first set. The container is flat: keys are
 * plain names, and a value is never a container itself.
 */
public class MPropertyContainer {
    /** The molecule that owns this container (null for a free container). */
    Molecule owner;

    /**
     * Holds each key once, in first-set order. Every key of values appears here, which size and
     * getKey depend on.
     */
    private final List<String> keys = new ArrayList<String>();
    private final Map<String, MProp> values = new HashMap<String, MProp>();

    /**
     * Copies every property of this container, in order, into dst. A molecule property that holds
     * orig is copied as one that holds copy; every other value is shared.
     */
    void copyInto(MPropertyContainer dst, Molecule orig, Molecule copy) {
        for (String key : keys) {
            MProp p = values.get(key);
            // Identity test: only a property holding exactly orig is redirected, so the copy's
            // self-reference points at the copy. Other molecule properties keep their molecule.
            if (p instanceof MMoleculeProp && ((MMoleculeProp) p).getMolecule() == orig) {
                p = new MMoleculeProp(copy);
            }
            // Keys dst already has keep their place there; new ones are appended in this order.
            dst.set(key, p);
        }
    }

    /**
     * Creates an empty container.
     */
    public MPropertyContainer() {
    }

    /**
     * Tells whether the keys form a hierarchy.
     * @return false: the container is flat
     */
    public boolean isHierarchic() {
        return false;
    }

    /**
     * Makes the container flat; it already is, so this does nothing.
     */
    public void flatten() {
    }

    /**
     * Restores the hierarchy removed by {@link #flatten()}; there is none, so this does nothing.
     */
    public void hierarchize() {
    }

    /**
     * Returns the number of properties.
     * @return the number of keys
     */
    public int size() {
        return keys.size();
    }

    /**
     * Returns the key at the given position.
     * @param i the position, in the order the keys were first set
     * @return the key
     */
    public String getKey(int i) {
        return keys.get(i);
    }

    /**
     * Returns the property stored under a key.
     * @param key the key
     * @return the property, or null if none
     */
    public MProp get(String key) {
        return values.get(key);
    }

    /**
     * Tells whether a property value can be written.
     * @param p the property
     * @return true if it is not null
     */
    public boolean isValid(MProp p) {
        // set stores null too; such an entry counts in size but is not valid.
        return p != null;
    }

    /**
     * Sets a property. A new key goes to the end; an existing key keeps its position.
     * @param key the key
     * @param p the property
     */
    public void set(String key, MProp p) {
        // containsKey rather than get, so a key earlier set to null is not added twice.
        if (!values.containsKey(key)) {
            keys.add(key);
        }
        values.put(key, p);
    }

    /**
     * Tells whether a property holds the molecule that owns this container.
     * @param p the property
     * @return true if p is a molecule property of the owner molecule
     */
    public boolean isSelfReference(MProp p) {
        // A free container, whose owner is null, never refers to itself.
        return owner != null && p instanceof MMoleculeProp
                && ((MMoleculeProp) p).getMolecule() == owner;
    }
}
