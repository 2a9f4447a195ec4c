package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMoleculeMovie;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A document: a molecule and the graphical objects around it, document properties, page
 * settings and the colours, fonts and line thicknesses of the atom, bond and extra label sets.
 * Set colour modes: 0 default, 1 solid colour, 2 no change.
 */
public class MDocument {
    /** The number of atom, bond and extra label sets (set sequence numbers 0 to 63). */
    private static final int SET_COUNT = 64;

    private final List<MObject> objects = new ArrayList<MObject>();
    private MPropertyContainer props = new MPropertyContainer();
    private PageSettings pageSettings;
    private int[] atomSetColorModes = new int[SET_COUNT];
    private int[] atomSetRGBs = new int[SET_COUNT];
    private MFont[] atomSetFonts = new MFont[SET_COUNT];
    private int[] bondSetColorModes = new int[SET_COUNT];
    private int[] bondSetRGBs = new int[SET_COUNT];
    private double[] bondSetThicknesses = new double[SET_COUNT];
    private int[] extraLabelSetColorModes = new int[SET_COUNT];
    private long[] extraLabelSetRGBs = new long[SET_COUNT];
    private MFont[] extraLabelSetFonts = new MFont[SET_COUNT];

    /**
     * Creates a document whose first object is an MChemicalStruct of the molecule; the molecule
     * then lies in this document.
     * @param mol the molecule
     */
    public MDocument(Molecule mol) {
        objects.add(new MChemicalStruct(mol));
        mol.document = this;
    }

    /**
     * Adds an object after the others.
     * @param o the object
     */
    public void addObject(MObject o) {
        objects.add(o);
    }

