package beldetia.struc;

import beldetia.struc.prop.MMoleculeProp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule: a graph of atoms and bonds with a name, properties, S-groups,
 * stereo and valence settings, and the document it lies in.
 */
public class Molecule extends MoleculeGraph {
    /** The S-groups (their logic is in Sgroup), the contraction flag, the document (set by MDocument), the properties. */
    final List<Sgroup> sgroups = new ArrayList<Sgroup>();
    boolean guiContracted;
    MDocument document;
    final MPropertyContainer props = new MPropertyContainer();
    { props.owner = this; }

    /** The amino-acid residue codes; residue type i + 1 is RESIDUES[i]. */
    private static final String[] RESIDUES = {
        "ALA", "ARG", "ASN", "ASP", "CYS", "GLN", "GLU", "GLY", "HIS", "ILE",
        "LEU", "LYS", "MET", "PHE", "PRO", "SER", "THR", "TRP", "TYR", "VAL"
    };

    private String name = "";
    private boolean absStereo;
    private boolean valenceCheckEnabled = true;

    /** Creates an empty molecule. */
    public Molecule() {
    }

    /** Adds an atom; it is valence-checked while valence checking is enabled. */
    public void add(MolAtom a) {
        // The atom is appended even if it is already in the list.
        atoms.add(a);
        a.parent = this;
        if (valenceCheckEnabled) {
            a.valenceCheck();
        }
    }

    /**
     * Adds a bond and attaches it to both of its atoms; the atoms are
     * valence-checked while valence checking is enabled.
     */
    public void add(MolBond b) {
        // The bond's atoms are not added to the atom list here, only given this molecule as
        // parent, so add them first. A bond whose two ends are one atom lands twice in that atom's
        // bond list.
        bonds.add(b);
        b.atom1.bonds.add(b);
        b.atom2.bonds.add(b);
        b.atom1.parent = this;
        b.atom2.parent = this;
        // Both ends are rechecked because the new bond changes the valence of each.
        if (valenceCheckEnabled) {
            b.atom1.valenceCheck();
            b.atom2.valenceCheck();
        }
    }

    /** Sets the name. */
    public void setName(String name) {
        this.name = name;
    }

    /** Sets the absolute stereo flag. */
    public void setAbsStereo(boolean b) {
        absStereo = b;
    }

