package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An atom: an element (atomic number 1-118) or a special atom (128 atom
 * list, 129 NOT list, 131 any atom, 132 hetero atom, 134 R-group atom,
 * 135 S-group superatom, 136 pseudo atom, 137 unknown atom, 138 R-group
 * attachment point), with its coordinates, charges, query and display values.
 */
public class MolAtom implements Cloneable {
    /** The graph the atom was added to, and its bonds in ligand order. */
    MoleculeGraph parent;
    /**
     * Bond order is ligand order: the i-th ligand is the far atom of bonds.get(i), and
     * setLigandOrder reorders this list.
     */
    List<MolBond> bonds = new ArrayList<MolBond>();
    /** Parity: 0 none, 1 odd, 2 even, 3 either (read and set through MoleculeGraph). */
    int parity;

    /**
     * Indexed by atomic number, so the length, 119, bounds the elements at 1-118. Index 0 is a
     * placeholder that numOf skips.
     */
    private static final String[] SYMBOLS = {
        "",
        "H", "He",
        "Li", "Be", "B", "C", "N", "O", "F", "Ne",
        "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar",
        "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn",
        "Ga", "Ge", "As", "Se", "Br", "Kr",
        "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd",
        "In", "Sn", "Sb", "Te", "I", "Xe",
        "Cs", "Ba", "La", "Ce", "Pr", "Nd", "Pm", "Sm", "Eu", "Gd", "Tb", "Dy",
        "Ho", "Er", "Tm", "Yb", "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt",
        "Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn",
        "Fr", "Ra", "Ac", "Th", "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf",
        "Es", "Fm", "Md", "No", "Lr", "Rf", "Db", "Sg", "Bh", "Hs", "Mt", "Ds",
        "Rg", "Cn", "Nh", "Fl", "Mc", "Lv", "Ts", "Og"
    };

    private int atno;
    private double x, y, z;
    private int charge;
    private int massno;
    private int radical;
    private int electronProp;
    /**
     * Negative means no valence property; calcImplicitHcount then uses the usual valences.
     */
    private int valenceProp = -1;
    private int implicitHcount;
    private boolean selected;
    private int setSeq;
    private int extraLabelSetSeq;
    private int attach;
    private int rgroup;
    private int rgroupAttachmentPointOrder;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int reactionStereo;
    private BicycloStereoDescriptor[] bicycloStereo;
    private int residueType;
    private int residueSeq;
    private int residueAtomId;
    private int atomMap;
    private boolean specIsotopeSymbolPreferred;
    private String aliasstr;
    private String extraLabel;
    private int minRepetitions = 1;
    private int maxRepetitions = 1;
    /**
     * One ligand index per outer atom, -1 when not set. Never null, which cloneAtom relies on.
     */
    private int[] linkNodeOuters = {-1, -1};
    private int[] list;
    private String querystr;
    /**
     * LinkedHashMap keeps the set order that getQPropNames returns; properties does the same for
     * propertyKeySet.
     */
    private Map<String, Object> qprops = new LinkedHashMap<String, Object>();
    private Map<String, Object> properties = new LinkedHashMap<String, Object>();

    /**
     * Creates an atom of the given atomic number.
     * @param atno 1-118 for an element, 128-138 for a special atom
     */
    public MolAtom(int atno) {
        this.atno = atno;
    }

