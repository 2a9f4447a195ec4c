package beldetia.struc;

import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of atoms of a molecule (S-group), with a type, subtype, subscript,
 * charge location, brackets, and parent and child S-groups. An S-group
 * registers itself in its parent molecule when made.
 * <p>
 * Its crossing bonds are the bonds with one end in the group, kept in the order
 * they were found (or sorted by {@link Molecule#sortSgroupXBonds()}).
 * <p>
 * A contracted superatom S-group is put into the molecule graph by
 * {@link Molecule#setGUIContracted(boolean)}: its superatom takes the place of
 * its atoms, and its crossing bonds are re-attached to the superatom; expanding
 * undoes this exactly.
 */
public class Sgroup {
    /** Charge location: the charges are on the atoms. */
    public static final int CHARGE_ON_ATOMS = 1;
    /** Charge location: the charge is on the bracket. */
    public static final int CHARGE_ON_BRACKET = 0;

    private final SgroupType type;
    private final Molecule parentMol;
    private int subType;
    private String subscript = "";
    private int chargeLocation = CHARGE_ON_ATOMS;
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private Sgroup parentSgroup;
    private final List<Sgroup> children = new ArrayList<Sgroup>();
    private final ArrayList<MBracket> brackets = new ArrayList<MBracket>();
    /** Crossing bonds, in the order found. */
    private final List<MolBond> xbonds = new ArrayList<MolBond>();

    // Contraction state, set while the superatom stands in the graph in place of the atoms.
    /** The atoms taken out of the graph, in ascending order of their former index. */
    private List<MolAtom> savedAtoms;
    /** The former graph index of each saved atom. */
    private int[] savedAtomIdx;
    /** The bonds between the atoms taken out of the graph, in ascending order of their former index. */
    private List<MolBond> savedBonds;
    /** The former graph index of each saved bond. */
    private int[] savedBondIdx;
    /** The atom of the group each re-attached crossing bond belonged to. */
    private Map<MolBond, MolAtom> xInner;
    /** The position of each re-attached crossing bond in the bond list of its atom of the group. */
    private Map<MolBond, Integer> xPos;

    /**
     * Creates an S-group of a type and registers it in the molecule.
     * @param mol the parent molecule (may be null)
     * @param type the type
     */
    protected Sgroup(Molecule mol, SgroupType type) {
        this.parentMol = mol;
        this.type = type;
        if (mol != null) {
            // Registration happens here, so every subclass lands in mol.sgroups in creation order.
            // Contraction, expansion and cloning all walk that order.
            mol.sgroups.add(this);
        }
    }

    /** Gets the type code (see {@link SgroupType}). */
    public int getType() {
        return type.code;
    }

    /** Gets the subtype: for a copolymer 1 alternating, 2 random, 3 block; 0 none. */
    public int getSubType() {
        return subType;
    }

    /** Sets the subtype: for a copolymer 1 alternating, 2 random, 3 block; 0 none. */
    public void setSubType(int t) {
        subType = t;
    }

    /** Gets the molecule the S-group belongs to. */
    public Molecule getParentMolecule() {
        return parentMol;
    }

    /** Gets the S-group this one is nested in, or null. */
    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    /**
     * Nests this S-group in another one (null: top level).
     * @param parent the new parent S-group
     */
    public void setParentSgroup(Sgroup parent) {
        // Unlinks from the old parent first, so setting the same parent again does not put this
        // group twice among its children.
        if (parentSgroup != null) {
            parentSgroup.children.remove(this);
        }
        parentSgroup = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /** Gets the number of S-groups nested directly in this one. */
    public int getChildSgroupCount() {
        return children.size();
    }

    /** Gets the i-th S-group nested directly in this one. */
    public Sgroup getChildSgroup(int i) {
        return children.get(i);
    }

    /**
     * Gets the graph of the S-group: its atoms and the bonds between them, with the
     * dimension of the molecule. The atoms keep their parent.
     */
    public MoleculeGraph getSgroupGraph() {
        MoleculeGraph g = new MoleculeGraph();
        g.atoms.addAll(atoms);
        // While this group is contracted, its inner bonds are out of the molecule's bond list and
        // are held in savedBonds.
        if (savedBonds != null) {
            g.bonds.addAll(savedBonds);
        } else if (parentMol != null) {
            List<MolBond> all = parentMol.bonds;
            // When an ancestor is contracted, the bonds are in that ancestor's saved list instead.
            // The loop keeps the outermost one it finds.
            for (Sgroup p = parentSgroup; p != null; p = p.parentSgroup) {
                if (p.savedBonds != null) {
                    all = p.savedBonds;
                }
            }
            for (MolBond b : all) {
                // Only bonds with both ends among the atoms are kept, so crossing bonds are left
                // out.
                if (atoms.contains(b.atom1) && atoms.contains(b.atom2)) {
                    g.bonds.add(b);
                }
            }
        }
        if (parentMol != null) {
            g.setDim(parentMol.getDim());
        }
        return g;
    }

    /** Gets the number of atoms in the S-group. */
    public int getAtomCount() {
        return atoms.size();
    }

    /** Gets the i-th atom of the S-group. */
    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /** Gets the brackets of the S-group (the list itself). */
    public ArrayList<MBracket> getBrackets() {
        return brackets;
    }

    /** Gets the number of brackets. */
    public int getBracketCount() {
        return brackets.size();
    }

    /** Adds a bracket. */
    public void addBracket(MBracket b) {
        brackets.add(b);
    }

    /** Gets the subscript: the label of a superatom, the multiplier of a multiple group ("" by default). */
    public String getSubscript() {
        return subscript;
    }

    /** Sets the subscript (null is taken as ""). */
    public void setSubscript(String s) {
        subscript = s != null ? s : "";
    }

    /** Gets the charge location: {@link #CHARGE_ON_ATOMS} (default) or {@link #CHARGE_ON_BRACKET}. */
    public int getChargeLocation() {
        return chargeLocation;
    }

    /** Sets the charge location: {@link #CHARGE_ON_ATOMS} or {@link #CHARGE_ON_BRACKET}. */
    public void setChargeLocation(int loc) {
        chargeLocation = loc;
    }

    // ------------------------------------------------------------ crossing bonds

    /**
     * Gets the crossing bonds: the bonds with one end in the S-group, in the order
     * they were found (or sorted). For a superatom standing in the graph, they are
     * the bonds of the superatom.
     */
    protected MolBond[] getCrossingBonds() {
        // Recomputed on every call, so the result follows the current graph.
        refreshXBonds();
        return xbonds.toArray(new MolBond[xbonds.size()]);
    }

    /**
     * Gets the atom of the S-group at a crossing bond (also while the bond is
     * re-attached to its superatom or to that of a nested group), or null.
     */
    protected MolAtom getCrossingBondAtom(MolBond b) {
        if (xInner != null && xInner.containsKey(b)) {
            return xInner.get(b);
        }
        for (Sgroup c : children) {
            MolAtom a = c.getCrossingBondAtom(b);
            if (a != null) {
                return a;
            }
        }
        if (holds(b.atom1)) {
            return b.atom1;
        }
        return holds(b.atom2) ? b.atom2 : null;
    }

    /** Keeps the crossing bonds found before (in their order) and appends the new ones. */
    private void refreshXBonds() {
        List<MolBond> cur = new ArrayList<MolBond>();
        // A superatom standing in the graph carries every crossing bond itself, since contract
        // re-attached them to it.
        MolAtom sa = superAtomInGraph(this);
        if (sa != null) {
            cur.addAll(sa.bonds);
        } else {
            for (MolAtom a : atoms) {
                for (MolBond b : a.bonds) {
                    MolAtom o = b.atom1 == a ? b.atom2 : b.atom1;
                    if (!holds(o) && !cur.contains(b)) {
                        cur.add(b);
                    }
                }
            }
            // A nested group standing in the graph as a superatom has taken its crossing bonds off
            // its atoms, so they are gathered from the child. Bonds with both ends held lie inside
            // this group and are skipped.
            for (Sgroup c : children) {
                for (MolBond b : c.getCrossingBonds()) {
                    if (!(holds(b.atom1) && holds(b.atom2)) && !cur.contains(b)) {
                        cur.add(b);
                    }
                }
            }
        }
        // Dropping bonds that no longer cross and appending new ones keeps the existing order,
        // including a sort made by sortXBonds.
        xbonds.retainAll(cur);
        for (MolBond b : cur) {
            if (!xbonds.contains(b)) {
                xbonds.add(b);
            }
        }
    }

    /** Whether the atom is in the group or is the superatom of a nested group standing in the graph. */
    private boolean holds(MolAtom a) {
        // Counts the atoms of nested groups and the superatom of a nested group in the graph, so
        // bonds into either are not taken as crossing.
        if (atoms.contains(a)) {
            return true;
        }
        for (Sgroup c : children) {
            if (superAtomInGraph(c) == a || c.holds(a)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------ Molecule hooks

    /** Gets the S-group with the fewest atoms that holds the atom or has it as superatom, or null. */
    static Sgroup findSmallest(Molecule m, MolAtom a) {
        Sgroup best = null;
        for (Sgroup sg : m.sgroups) {
            // The comparison is strict, so on a tie the group found first in the molecule's list
            // wins.
            if ((sg.atoms.contains(a) || superAtomOf(sg) == a)
                    && (best == null || sg.atoms.size() < best.atoms.size())) {
                best = sg;
            }
        }
        return best;
    }

    /** Adds the atom to (true) or removes it from (false) this S-group. */
    void setAtomMembership(MolAtom a, boolean add) {
        if (add) {
            if (!atoms.contains(a)) {
                atoms.add(a);
            }
        } else {
            atoms.remove(a);
        }
    }

    /** Sets every superatom S-group expanded and undoes any contraction. */
    static void expandAll(Molecule m) {
        // The graph is restored before the flags change. expand does not read the flags; it acts
        // on any group with saved state.
        setContracted(m, false);
        for (Sgroup sg : m.sgroups) {
            sg.markExpanded();
        }
    }

    /** Orders every S-group's crossing bonds by bond index. */
    static void sortXBonds(final Molecule m) {
        for (Sgroup sg : m.sgroups) {
            sg.refreshXBonds();
            Collections.sort(sg.xbonds, new Comparator<MolBond>() {
                @Override
                public int compare(MolBond b1, MolBond b2) {
                    return Integer.compare(m.indexOf(b1), m.indexOf(b2));
                }
            });
        }
    }

    /**
     * Contracts (true) the contracted superatom S-groups of the molecule into their superatoms,
     * or expands (false) them back into the graph; sets m.guiContracted.
     * A group nested in a contracted superatom group stays within it.
     */
    static void setContracted(Molecule m, boolean c) {
        if (c) {
            for (Sgroup sg : m.sgroups) {
                // A group inside a contracted group is skipped, since its atoms leave the graph
                // with the ancestor's. Contracting it first would leave the ancestor's contraction
                // with atoms missing, so the ancestor would do nothing.
                if (isContracted(sg) && !hasContractedAncestor(sg)) {
                    sg.contract(superAtomOf(sg));
                }
            }
        } else {
            // Expanding in reverse list order undoes each contraction in the graph state it saw,
            // so the saved indices fit again. Example: A saves index 2, then B saves index 5 in
            // the shrunk graph; B goes back first.
            for (int i = m.sgroups.size() - 1; i >= 0; --i) {
                Sgroup sg = m.sgroups.get(i);
                // expand does nothing for a group without saved state.
                sg.expand(superAtomOf(sg));
            }
        }
        m.guiContracted = c;
    }

    /**
     * Copies the S-groups of src into dst (Molecule.clone() calls it after copying the graph).
     * Atoms and bonds the S-groups hold that are not in the graph (those of a contracted
     * superatom, a superatom or leaving group atom out of the graph) are cloned here and
     * added to the maps.
     */
    static void cloneSgroups(Molecule src, Molecule dst, Map<MolAtom, MolAtom> atomMap,
            Map<MolBond, MolBond> bondMap) {
        // atoms not in the graph
        List<MolAtom> extra = new ArrayList<MolAtom>();
        // Only atoms in the graph are already mapped. Atoms held out of it by a contraction, or
        // only referred to by a group, are cloned here.
        for (Sgroup sg : src.sgroups) {
            for (MolAtom a : referencedAtoms(sg)) {
                // Null references are skipped. The map check clones each atom once, even when
                // several groups refer to it.
                if (a != null && !atomMap.containsKey(a)) {
                    MolAtom c = a.cloneAtom();
                    // Only an atom whose parent was src gets dst as parent. Any other atom is left
                    // with no parent.
                    c.parent = a.parent == src ? dst : null;
                    atomMap.put(a, c);
                    extra.add(a);
                }
            }
        }
        // their bonds, in the same ligand order
        Molecule.cloneLigands(extra, atomMap, bondMap);
        // the S-groups, in the same order
        Map<Sgroup, Sgroup> sgMap = new HashMap<Sgroup, Sgroup>();
        // Cloning in src order keeps the list order that reverse-order expansion relies on.
        for (Sgroup sg : src.sgroups) {
            Sgroup c = sg.cloneIn(dst, atomMap, bondMap);
            sgMap.put(sg, c);
            c.subType = sg.subType;
            c.subscript = sg.subscript;
            c.chargeLocation = sg.chargeLocation;
            // The clone's list refers to the same bracket objects as the source.
            c.brackets.addAll(sg.brackets);
            c.atoms.addAll(mapAtoms(atomMap, sg.atoms));
            for (MolBond b : sg.xbonds) {
                c.xbonds.add(mapBond(bondMap, b));
            }
            if (sg.savedAtoms != null) {
                c.savedAtoms = mapAtoms(atomMap, sg.savedAtoms);
                // The index arrays are copied, so expanding one molecule leaves the other's saved
                // state intact.
                c.savedAtomIdx = sg.savedAtomIdx.clone();
                c.savedBonds = new ArrayList<MolBond>();
                for (MolBond b : sg.savedBonds) {
                    c.savedBonds.add(mapBond(bondMap, b));
                }
                c.savedBondIdx = sg.savedBondIdx.clone();
                c.xInner = new HashMap<MolBond, MolAtom>();
                c.xPos = new HashMap<MolBond, Integer>();
                for (Map.Entry<MolBond, MolAtom> e : sg.xInner.entrySet()) {
                    MolBond cb = mapBond(bondMap, e.getKey());
                    c.xInner.put(cb, Molecule.mapped(atomMap, e.getValue()));
                    c.xPos.put(cb, sg.xPos.get(e.getKey()));
                }
            }
        }
        // Nesting is linked in a second pass, because a child may come before its parent in the
        // list. A child not in src.sgroups has no copy and is left out.
        for (Sgroup sg : src.sgroups) {
            Sgroup c = sgMap.get(sg);
            for (Sgroup child : sg.children) {
                Sgroup cc = sgMap.get(child);
                if (cc != null) {
                    cc.parentSgroup = c;
                    c.children.add(cc);
                }
            }
        }
        dst.guiContracted = src.guiContracted;
    }

    // ------------------------------------------------------------ subclass hooks

    /**
     * Makes an S-group of the same class and type in dst, with the values that only
     * this class holds, its atoms and bonds mapped by the maps (every atom it refers
     * to is in the atom map). The values of the base class are copied by the caller.
     */
    protected Sgroup cloneIn(Molecule dst, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        // A subclass must override this to return its own class. The constructor called here
        // registers the new group in dst.
        return new Sgroup(dst, type);
    }

    /** Sets an expandable S-group expanded; nothing for the others. */
    protected void markExpanded() {
    }

    // ------------------------------------------------------------ graph surgery

    /**
     * Puts the superatom into the graph in place of the atoms of the group: the crossing
     * bonds are re-attached to it, it is placed at the centroid of the atoms and takes the
     * index of the first of them. Does nothing when the superatom is already in the graph
     * or some atom of the group is not.
     */
    private void contract(MolAtom sa) {
        Molecule m = parentMol;
        // Returns early when the group is already contracted (its superatom is in the graph) or is
        // empty. The empty check also prevents a division by zero in the centroid and keeps
        // savedAtomIdx[0] valid.
        if (m == null || sa == null || m.contains(sa) || atoms.isEmpty()) {
            return;
        }
        List<MolAtom> ordered = new ArrayList<MolAtom>();
        // Collecting the atoms in graph order makes savedAtomIdx ascending, which both the removal
        // and the later reinsertion depend on.
        for (MolAtom a : m.atoms) {
            if (atoms.contains(a)) {
                ordered.add(a);
            }
        }
        // Some atom is out of the graph, for example one held by a contracted nested group; the
        // graph is left unchanged.
        if (ordered.size() != atoms.size()) {
            return;
        }
        // Taken before any change, while the crossing bonds still hang on the atoms of the group.
        MolBond[] xb = getCrossingBonds();

        savedAtoms = ordered;
        savedAtomIdx = new int[ordered.size()];
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < ordered.size(); i++) {
            MolAtom a = ordered.get(i);
            savedAtomIdx[i] = m.indexOf(a);
            x += a.getX();
            y += a.getY();
            z += a.getZ();
        }
        savedBonds = new ArrayList<MolBond>();
        List<Integer> bidx = new ArrayList<Integer>();
        for (int i = 0; i < m.bonds.size(); i++) {
            MolBond b = m.bonds.get(i);
            if (atoms.contains(b.atom1) && atoms.contains(b.atom2)) {
                savedBonds.add(b);
                bidx.add(i);
            }
        }
        savedBondIdx = new int[bidx.size()];
        for (int i = 0; i < savedBondIdx.length; i++) {
            savedBondIdx[i] = bidx.get(i);
        }

        xInner = new HashMap<MolBond, MolAtom>();
        xPos = new HashMap<MolBond, Integer>();
        // All ligand positions are recorded before any bond is detached, because removing a bond
        // from an atom's list shifts the positions of the later ones.
        for (MolBond b : xb) {
            MolAtom in = atoms.contains(b.atom1) ? b.atom1 : b.atom2;
            xInner.put(b, in);
            xPos.put(b, in.bonds.indexOf(b));
        }
        for (MolBond b : xb) {
            MolAtom in = xInner.get(b);
            in.bonds.remove(b);
            if (b.atom1 == in) {
                b.atom1 = sa;
            } else {
                b.atom2 = sa;
            }
            sa.bonds.add(b);
        }

        // Removal goes from the highest index down, so earlier removals do not shift the indices
        // still to come. For example, atoms 2, 5 and 7 are removed as 7, 5, 2.
        for (int i = savedBondIdx.length - 1; i >= 0; --i) {
            m.bonds.remove(savedBondIdx[i]);
        }
        for (int i = savedAtomIdx.length - 1; i >= 0; --i) {
            m.atoms.remove(savedAtomIdx[i]);
        }
        // The superatom goes to the centroid of the atoms: atoms at x 0, 1 and 5 put it at x 2.
        int n = ordered.size();
        sa.setX(x / n);
        sa.setY(y / n);
        sa.setZ(z / n);
        sa.parent = m;
        // The first saved index is the smallest, and every atom below it stays, so the slot is
        // valid. In the example the superatom takes index 2.
        m.atoms.add(savedAtomIdx[0], sa);
    }

    /**
     * Undoes {@link #contract}: the atoms and bonds of the group go back to their
     * indices, the crossing bonds back to their atoms and ligand positions.
     */
    private void expand(MolAtom sa) {
        Molecule m = parentMol;
        if (m == null || sa == null || savedAtoms == null) {
            return;
        }
        // The superatom leaves first, so the saved indices refer to the graph as it was before the
        // superatom went in.
        int si = m.indexOf(sa);
        if (si >= 0) {
            m.atoms.remove(si);
        }
        for (int i = 0; i < savedAtoms.size(); i++) {
            // Ascending reinsertion puts each atom back at its former index, because every lower
            // slot is already filled. Math.min appends if the graph has shrunk since.
            m.atoms.add(Math.min(savedAtomIdx[i], m.atoms.size()), savedAtoms.get(i));
        }
        for (int i = 0; i < savedBonds.size(); i++) {
            m.bonds.add(Math.min(savedBondIdx[i], m.bonds.size()), savedBonds.get(i));
        }
        // This is a copy, since the loop removes bonds from sa.bonds. Sorting by recorded position
        // lets each insertion land at its old place among the atom's ligands.
        List<MolBond> xb = new ArrayList<MolBond>(sa.bonds);
        Collections.sort(xb, new Comparator<MolBond>() {
            @Override
            public int compare(MolBond b1, MolBond b2) {
                return Integer.compare(positionOf(b1), positionOf(b2));
            }
        });
        for (MolBond b : xb) {
            MolAtom in = xInner.get(b);
            // A bond attached to the superatom after contraction has no recorded atom, so it goes
            // to the first saved atom, at the end of that atom's list.
            if (in == null) {
                in = savedAtoms.get(0);
            }
            sa.bonds.remove(b);
            if (b.atom1 == sa) {
                b.atom1 = in;
            } else {
                b.atom2 = in;
            }
            // Math.min turns the MAX_VALUE of an unrecorded bond, or a position past a list that
            // has shrunk, into an append.
            in.bonds.add(Math.min(positionOf(b), in.bonds.size()), b);
        }
        sa.parent = null;
        // A null savedAtoms marks the group as not contracted for getSgroupGraph, contract and
        // cloning.
        savedAtoms = null;
        savedAtomIdx = null;
        savedBonds = null;
        savedBondIdx = null;
        xInner = null;
        xPos = null;
    }

    private int positionOf(MolBond b) {
        Integer p = xPos.get(b);
        // Bonds with no recorded position sort last.
        return p != null ? p : Integer.MAX_VALUE;
    }

    // ------------------------------------------------------------ helpers

    /** The superatom of a superatom S-group, else null. */
    private static MolAtom superAtomOf(Sgroup sg) {
        return sg instanceof SuperatomSgroup ? ((SuperatomSgroup) sg).getSuperAtom() : null;
    }

    /** The superatom of the S-group when it stands in the molecule graph, else null. */
    private static MolAtom superAtomInGraph(Sgroup sg) {
        MolAtom sa = superAtomOf(sg);
        // A superatom counts only while the parent molecule holds it.
        return sa != null && sg.parentMol != null && sg.parentMol.contains(sa) ? sa : null;
    }

    private static boolean isContracted(Sgroup sg) {
        // Only groups implementing Expandable can be contracted; any other group never is.
        return sg instanceof Expandable && !((Expandable) sg).isExpanded();
    }

    private static boolean hasContractedAncestor(Sgroup sg) {
        for (Sgroup p = sg.parentSgroup; p != null; p = p.parentSgroup) {
            if (isContracted(p)) {
                return true;
            }
        }
        return false;
    }

    /** Every atom an S-group refers to: its atoms, and superatom, leaving group, central and repeating unit atoms. */
    private static List<MolAtom> referencedAtoms(Sgroup sg) {
        // The list may hold repeats or nulls; cloneSgroups skips both.
        List<MolAtom> l = new ArrayList<MolAtom>(sg.atoms);
        if (sg.savedAtoms != null) {
            l.addAll(sg.savedAtoms);
        }
        if (sg instanceof SuperatomSgroup) {
            SuperatomSgroup ssg = (SuperatomSgroup) sg;
            l.add(ssg.getSuperAtom());
            for (AttachmentPoint ap : ssg.getAttachmentPoints()) {
                l.add(ap.getAtom());
                l.add(ap.getLeavingGroupAtom());
            }
        } else if (sg instanceof MulticenterSgroup) {
            l.add(((MulticenterSgroup) sg).getCentralAtom());
        } else if (sg instanceof MultipleSgroup) {
            MultipleSgroup msg = (MultipleSgroup) sg;
            for (int i = 0; i < msg.getRepeatingUnitAtomCount(); i++) {
                l.add(msg.getRepeatingUnitAtom(i));
            }
        }
        return l;
    }

    /**
     * A bond missing from the map is returned unchanged, so it stays shared with the source.
     */
    private static MolBond mapBond(Map<MolBond, MolBond> bondMap, MolBond b) {
        MolBond c = bondMap.get(b);
        return c != null ? c : b;
    }

    private static List<MolAtom> mapAtoms(Map<MolAtom, MolAtom> atomMap, List<MolAtom> l) {
        List<MolAtom> r = new ArrayList<MolAtom>(l.size());
        for (MolAtom a : l) {
            r.add(Molecule.mapped(atomMap, a));
        }
        return r;
    }
}
