package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A data S-group: a named data field attached to atoms, with its display and
 * query settings.
 */
public class DataSgroup extends Sgroup {
    /**
     * "" rather than null, unlike units, queryCode, queryOp and context, which start null.
     */
    private String fieldName = "";
    private int fieldType;
    private String units;
    private double x;
    private double y;
    private boolean dataDetached = true;
    private boolean absolutePlacement = true;
    private boolean unitDisplayed;
    private int displayedChars;
    private int displayedLines;
    /**
     * A blank tag cannot be told apart from no tag.
     */
    private char tag = ' ';
    private int pos;
    private String queryCode;
    private String queryOp;
    private String context;
    private final List<String> dataLines = new ArrayList<String>();

    /**
     * Creates a data S-group and registers it in the molecule.
     * @param mol the parent molecule
     */
    public DataSgroup(Molecule mol) {
        super(mol, SgroupType.DATA);
    }

    /** Gets the field name ("" by default). */
    public String getFieldName() {
        return fieldName;
    }

    /** Sets the field name. */
    public void setFieldName(String s) {
        fieldName = s;
    }

    /** Gets the field type: 0 none, 1 formatted, 2 numeric, 3 text, 4 unformatted. */
    public int getFieldType() {
        return fieldType;
    }

    /** Sets the field type: 0 none, 1 formatted, 2 numeric, 3 text, 4 unformatted. */
    public void setFieldType(int t) {
        // Any int is stored; the 0 to 4 range is not checked.
        fieldType = t;
    }

    /** Gets the units, or null. */
    public String getUnits() {
        return units;
    }

    /** Sets the units (null: none). */
    public void setUnits(String s) {
        units = s;
    }

    /** Gets the x coordinate of the data label. */
    public double getX() {
        return x;
    }

    /** Sets the x coordinate of the data label. */
    public void setX(double v) {
        // Read as absolute or relative according to isAbsolutePlacement.
        x = v;
    }

    /** Gets the y coordinate of the data label. */
    public double getY() {
        return y;
    }

    /** Sets the y coordinate of the data label. */
    public void setY(double v) {
        y = v;
    }

    /** Tells whether the data is shown detached from the atoms (true by default). */
    public boolean isDataDetached() {
        return dataDetached;
    }

    /** Sets whether the data is shown detached from the atoms. */
    public void setDataDetached(boolean b) {
        dataDetached = b;
    }

    /** Tells whether the data label is placed at absolute coordinates (true by default), else relative. */
    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    /** Sets whether the data label is placed at absolute coordinates. */
    public void setAbsolutePlacement(boolean b) {
        absolutePlacement = b;
    }

    /** Tells whether the units are displayed. */
    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    /** Sets whether the units are displayed. */
    public void setUnitDisplayed(boolean b) {
        unitDisplayed = b;
    }

    /** Gets the number of displayed characters per line (0: no limit). */
    public int getDisplayedChars() {
        return displayedChars;
    }

    /** Sets the number of displayed characters per line (0: no limit). */
    public void setDisplayedChars(int n) {
        displayedChars = n;
    }

    /** Gets the number of displayed lines (0: all). */
    public int getDisplayedLines() {
        return displayedLines;
    }

    /** Sets the number of displayed lines (0: all). */
    public void setDisplayedLines(int n) {
        displayedLines = n;
    }

    /** Gets the tag character (' ' for none). */
    public char getTag() {
        return tag;
    }

    /** Sets the tag character (' ' for none). */
    public void setTag(char c) {
        tag = c;
    }

    /** Gets the display position (0 by default). */
    public int getPos() {
        return pos;
    }

    /** Sets the display position. */
    public void setPos(int p) {
        pos = p;
    }

    /** Gets the query code, or null. */
    public String getQueryCode() {
        return queryCode;
    }

    /** Sets the query code (null: none). */
    public void setQueryCode(String s) {
        queryCode = s;
    }

    /** Gets the query operator, or null. */
    public String getQueryOp() {
        return queryOp;
    }

    /** Sets the query operator (null: none). */
    public void setQueryOp(String s) {
        queryOp = s;
    }

    /** Gets the context, or null. */
    public String getContext() {
        return context;
    }

    /** Sets the context (null: none). */
    public void setContext(String s) {
        context = s;
    }

    /** Gets the number of data lines. */
    public int getDataLineCount() {
        return dataLines.size();
    }

    /** Gets the i-th data line. */
    public String getDataLine(int i) {
        // i must be in 0 to getDataLineCount()-1.
        return dataLines.get(i);
    }

    /** Sets the data; its lines are separated by newlines (null: no data). */
    public void setData(String s) {
        // Cleared first, so new data replaces the old lines rather than adding to them.
        dataLines.clear();
        if (s != null) {
            // The limit -1 keeps trailing empty lines: "a\nb\n" gives "a", "b" and "". An empty
            // string gives one empty line. With "\r\n" endings, a '\r' stays at the end of each
            // line.
            dataLines.addAll(Arrays.asList(s.split("\n", -1)));
        }
    }

    /**
     * The constructor registers the copy in dst. No field refers to an atom or bond, so the maps
     * are not needed. The strings are shared, as strings are immutable.
     */
    @Override
    protected Sgroup cloneIn(Molecule dst, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        DataSgroup c = new DataSgroup(dst);
        c.fieldName = fieldName;
        c.fieldType = fieldType;
        c.units = units;
        c.x = x;
        c.y = y;
        c.dataDetached = dataDetached;
        c.absolutePlacement = absolutePlacement;
        c.unitDisplayed = unitDisplayed;
        c.displayedChars = displayedChars;
        c.displayedLines = displayedLines;
        c.tag = tag;
        c.pos = pos;
        c.queryCode = queryCode;
        c.queryOp = queryOp;
        c.context = context;
        // Copies the lines into the copy's own list, so setData on either group leaves the other
        // unchanged.
        c.dataLines.addAll(dataLines);
        return c;
    }
}