    /** Copy of this atom (same class, same values, no bonds, no parent). */
    MolAtom cloneAtom() {
        MolAtom c;
        try {
            c = (MolAtom) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
        // super.clone is shallow. The copy gets no parent and an empty bond list, so it is not
        // attached to any graph until added.
        c.parent = null;
        c.bonds = new ArrayList<MolBond>();
        // Arrays and maps are copied so that setters on the copy, such as setLinkNodeOuterAtom or
        // setQProp, do not reach the original. The descriptors in bicycloStereo and the map values
        // stay shared.
        c.linkNodeOuters = linkNodeOuters.clone();
        c.list = list == null ? null : list.clone();
        c.bicycloStereo = bicycloStereo == null ? null : bicycloStereo.clone();
        c.qprops = new LinkedHashMap<String, Object>(qprops);
        c.properties = new LinkedHashMap<String, Object>(properties);
        return c;
    }

    /** Resets every value to that of a new atom of the given atomic number; bonds and parent stay. */
    void reset(int atno) {
        // A new atom supplies the field defaults (valenceProp -1, repetitions 1, outer atoms -1),
        // so reset keeps to the initialisers. Its arrays and maps are fresh, not shared with any
        // clone.
        MolAtom fresh = new MolAtom(atno);
        this.atno = atno;
        // Bonds and parent, and so the ligand order, are left alone; only values are reset.
        x = y = z = 0;
        charge = fresh.charge;
        massno = fresh.massno;
        radical = fresh.radical;
        electronProp = fresh.electronProp;
        valenceProp = fresh.valenceProp;
        implicitHcount = fresh.implicitHcount;
        selected = fresh.selected;
        setSeq = fresh.setSeq;
        extraLabelSetSeq = fresh.extraLabelSetSeq;
        attach = fresh.attach;
        rgroup = fresh.rgroup;
        rgroupAttachmentPointOrder = fresh.rgroupAttachmentPointOrder;
        stereoGroupType = fresh.stereoGroupType;
        stereoGroupNumber = fresh.stereoGroupNumber;
        reactionStereo = fresh.reactionStereo;
        bicycloStereo = fresh.bicycloStereo;
        residueType = fresh.residueType;
        residueSeq = fresh.residueSeq;
        residueAtomId = fresh.residueAtomId;
        atomMap = fresh.atomMap;
        specIsotopeSymbolPreferred = fresh.specIsotopeSymbolPreferred;
        aliasstr = fresh.aliasstr;
        extraLabel = fresh.extraLabel;
        minRepetitions = fresh.minRepetitions;
        maxRepetitions = fresh.maxRepetitions;
        linkNodeOuters = fresh.linkNodeOuters;
        list = fresh.list;
        querystr = fresh.querystr;
        qprops = fresh.qprops;
        properties = fresh.properties;
        parity = 0;
    }

    // ---------------------------------------------------------------- table

    /**
     * Gets the atomic number of an element symbol.
     * @return 1-118, or 0 for an unknown symbol
     */
    public static int numOf(String sym) {
        // Starts at 1 so the placeholder never matches. equals is case-sensitive, so "CL" gives 0,
        // and a null symbol gives 0 too.
        for (int i = 1; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i].equals(sym)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Gets the element symbol of an atomic number.
     * @return the symbol, or "" outside 1-118
     */
    public static String symbolOf(int atno) {
        // Covers 0, negative numbers and the special atoms 128-138, which all give "".
        return atno > 0 && atno < SYMBOLS.length ? SYMBOLS[atno] : "";
    }

    /**
     * Gets the sign of the permutation that sorts the four values.
     * @return 1 when sorting takes an even number of swaps, -1 when odd,
     *         0 when two values are equal
     */
    public static int paritySign(int a, int b, int c, int d) {
        int[] v = {a, b, c, d};
        // Counts inversions: each pair out of order flips the sign, and the parity of that count
        // is the parity of the sorting permutation. Example: (3, 1, 2, 4) has the inversions 3>1
        // and 3>2, so the sign is 1; (2, 1, 3, 4) has one, so -1.
        int sign = 1;
        for (int i = 0; i < v.length; i++) {
            for (int j = i + 1; j < v.length; j++) {
                // With a tie no permutation sorts the values uniquely, so the result is 0 at once.
                if (v[i] == v[j]) {
                    return 0;
                }
                if (v[i] > v[j]) {
                    sign = -sign;
                }
            }
        }
        return sign;
    }

    /** Gets the residue symbol of a residue type, or null for an unknown type. */
    public static String residueSymbolOf(int type) {
        return Molecule.residueSymbolOf(type);
    }

    /** Gets the i-th (0 or 1) RGB colour packed in a long of extra label colours. */
    public static int getExtraLabelColor(long rgbs, int i) { return (int) (rgbs >>> (32 * i)); }

    // ------------------------------------------------------- basic values

    /** Gets the atomic number. */
    public int getAtno() { return atno; }

    /** Sets the atomic number. */
    public void setAtno(int atno) { this.atno = atno; }

    /** Gets the x coordinate. */
    public double getX() { return x; }

    /** Gets the y coordinate. */
    public double getY() { return y; }

    /** Gets the z coordinate. */
    public double getZ() { return z; }

    /** Sets the x coordinate. */
    public void setX(double x) { this.x = x; }

    /** Sets the y coordinate. */
    public void setY(double y) { this.y = y; }

    /** Sets the z coordinate. */
    public void setZ(double z) { this.z = z; }

    /** Gets the formal charge. */
    public int getCharge() { return charge; }

    /** Sets the formal charge. */
    public void setCharge(int c) { charge = c; }

    /** Gets the mass number, 0 for the natural isotope mix. */
    public int getMassno() { return massno; }

    /** Sets the mass number, 0 for the natural isotope mix. */
    public void setMassno(int m) { massno = m; }

    /**
     * Gets the radical: 0 none, 1 monovalent, 2 divalent, 6 divalent singlet,
     * 10 divalent triplet, 3 trivalent, 7 trivalent doublet, 11 trivalent quartet.
     */
    public int getRadical() { return radical; }

    /** Sets the radical (see {@link #getRadical()}). */
    public void setRadical(int r) { radical = r; }

    /** Gets the number of lone pairs. */
    public int getElectronProp() { return electronProp; }

    /** Sets the number of lone pairs. */
    public void setElectronProp(int n) { electronProp = n; }

    /** Gets the valence property, -1 for none. */
    public int getValenceProp() { return valenceProp; }

    /** Sets the valence property (-1 for none); it replaces the usual valences. */
    public void setValenceProp(int v) { valenceProp = v; }

    /** Whether the atom is selected. */
    public boolean isSelected() { return selected; }

    /** Sets whether the atom is selected. */
    public void setSelected(boolean b) { selected = b; }

    /** Gets the atom set sequence number. */
    public int getSetSeq() { return setSeq; }

    /** Sets the atom set sequence number. */
    public void setSetSeq(int s) { setSeq = s; }

    /** Gets the extra label set sequence number. */
    public int getExtraLabelSetSeq() { return extraLabelSetSeq; }

    /** Sets the extra label set sequence number. */
    public void setExtraLabelSetSeq(int s) { extraLabelSetSeq = s; }

    /** Gets the graph the atom was added to (for a reaction, its component molecule), or null. */
    public MoleculeGraph getParent() { return parent; }

    // ------------------------------------------------------------ ligands

    /** Gets the number of bonds. */
    public int getBondCount() { return bonds.size(); }

    /** Gets the i-th ligand: the atom at the other end of the i-th bond. */
    public MolAtom getLigand(int i) {
        // Throws IndexOutOfBoundsException for i outside 0 to getBondCount() - 1.
        return bonds.get(i).getOtherAtom(this);
    }

    /** Gets the index of a ligand, or -1 when the atom is not a ligand. */
    public int getLigandIndex(MolAtom ligand) {
        for (int i = 0; i < bonds.size(); i++) {
            // A null ligand, or an atom with no bonds, yields -1. With two bonds to the same atom
            // the first index wins.
            if (ligand != null && bonds.get(i).getOtherAtom(this) == ligand) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the bond to a ligand to the given position.
     * @param j the position, 1-based
     * @param ligand the ligand
     * @throws IndexOutOfBoundsException when the atom is not a ligand or j is out of range
     */
    public void setLigandOrder(int j, MolAtom ligand) {
        // The lookup comes first: an unknown ligand gives k = -1, and bonds.get(-1) throws the
        // documented IndexOutOfBoundsException.
        int k = getLigandIndex(ligand);
        MolBond b = bonds.get(k);
        // Checked before removal, so a bad j leaves the order unchanged. The size after remove and
        // add is the same, so 1 to size covers every slot.
        if (j < 1 || j > bonds.size()) {
            throw new IndexOutOfBoundsException("ligand position " + j);
        }
        bonds.remove(k);
        // Example: with bonds to a, b, c, setLigandOrder(1, c) removes c to give a, b, then
        // inserts it at 0 to give c, a, b.
        bonds.add(j - 1, b);
    }

    // ------------------------------------------------------------- valence

    /** Gets the number of hydrogen ligands. */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < bonds.size(); i++) {
            // Counts every hydrogen ligand, whatever its isotope or charge.
            if (getLigand(i).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    /** Stores the given implicit hydrogen count. */
    public void setImplicitHcount(int h) { implicitHcount = h; }

    /** Gets the stored implicit hydrogen count; 0 for a query atom. */
    public int getNonQueryImplicitHcount() {
        // A query atom reports 0 even if a count was stored earlier.
        return isQuery() ? 0 : implicitHcount;
    }

    /** Stores the implicit hydrogen count that the valence rules give. */
    public void valenceCheck() {
        // Overwrites any count given through setImplicitHcount.
        implicitHcount = calcImplicitHcount();
    }

    /**
     * The implicit hydrogen count of the valence rules: the smallest usual
     * valence not below the bond order sum, minus that sum; 0 when none is,
     * or when an aromatic atom's sum exceeds its first usual valence.
     */
    int calcImplicitHcount() {
        // Atomic number 0, the special atoms 128-138 and query atoms have no valence rules, so
        // they get no implicit hydrogens.
        if (atno < 1 || atno >= SYMBOLS.length || isQuery()) {
            return 0;
        }
        // Counted in halves so that aromatic bonds, worth 1.5, stay integers.
        int twice = 0; // twice the bond order sum
        boolean aromatic = false;
        for (MolBond b : bonds) {
            int t = b.getType();
            aromatic |= t == 4;
            // Type 2 counts 2, type 3 counts 3, type 4 counts 1.5, and any other type counts as a
            // single bond.
            twice += t == 2 ? 4 : t == 3 ? 6 : t == 4 ? 3 : 2;
        }
        // Rounds a half up. Example: a benzene carbon with two aromatic bonds has twice = 6, sum =
        // 3, and valence 4 leaves 1 hydrogen; one aromatic and one single bond give twice = 5, sum
        // = 3.
        int sum = (twice + 1) / 2;
        // A valence property of 0 or more replaces the whole usual list with that one value.
        int[] valences = valenceProp >= 0 ? new int[] {valenceProp} : usualValences();
        for (int v : valences) {
            // The list is increasing, so the first valence that fits is the smallest. Example:
            // sulfur with two single bonds has sum = 2, uses 2 and gets no hydrogens.
            if (v >= sum) {
                return v - sum;
            }
            if (aromatic) {
                break; // thiophene S: no higher valence
            }
        }
        // When no valence fits, the count is 0, never negative.
        return 0;
    }

    /**
     * The usual valences of the atom in increasing order, shifted by its
     * charge and radical; empty for the elements without usual valences.
     */
    private int[] usualValences() {
        // mainGroup gives 0 for the d- and f-block elements, so they have no usual valences.
        int group = mainGroup(atno);
        if (group == 0) {
            return new int[0];
        }
        // Groups 13-18 have 3-8 valence electrons. A positive charge lowers e and a negative one
        // raises it: N+ has e = 4 like carbon, O- has e = 7.
        int e = (group > 2 ? group - 10 : group) - charge; // valence electrons
        // H and He fill a shell of 2, not 8.
        int octet = atno <= 2 ? 2 : 8;
        int base;
        // Outside 0 to octet no valence is given. He, in group 18, has e = 8 > 2 and so gets none.
        if (e < 0 || e > octet) {
            return new int[0];
        } else if (atno <= 2) {
            // For hydrogen, e = 1 gives 1, while H+ (e = 0) and H- (e = 2) both give 0.
            base = e <= 1 ? e : 2 - e;
        } else if (group <= 2) {
            // A group 1 or 2 atom with more than 2 electrons, through a negative charge, gets no
            // valence.
            if (e > 2) {
                return new int[0];
            }
            base = e;
        } else {
            // The valence is the electrons given up or the ones missing to the octet: C (4) gives
            // 4, N (5) 3, O (6) 2, F (7) 1.
            base = e <= 4 ? e : 8 - e;
        }
        // The low two bits of each radical code give the valence it uses: 1 gives 1; 2, 6 and 10
        // give 2; 3, 7 and 11 give 3. Example: a methyl radical (1) turns carbon's 4 into 3.
        int rad = radical & 3;
        List<Integer> l = new ArrayList<Integer>();
        // period 3 and below expand the octet by pairs, up to all electrons
        int max = atno > 10 && e > 4 ? e : base;
        // Examples: N gives 3 only; P (atno 15, e = 5) gives 3 and 5; S gives 2, 4 and 6; Cl gives
        // 1, 3, 5 and 7.
        for (int v = base; v <= max; v += 2) {
            // A radical larger than a valence drops that valence rather than making it negative.
            if (v - rad >= 0) {
                l.add(v - rad);
            }
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = l.get(i);
        }
        return r;
    }

    /** The group of a main-group element (1, 2 or 13-18), 0 for the others. */
    private static int mainGroup(int atno) {
        if (atno == 1) {
            return 1;
        }
        if (atno == 2) {
            return 18;
        }
        // First atomic numbers of periods 2-7; their lengths are 8, 8, 18, 18, 32 and 32.
        int[] periodStarts = {3, 11, 19, 37, 55, 87};
        // Scanned from the last period down, so the first start not above atno is the start of its
        // period.
        for (int p = periodStarts.length - 1; p >= 0; p--) {
            int s = periodStarts[p];
            if (atno >= s) {
                int k = atno - s;
                int len = p < 2 ? 8 : p < 4 ? 18 : 32;
                // The first two places of a period are groups 1 and 2.
                if (k < 2) {
                    return k + 1;
                }
                // The last six places are groups 13-18. Example: carbon, atno 6, has k = 3 in a
                // period of 8, so 18 - (7 - 3) = 14; gallium, atno 31, has k = 12 of 18, so 13.
                if (k >= len - 6) {
                    return 18 - (len - 1 - k);
                }
                // The places between are d- and f-block elements.
                return 0;
            }
        }
        return 0;
    }

    // --------------------------------------------------------- attachments

    /** Gets the S-group attachment: 0 none, 1 first, 2 second, 3 both. */
    public int getAttach() { return attach; }

    /** Sets the S-group attachment: 0 none, 1 first, 2 second, 3 both. */
    public void setAttach(int a) { attach = a; }

    /** Sets the S-group attachment of the atom in the given S-group (which may be null). */
    public void setAttach(int a, Sgroup sg) {
        // The field is set even when sg is null or not a superatom group.
        attach = a;
        if (sg instanceof SuperatomSgroup) {
            // Bit 1 is the first attachment point and bit 2 the second, so a = 3 adds both and a =
            // 0 adds none.
            for (int order = 1; order <= 2; order++) {
                if ((a & order) != 0) {
                    ((SuperatomSgroup) sg).addAttachmentPoint(this, order);
                }
            }
        }
    }

    /** Gets the R-group id of an R-group atom. */
    public int getRgroup() { return rgroup; }

    /** Sets the R-group id of an R-group atom. */
    public void setRgroup(int r) { rgroup = r; }

    /** Gets the attachment order of an R-group attachment point atom. */
    public int getRgroupAttachmentPointOrder() { return rgroupAttachmentPointOrder; }

    /** Sets the attachment order of an R-group attachment point atom. */
    public void setRgroupAttachmentPointOrder(int o) { rgroupAttachmentPointOrder = o; }

    // -------------------------------------------------------------- stereo

    /** Gets the stereo group type: 0 none, 1 absolute, 2 or, 3 and. */
    public int getStereoGroupType() { return stereoGroupType; }

    /** Sets the stereo group type: 0 none, 1 absolute, 2 or, 3 and. */
    public void setStereoGroupType(int t) { stereoGroupType = t; }

    /** Gets the stereo group number. */
    public int getStereoGroupNumber() { return stereoGroupNumber; }

    /** Sets the stereo group number. */
    public void setStereoGroupNumber(int n) { stereoGroupNumber = n; }

    /** Gets the reaction stereo: 0 none, 1 inversion, 2 retention. */
    public int getReactionStereo() { return reactionStereo; }

    /** Sets the reaction stereo: 0 none, 1 inversion, 2 retention. */
    public void setReactionStereo(int r) { reactionStereo = r; }

    /** Gets the bicyclo stereo descriptors, or null. */
    public BicycloStereoDescriptor[] getBicycloStereo() { return bicycloStereo; }

    /** Sets the bicyclo stereo descriptors (null for none). */
    public void setBicycloStereo(BicycloStereoDescriptor[] d) { bicycloStereo = d; }

    // ------------------------------------------------------------ residues

    /** Gets the residue type (1-20 for the amino acids, 0 none). */
    public int getResidueType() { return residueType; }

    /** Sets the residue type. */
    public void setResidueType(int t) { residueType = t; }

    /** Gets the residue sequence number. */
    public int getResidueSeq() { return residueSeq; }

    /** Sets the residue sequence number. */
    public void setResidueSeq(int s) { residueSeq = s; }

    /** Gets the residue atom id. */
    public int getResidueAtomId() { return residueAtomId; }

    /** Sets the residue atom id. */
    public void setResidueAtomId(int id) { residueAtomId = id; }

    // ------------------------------------------------------ display values

    /** Gets the atom map number. */
    public int getAtomMap() { return atomMap; }

    /** Sets the atom map number. */
    public void setAtomMap(int m) { atomMap = m; }

    /** Whether the isotope symbol (D, T) is preferred. */
    public boolean isSpecIsotopeSymbolPreferred() { return specIsotopeSymbolPreferred; }

    /** Sets whether the isotope symbol (D, T) is preferred. */
    public void setSpecIsotopeSymbolPreferred(boolean b) { specIsotopeSymbolPreferred = b; }

    /** Gets the alias string (the name of a pseudo atom), or null. */
    public String getAliasstr() { return aliasstr; }

    /** Sets the alias string (the name of a pseudo atom). */
    public void setAliasstr(String s) { aliasstr = s; }

    /** Gets the extra label, or null. */
    public String getExtraLabel() { return extraLabel; }

    /** Sets the extra label. */
    public void setExtraLabel(String s) { extraLabel = s; }

    // ---------------------------------------------------------- link nodes

    /** Gets the minimum number of link node repetitions (1 by default). */
    public int getMinRepetitions() { return minRepetitions; }

    /** Sets the minimum number of link node repetitions. */
    public void setMinRepetitions(int n) { minRepetitions = n; }

    /** Gets the maximum number of link node repetitions (1 by default). */
    public int getMaxRepetitions() { return maxRepetitions; }

    /** Sets the maximum number of link node repetitions. */
    public void setMaxRepetitions(int n) { maxRepetitions = n; }

    /**
     * Gets the ligand index of a link node outer atom.
     * @param i 0 or 1
     * @return the 0-based ligand index, -1 when not set
     */
    public int getLinkNodeOuterAtom(int i) { return linkNodeOuters[i]; }

    /**
     * Sets the ligand index of a link node outer atom.
     * @param i 0 or 1
     * @param ligandIndex the 0-based ligand index, -1 for none
     */
    public void setLinkNodeOuterAtom(int i, int ligandIndex) { linkNodeOuters[i] = ligandIndex; }

    // --------------------------------------------------------------- query

    /** Whether the atom is a query atom: 128-132, or an atom with a query string. */
    public boolean isQuery() {
        // A query string makes even an element a query atom, which sets its implicit hydrogen
        // count to 0.
        return (atno >= 128 && atno <= 132) || querystr != null;
    }

    /** Gets the elements of an atom list or NOT list, or null. */
    public int[] getList() { return list; }

    /** Sets the elements of an atom list or NOT list. */
    public void setList(int[] l) { list = l; }

    /** Gets the names of the query properties in the order they were set. */
    public String[] getQPropNames() {
        // A new array; changing it does not change the atom.
        return qprops.keySet().toArray(new String[qprops.size()]);
    }

    /** Gets a query property (an Integer or a String), or null. */
    public Object getQProp(String name) { return qprops.get(name); }

    /** Gets an integer query property, 0 when it is not set or not an integer. */
    public int getQPropAsInt(String name) {
        Object o = qprops.get(name);
        // A String value and a stored 0 both give 0; getQProp tells them apart.
        return o instanceof Integer ? (Integer) o : 0;
    }

    /** Sets a string query property; null removes it. */
    public void setQProp(String name, String value) {
        // Null removes the entry instead of storing null, so a null from getQProp means the
        // property is unset.
        if (value == null) {
            qprops.remove(name);
        } else {
            qprops.put(name, value);
        }
    }

    /** Sets an integer query property. */
    public void setQProp(String name, int value) { qprops.put(name, value); }

    /** Gets the query string, or null. */
    public String getQueryString() { return querystr; }

    /** Sets the query string (null for none). */
    public void setQuerystr(String s) { querystr = s; }

    // ---------------------------------------------------------- properties

    /** Gets the number of atom properties. */
    public int propertyCount() { return properties.size(); }

    /** Gets the atom property keys in insertion order. */
    public Set<String> propertyKeySet() { return properties.keySet(); }

    /** Gets an atom property, or null. */
    public Object getProperty(String key) { return properties.get(key); }

    /** Sets an atom property (the value may be null). */
    public void putProperty(String key, Object value) { properties.put(key, value); }
}