    /** Gets the residue type (1-20) of an amino-acid code, 0 for an unknown code. */
    public static int residueTypeOf(String sym) {
        // The match is exact and case-sensitive: "GLY" gives 8, while "gly" and null give 0.
        for (int i = 0; i < RESIDUES.length; i++) {
            if (RESIDUES[i].equals(sym)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** Gets the amino-acid code of a residue type, null for an unknown type. */
    public static String residueSymbolOf(int type) {
        // Type 8 gives "GLY"; 0 and 21 give null.
        return type >= 1 && type <= RESIDUES.length ? RESIDUES[type - 1] : null;
    }

    /**
     * Deep copy: atoms, bonds (in the same ligand order), S-groups,
     * properties, name and flags. The copy lies in no document.
     */
    public Object clone() {
        // Always a plain Molecule; subclasses with parts override this.
        Molecule copy = new Molecule();
        cloneInto(copy);
        return copy;
    }

    /** Copies the graph, S-groups, properties, name and flags of this molecule into an empty molecule. */
    void cloneInto(Molecule copy) {
        Map<MolAtom, MolAtom> atomMap = new HashMap<MolAtom, MolAtom>();
        Map<MolBond, MolBond> bondMap = new HashMap<MolBond, MolBond>();
        // Atoms are copied first so that every bond can be cloned between the copies of its ends.
        for (MolAtom a : atoms) {
            MolAtom c = a.cloneAtom();
            c.parent = copy;
            atomMap.put(a, c);
            copy.atoms.add(c);
        }
        for (MolBond b : bonds) {
            // An end missing from the atom list keeps pointing at the original atom.
            MolBond c = b.cloneBond(mapped(atomMap, b.atom1), mapped(atomMap, b.atom2));
            bondMap.put(b, c);
            copy.bonds.add(c);
        }
        copy.dim = dim;
        copyFieldsTo(copy);
        // Needs both maps already filled by the loops above.
        Sgroup.cloneSgroups(this, copy, atomMap, bondMap);
        // ligands in the same order; the S-groups have mapped the atoms outside the graph
        cloneLigands(atoms, atomMap, bondMap);
        // Done last, so the descriptors can map to every copied atom, including those the S-groups
        // added to atomMap.
        for (MolAtom c : copy.atoms) {
            BicycloStereoDescriptor[] ds = c.getBicycloStereo();
            if (ds != null) {
                for (int i = 0; i < ds.length; i++) {
                    ds[i] = ds[i].mapped(atomMap);
                }
            }
        }
    }

    /**
     * Copies the molecule-level values (name, flags, properties) into copy. A property that holds
     * this molecule holds copy.
     */
    void copyFieldsTo(Molecule copy) {
        // The document is not copied, so the copy lies in no document.
        copy.name = name;
        copy.absStereo = absStereo;
        copy.valenceCheckEnabled = valenceCheckEnabled;
        copy.guiContracted = guiContracted;
        // Both molecules are passed so that a property holding this molecule can hold copy
        // instead.
        props.copyInto(copy.props, this, copy);
    }

    /**
     * Gives the copies of the atoms their bonds in the same ligand order; a bond not yet in bondMap is
     * cloned between the mapped ends and added to it.
     */
    static void cloneLigands(List<MolAtom> from, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        // Every atom in from must have a copy in atomMap. Each copy's bonds follow the order of
        // the original atom's bond list.
        for (MolAtom a : from) {
            MolAtom c = atomMap.get(a);
            for (MolBond b : a.bonds) {
                MolBond cb = bondMap.get(b);
                // A bond outside the bond list is cloned once here; its bondMap entry makes its
                // other end reuse the same copy.
                if (cb == null) {
                    cb = b.cloneBond(mapped(atomMap, b.atom1), mapped(atomMap, b.atom2));
                    bondMap.put(b, cb);
                }
                c.bonds.add(cb);
            }
        }
    }

    /** The copy of the atom in atomMap, or the atom itself. */
    static MolAtom mapped(Map<MolAtom, MolAtom> atomMap, MolAtom a) {
        MolAtom c = atomMap.get(a);
        // Atoms outside the map stay shared between the original and the copy.
        return c != null ? c : a;
    }

    /** Puts the molecule and its document into a copy of the document; see {@link #clone()}. */
    public Molecule cloneMoleculeWithDocument() {
        // The copy lies in no document until cloneFor places it, and it stays so when this
        // molecule has no document.
        Molecule m = (Molecule) clone();
        if (document != null) {
            document.cloneFor(this, m);
        }
        return m;
    }

    /** Gets the document the molecule lies in, or null. */
    public MDocument getDocument() { return document; }

    /** Gets the properties. */
    public MPropertyContainer properties() { return props; }

    /** Gets the number of properties. */
    public int getPropertyCount() {
        return props.size();
    }

    /** Whether one of the properties is a molecule property holding this molecule. */
    public boolean hasSelfReferringProperty() {
        for (int i = 0; i < props.size(); i++) {
            MProp p = props.get(props.getKey(i));
            // Only a reference to this very molecule counts, not an equal copy.
            if (p instanceof MMoleculeProp && ((MMoleculeProp) p).getMolecule() == this) {
                return true;
            }
        }
        return false;
    }

    /** Gets the name ("" by default). */
    public String getName() {
        return name;
    }

    /** Whether the molecule (with all its parts) has no atoms. */
    public boolean isEmpty() {
        // The union makes a reaction or R-group molecule that has atoms only in its parts count as
        // non-empty.
        return getGraphUnion().getAtomCount() == 0;
    }

    /** Gets the absolute stereo flag. */
    public boolean isAbsStereo() {
        return absStereo;
    }

    /**
     * Gets atom i reset to a new atom of the given atomic number when it
     * exists, else adds a new atom.
     */
    public MolAtom reuseAtom(int atno, int i) {
        // An index at or past the end appends, so the returned atom's index is then the old size,
        // not i. A negative index throws.
        if (i < atoms.size()) {
            MolAtom a = atoms.get(i);
            a.reset(atno);
            if (valenceCheckEnabled) {
                a.valenceCheck();
            }
            return a;
        }
        MolAtom a = new MolAtom(atno);
        add(a);
        return a;
    }

    /** Gets the index of a bond, or -1. */
    public int indexOf(MolBond b) {
        return bonds.indexOf(b);
    }

    /** Gets the index of an S-group, or -1. */
    public int indexOf(Sgroup sg) { return sgroups.indexOf(sg); }

    /** Stores the implicit hydrogen count of the valence rules in every atom, unless valence checking is disabled. */
    public void valenceCheck() {
        // The parts are checked whatever this flag is; each part follows its own flag.
        if (valenceCheckEnabled) {
            for (MolAtom a : atoms) {
                a.valenceCheck();
            }
        }
        for (Molecule m : parts()) {
            m.valenceCheck();
        }
    }

    /** Whether valence checking is enabled (true by default). */
    public boolean isValenceCheckEnabled() {
        return valenceCheckEnabled;
    }

    /** Enables or disables valence checking. */
    public void setValenceCheckEnabled(boolean b) {
        // Every part is set too, so a later valenceCheck on the whole treats them alike.
        valenceCheckEnabled = b;
        for (Molecule m : parts()) {
            m.setValenceCheckEnabled(b);
        }
    }

    /** Gets the number of S-groups. */
    public int getSgroupCount() { return sgroups.size(); }
    /** Gets an S-group. */
    public Sgroup getSgroup(int i) { return sgroups.get(i); }
    /** Gets the smallest S-group that holds the atom, or null. */
    public Sgroup findSgroupOf(MolAtom a) { return Sgroup.findSmallest(this, a); }
    /** Gets the S-group with the fewest atoms that holds the atom (or has it as superatom), or null. */
    public Sgroup findSmallestSgroupContaining(MolAtom a) { return Sgroup.findSmallest(this, a); }
    /** Adds the atom to the S-group (true) or removes it (false). */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean add) { sg.setAtomMembership(a, add); }
    /** Sets every superatom S-group expanded. */
    public void expandSgroups() {
        Sgroup.expandAll(this);
        for (Molecule m : parts()) {
            m.expandSgroups();
        }
    }
    /** Orders every S-group's crossing bonds by their index in the molecule. */
    public void sortSgroupXBonds() {
        Sgroup.sortXBonds(this);
        for (Molecule m : parts()) {
            m.sortSgroupXBonds();
        }
    }
    /** Whether the contracted superatoms stand in the graph in place of their atoms. */
    public boolean isGUIContracted() { return guiContracted; }
    /** Puts the superatoms of the contracted S-groups into the graph (true), or takes them out (false). */
    public void setGUIContracted(boolean b) {
        Sgroup.setContracted(this, b);
        for (Molecule m : parts()) {
            m.setGUIContracted(b);
        }
    }

    /**
     * Gets the dimension (0, 2 or 3); for a reaction or R-group molecule, the largest of its molecules.
     */
    @Override
    public int getDim() {
        // A molecule with parts ignores its own dim: parts of dimensions 2 and 3 give 3.
        List<Molecule> parts = parts();
        if (parts.isEmpty()) {
            return dim;
        }
        int d = 0;
        for (Molecule m : parts) {
            d = Math.max(d, m.getDim());
        }
        return d;
    }

    /**
     * Gets this molecule; for a reaction or R-group molecule, one graph of the atoms and bonds of
     * its molecules, in order (the atoms stay in their molecules).
     */
    @Override
    public MoleculeGraph getGraphUnion() {
        List<Molecule> parts = parts();
        // A new graph is built on each call; changing its lists leaves the molecule alone.
        return parts.isEmpty() ? this : unionOf(parts);
    }

    /** One graph of the atoms and bonds of the molecules' graph unions, in order. */
    static MoleculeGraph unionOf(List<Molecule> mols) {
        MoleculeGraph u = new MoleculeGraph();
        for (Molecule m : mols) {
            // Goes through getGraphUnion, so nested reactions are flattened into one graph.
            MoleculeGraph g = m.getGraphUnion();
            u.atoms.addAll(g.atoms);
            u.bonds.addAll(g.bonds);
        }
        return u;
    }

    /** The molecules of a reaction or R-group molecule, to which molecule-level operations apply; none here. */
    List<Molecule> parts() {
        // No parts means the molecule is its own single graph.
        return Collections.<Molecule>emptyList();
    }
}
