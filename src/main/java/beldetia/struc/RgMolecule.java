package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * An R-group molecule: a root structure and R-group definitions, each with its member molecules,
 * R-logic flags and occurrence range. Molecule-level operations apply to the root and every member.
 */
public class RgMolecule extends Molecule {
    /**
     * Starts as an empty molecule, so parts() and clone have a root before setRoot is called.
     */
    private Molecule root = new Molecule();
    private final List<Rgroup> rgroups = new ArrayList<Rgroup>();

    /** One R-group definition. */
    private static class Rgroup {
        final int id;
        int rlogic;
        /**
         * "" means no range.
         */
        String range = "";
        /**
         * Members keep insertion order, which is also their order in parts().
         */
        final List<Molecule> members = new ArrayList<Molecule>();

        Rgroup(int id) {
            this.id = id;
        }
    }

    /**
     * Creates an R-group molecule with an empty root.
     */
    public RgMolecule() {
    }

    /**
     * Sets the root molecule.
     * @param root the root (a molecule or a reaction)
     */
    public void setRoot(Molecule root) {
        this.root = root;
    }

    /**
     * Returns the root molecule.
     * @return the root
     */
    public Molecule getRoot() {
        return root;
    }

    /**
     * Adds a member to the definition of an R-group; a new id gets a new definition at the end.
     * @param id the R-group id
     * @param member the member molecule
     * @return the index of the definition
     */
    public int addRgroup(int id, Molecule member) {
        // Ids stay unique: a known id gets the member added to its existing definition. Nothing
        // here removes a definition, so returned indices stay valid.
        int i = indexOfRgroup(id);
        if (i < 0) {
            rgroups.add(new Rgroup(id));
            i = rgroups.size() - 1;
        }
        rgroups.get(i).members.add(member);
        return i;
    }

    /**
     * Sets the R-logic flags of a definition: bit 0x8000 marks an "if ... then" condition whose
     * R-group id is in bits 16-30, bit 0x80000000 asks for the rest to be hydrogen.
     * @param i the index of the definition
     * @param flags the flags
     */
    public void setRlogic(int i, int flags) {
        // Takes the definition index, not the id. An "if" condition on R-group 3 is 0x8000 | (3 <<
        // 16) = 0x38000.
        rgroups.get(i).rlogic = flags;
    }

    /**
     * Sets the occurrence range of a definition, e.g. "1-3" or "&gt;2".
     * @param i the index of the definition
     * @param range the range, "" for none
     */
    public void setRlogicRange(int i, String range) {
        rgroups.get(i).range = range;
    }

    /**
     * Returns the number of R-group definitions.
     * @return the count
     */
    public int getRgroupCount() {
        return rgroups.size();
    }

    /**
     * Returns the id of a definition.
     * @param i the index of the definition
     * @return the R-group id
     */
    public int getRgroupId(int i) {
        return rgroups.get(i).id;
    }

    /**
     * Returns the R-logic flags of a definition (see {@link #setRlogic(int, int)}).
     * @param i the index of the definition
     * @return the flags, 0 unless set
     */
    public int getRlogic(int i) {
        return rgroups.get(i).rlogic;
    }

    /**
     * Returns the occurrence range of a definition.
     * @param i the index of the definition
     * @return the range, "" unless set
     */
    public String getRlogicRange(int i) {
        return rgroups.get(i).range;
    }

    /**
     * Returns the number of members of a definition.
     * @param i the index of the definition
     * @return the count
     */
    public int getRgroupMemberCount(int i) {
        return rgroups.get(i).members.size();
    }

    /**
     * Returns a member of a definition.
     * @param i the index of the definition
     * @param j the index of the member
     * @return the member molecule
     */
    public Molecule getRgroupMember(int i, int j) {
        return rgroups.get(i).members.get(j);
    }

    /**
     * Returns a deep copy: root, definitions with their members, flags and properties.
     * @return the copy, in no document
     */
    @Override
    public Object clone() {
        RgMolecule copy = new RgMolecule();
        copyFieldsTo(copy);
        // The root and members are cloned by their own clone, so a reaction root stays a reaction.
        copy.root = (Molecule) root.clone();
        for (Rgroup rg : rgroups) {
            Rgroup c = new Rgroup(rg.id);
            c.rlogic = rg.rlogic;
            c.range = rg.range;
            // Each member gets its own copy; the range strings are shared, being immutable.
            for (Molecule m : rg.members) {
                c.members.add((Molecule) m.clone());
            }
            copy.rgroups.add(c);
        }
        return copy;
    }

    /** The root, then the members of each definition in order. */
    @Override
    List<Molecule> parts() {
        // A new list on each call; the root comes first, as molecule-level operations go through
        // it.
        List<Molecule> l = new ArrayList<Molecule>();
        l.add(root);
        for (Rgroup rg : rgroups) {
            l.addAll(rg.members);
        }
        return l;
    }

    /**
     * Linear search; the first match is the only one, since addRgroup keeps ids unique.
     */
    private int indexOfRgroup(int id) {
        for (int i = 0; i < rgroups.size(); i++) {
            if (rgroups.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }
}
