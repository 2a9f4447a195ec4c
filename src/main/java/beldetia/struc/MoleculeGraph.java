package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A graph of atoms and bonds, with a dimension and a parity for each atom.
 */
public class MoleculeGraph {
    /** The atoms and bonds of the graph. A graph union is a plain MoleculeGraph with these filled. */
    final List<MolAtom> atoms = new ArrayList<MolAtom>();
    final List<MolBond> bonds = new ArrayList<MolBond>();
    /**
     * 0 until set.
     */
    int dim;

    /** Sets the dimension (0, 2 or 3). */
    public void setDim(int dim) {
        this.dim = dim;
    }

    /** Gets the number of atoms. */
    public int getAtomCount() {
        return atoms.size();
    }

    /**
     * Gets an atom.
     * @throws IndexOutOfBoundsException past the last atom
     */
    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /**
     * Puts an atom in place of atom i; the new atom takes over the old
     * atom's bonds.
     */
    public void setAtom(int i, MolAtom a) {
        MolAtom old = atoms.get(i);
        // Without this return, a.bonds.clear() would empty the very list copied next, leaving the
        // atom with no bonds.
        if (old == a) {
            return;
        }
        // Both ends are checked, so a bond from the old atom to itself moves fully to the new one.
        for (MolBond b : old.bonds) {
            if (b.atom1 == old) {
                b.atom1 = a;
            }
            if (b.atom2 == old) {
                b.atom2 = a;
            }
        }
        // The new atom's earlier bonds are dropped from its list, and the old atom is left without
        // bonds.
        a.bonds.clear();
        a.bonds.addAll(old.bonds);
        old.bonds.clear();
        // An old atom whose parent is another graph keeps that parent.
        if (old.parent == this) {
            old.parent = null;
        }
        a.parent = this;
        // Index i and the bond order stay as they were.
        atoms.set(i, a);
    }

    /** Gets the index of an atom, or -1 when it is not in the graph. */
    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    /** Whether the atom is in the graph. */
    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }

    /** Gets the number of bonds. */
    public int getBondCount() {
        return bonds.size();
    }

    /** Gets a bond. */
    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /** Gets the dimension (0, 2 or 3). */
    public int getDim() {
        return dim;
    }

    /**
     * Gets the parity of atom i.
     * @return 0 none, 1 odd, 2 even, 3 either
     */
    public int getParity(int i) {
        // Parity lives on the atom, so it moves with the atom, not with the index.
        return atoms.get(i).parity;
    }

    /**
     * Sets the parity of atom i.
     * @param p 0 none, 1 odd, 2 even, 3 either
     */
    public void setParity(int i, int p) {
        atoms.get(i).parity = p;
    }

    /**
     * Gets the graph of all the atoms and bonds: this graph itself, or for a
     * molecule of several parts one graph of all the parts.
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /** Whether some atom of the graph union has an atom set sequence number. */
    public boolean hasAtomSet() {
        // The graph union makes a reaction or R-group molecule look at its parts' atoms.
        for (MolAtom a : getGraphUnion().atoms) {
            if (a.getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether some bond of the graph union has a bond set sequence number. */
    public boolean hasBondSet() {
        for (MolBond b : getGraphUnion().bonds) {
            if (b.getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether some atom of the graph union has an extra label set sequence number. */
    public boolean hasExtraLabelSet() {
        for (MolAtom a : getGraphUnion().atoms) {
            if (a.getExtraLabelSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }
}