    /**
     * Gives copy a copy of this document in which copy takes orig's place: the same objects in
     * the same order, an MChemicalStruct of copy instead of orig's, a clone of every other
     * structure and movie frame, and every point on an atom of one of them on the atom of its
     * copy with the same index in the graph union. Objects that refer to no such atom are shared.
     */
    void cloneFor(Molecule orig, Molecule copy) {
        MDocument d = copyWithout();
        d.props = new MPropertyContainer();
        props.copyInto(d.props, orig, copy);
        Map<Object, Object> map = new IdentityHashMap<Object, Object>();
        mapAtoms(map, orig, copy);
        for (MObject o : objects) {
            if (o instanceof MChemicalStruct) {
                Molecule m = (Molecule) ((MChemicalStruct) o).getMoleculeGraph();
                map.put(o, new MChemicalStruct(m == orig ? copy : mapAtoms(map, m, (Molecule) m.clone())));
            } else if (o instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie) o;
                Molecule[] frames = new Molecule[mm.getMoleculeCount()];
                for (int i = 0; i < frames.length; ++i) {
                    Molecule f = mm.getMolecule(i);
                    frames[i] = mapAtoms(map, f, (Molecule) f.clone());
                }
                map.put(o, new MMoleculeMovie(frames));
            }
        }
        // copy the objects whose points refer to an atom or to a copied object, until none is left
        boolean grown = true;
        while (grown) {
            grown = false;
            for (MObject o : objects) {
                if (!map.containsKey(o) && o.refersToAny(map)) {
                    map.put(o, o.copyObject());
                    grown = true;
                }
            }
        }
        for (MObject o : objects) {
            MObject c = (MObject) map.get(o);
            if (c != null && !(c instanceof MChemicalStruct)) {
                c.mapPoints(map);
            }
            d.objects.add(c != null ? c : o);
        }
        copy.document = d;
    }

    /** Maps every atom of orig's graph union on the atom of copy's with the same index; returns copy. */
    private static Molecule mapAtoms(Map<Object, Object> map, Molecule orig, Molecule copy) {
        MoleculeGraph ou = orig.getGraphUnion();
        MoleculeGraph cu = copy.getGraphUnion();
        for (int i = 0; i < ou.getAtomCount(); ++i) {
            map.put(ou.getAtom(i), cu.getAtom(i));
        }
        return copy;
    }

    /** A copy of the settings of this document, without objects and properties. */
    private MDocument copyWithout() {
        MDocument d = new MDocument();
        d.pageSettings = pageSettings;
        d.atomSetColorModes = atomSetColorModes.clone();
        d.atomSetRGBs = atomSetRGBs.clone();
        d.atomSetFonts = atomSetFonts.clone();
        d.bondSetColorModes = bondSetColorModes.clone();
        d.bondSetRGBs = bondSetRGBs.clone();
        d.bondSetThicknesses = bondSetThicknesses.clone();
        d.extraLabelSetColorModes = extraLabelSetColorModes.clone();
        d.extraLabelSetRGBs = extraLabelSetRGBs.clone();
        d.extraLabelSetFonts = extraLabelSetFonts.clone();
        return d;
    }

    private MDocument() {
    }

    /**
     * Returns the document properties.
     * @return the property container
     */
    public MPropertyContainer properties() {
        return props;
    }

    /**
     * Returns the number of objects.
     * @return the object count
     */
    public int getObjectCount() {
        return objects.size();
    }

    /**
     * Returns an object.
     * @param i the index
     * @return the i-th object
     */
    public MObject getObject(int i) {
        return objects.get(i);
    }

    /**
     * Returns the index of an object.
     * @param o the object
     * @return its index, or -1 if it is not in the document
     */
    public int indexOf(MObject o) {
        return objects.indexOf(o);
    }

    /**
     * Returns the page settings.
     * @return the settings, or null if none were set
     */
    public PageSettings getPageSettings() {
        return pageSettings;
    }

    /**
     * Sets the page settings.
     * @param ps the settings
     */
    public void setPageSettings(PageSettings ps) {
        pageSettings = ps;
    }

    /**
     * Returns the colour mode of an atom set.
     * @param set the set sequence number
     * @return 0 default, 1 solid colour, 2 no change
     */
    public int getAtomSetColorMode(int set) {
        return atomSetColorModes[set];
    }

    /**
     * Sets the colour mode of an atom set.
     * @param set the set sequence number
     * @param mode 0 default, 1 solid colour, 2 no change
     */
    public void setAtomSetColorMode(int set, int mode) {
        atomSetColorModes[set] = mode;
    }

    /**
     * Returns the colour of an atom set.
     * @param set the set sequence number
     * @return the RGB value
     */
    public int getAtomSetRGB(int set) {
        return atomSetRGBs[set];
    }

    /**
     * Sets the colour of an atom set, used in colour mode 1.
     * @param set the set sequence number
     * @param rgb the RGB value
     */
    public void setAtomSetRGB(int set, int rgb) {
        atomSetRGBs[set] = rgb;
    }

    /**
     * Returns the font of an atom set.
     * @param set the set sequence number
     * @return the font, or null if none was set
     */
    public MFont getAtomSetFont(int set) {
        return atomSetFonts[set];
    }

    /**
     * Sets the font of an atom set.
     * @param set the set sequence number
     * @param font the font
     */
    public void setAtomSetFont(int set, MFont font) {
        atomSetFonts[set] = font;
    }

    /**
     * Returns the colour mode of a bond set.
     * @param set the set sequence number
     * @return 0 default, 1 solid colour, 2 no change
     */
    public int getBondSetColorMode(int set) {
        return bondSetColorModes[set];
    }

    /**
     * Sets the colour mode of a bond set.
     * @param set the set sequence number
     * @param mode 0 default, 1 solid colour, 2 no change
     */
    public void setBondSetColorMode(int set, int mode) {
        bondSetColorModes[set] = mode;
    }

    /**
     * Returns the colour of a bond set.
     * @param set the set sequence number
     * @return the RGB value
     */
    public int getBondSetRGB(int set) {
        return bondSetRGBs[set];
    }

    /**
     * Sets the colour of a bond set, used in colour mode 1.
     * @param set the set sequence number
     * @param rgb the RGB value
     */
    public void setBondSetRGB(int set, int rgb) {
        bondSetRGBs[set] = rgb;
    }

    /**
     * Returns the line thickness of a bond set.
     * @param set the set sequence number
     * @return the thickness, 0 if none was set
     */
    public double getBondSetThickness(int set) {
        return bondSetThicknesses[set];
    }

    /**
     * Sets the line thickness of a bond set.
     * @param set the set sequence number
     * @param thickness the thickness
     */
    public void setBondSetThickness(int set, double thickness) {
        bondSetThicknesses[set] = thickness;
    }

    /**
     * Returns the colour mode of an extra label set.
     * @param set the set sequence number
     * @return 0 default, 1 solid colour, 2 no change
     */
    public int getExtraLabelSetColorMode(int set) {
        return extraLabelSetColorModes[set];
    }

    /**
     * Sets the colour mode of an extra label set.
     * @param set the set sequence number
     * @param mode 0 default, 1 solid colour, 2 no change
     */
    public void setExtraLabelSetColorMode(int set, int mode) {
        extraLabelSetColorModes[set] = mode;
    }

    /**
     * Returns the two colours of an extra label set, packed in a long;
     * {@link MolAtom#getExtraLabelColor(long, int)} unpacks them.
     * @param set the set sequence number
     * @return the first RGB in the low 32 bits, the second in the high 32 bits
     */
    public long getExtraLabelSetRGBs(int set) {
        return extraLabelSetRGBs[set];
    }

    /**
     * Sets the two colours of an extra label set, used in colour mode 1.
     * @param set the set sequence number
     * @param rgb1 the first RGB value
     * @param rgb2 the second RGB value, 0 for none
     */
    public void setExtraLabelSetRGBs(int set, int rgb1, int rgb2) {
        extraLabelSetRGBs[set] = (rgb1 & 0xffffffffL) | ((long) rgb2 << 32);
    }

    /**
     * Returns the font of an extra label set.
     * @param set the set sequence number
     * @return the font, or null if none was set
     */
    public MFont getExtraLabelSetFont(int set) {
        return extraLabelSetFonts[set];
    }

    /**
     * Sets the font of an extra label set.
     * @param set the set sequence number
     * @param font the font
     */
    public void setExtraLabelSetFont(int set, MFont font) {
        extraLabelSetFonts[set] = font;
    }
}
