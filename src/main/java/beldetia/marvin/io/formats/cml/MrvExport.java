/*
 * Serialises molecules, reactions, R-group molecules and whole documents into the MRV XML dialect,
 * building on the XML writer and hooks of CMLExport. open optionally writes a header of GUI
 * properties, and convert works on a cloned molecule: it flattens hierarchic properties, sorts
 * Sgroup crossing bonds and contracts the molecule for the GUI, then convert0 writes an MDocument
 * element with palette and page attributes followed by each document object. The overridden hooks
 * add MRV-specific attributes for atoms, bonds, Sgroups, arrows, bicyclo stereo and selection, in
 * per-atom or atom-array form. Objects and atoms are cross-referenced by 1-based ids such as "o3"
 * and "m2.a5" that come from document and molecule positions. The exportSelection flag, set by
 * setExportSelection or the 'S' option, decides whether any "isSelected" output is produced.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.ColorPrinter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.util.AttachmentConverter;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.stream.XMLStreamException;

@SuppressWarnings("serial")
public class MrvExport extends CMLExport implements MrvReservedWords {
    /**
     * Both constructors store this version in fileFormatVersion, and getFileFormatVersion returns
     * it, so the static answer matches what every instance holds.
     */
    private static String MRV_FILE_FORMAT_VERSION = "6.0";

    // GUI properties written to the header when no other properties are given
    protected MPropertyContainer globalGUIProperties;
    /**
     * Decides every "isSelected" output: object attributes in appendMObject and both forms of
     * writeSelectionInformation. It is set by the setter or by the 'S' option in parseOption, and
     * initExporterWithSameOptions copies it.
     */
    private boolean exportSelection = false;

    /**
     * The format name and version are assigned after super(), so these values replace whatever the
     * parent constructor stored in the same fields.
     */
    public MrvExport() throws MolExportException {
        super();
        theFormat = "mrv";
        fileFormatVersion = MRV_FILE_FORMAT_VERSION;
    }

    /**
     * Like the no-argument constructor, but passes the encoding name to the parent.
     */
    public MrvExport(String enc) throws MolExportException {
        super(enc);
        theFormat = "mrv";
        fileFormatVersion = MRV_FILE_FORMAT_VERSION;
    }

    public static String getFileFormatVersion() {
        return MRV_FILE_FORMAT_VERSION;
    }

    public boolean isExportSelection() {
        return exportSelection;
    }

    /**
     * If set true, the selection state of atoms and objects is exported.
     * @param exportSelection if set true, the "isSelected" attributes are written.
     */
    public void setExportSelection(boolean exportSelection) {
        this.exportSelection = exportSelection;
    }

    /**
     * The parent is asked for a fixed subset of its "cml" options, whatever optnames was given,
     * and then the MRV-specific descriptors are added for the caller's fmtname and optnames. Both
     * calls append to the same list l.
     */
    @Override
    protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
        super.getOptionDescriptors("cml", "a_gen a_bas -a H -H P C{1-9} I BOM", l);
        // The bundle is looked up by this class's name with a null second argument.
        ResourceBundle rc = LocaleUtil.getResourceBundle(MrvExport.class.getName(), null);
        this.getOptionDescriptors(rc, fmtname, optnames, l);
    }

// Attributes
    
    @Override
    protected void writeFormatSpecificAttributes() throws XMLStreamException {
        //no format specific attributes
    }
// Headers
    @Override
    public Object open(String fmtopts) throws MolExportException {
        // Delegates with the global GUI properties. When they are null, guiPropertiesToBeSaved
        // returns false and no header is written.
        return open(fmtopts, globalGUIProperties);
    }

    /**
     * The parent's result is cast to String, so the parent's open has to return a String here.
     * After that the header is written and the text that printToString gives is appended.
     */
    @Override
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        String result = (String) super.open(fmtopts, props);
        // Set after the parent's open has run, so atom-array output is on for MRV whatever the
        // parent left in this field.
        useAtomArray = true;
        // True only for a non-null container whose "saveproperties" entry is a boolean property
        // that is set.
        if (guiPropertiesToBeSaved(props)) {
            try {
                doSaveProperties(props);
                writeNewLineToStream();
            } catch (XMLStreamException e) {
                // XML writer failures are wrapped, so callers of open only deal with
                // MolExportException.
                throw new MolExportException(e);
            }
        }
        return result + this.printToString();
    }
    
    
    /**
     * Identity hook: MRV keeps property keys exactly as given.
     */
    @Override
    protected String modifyPropertyKeyCallback(String key){
        return key;
    }

    /**
     * Encloses the GUI property list in an MRV_HEADER element. If the container is empty the
     * header element is written with nothing inside.
     */
    private void doSaveProperties(MPropertyContainer guiProperties) throws XMLStreamException, MolExportException {
        xmlStreamWriter.writeStartElement(MRV_HEADER);
        appendGlobalPropertyList(guiProperties, "marvin");
        xmlStreamWriter.writeEndElement();
    }

    /**
     * Walks the container by index and looks each key up again by name. Entries that props.isValid
     * rejects produce no element, and a container of size 0 produces nothing at all, not even the
     * list element. Each value is turned into text by propertyToString together with its
     * container.
     */
    protected void appendGlobalPropertyList(MPropertyContainer props, String dictName) throws XMLStreamException, MolExportException {
        int nprop = props.size();
        if (nprop == 0) {
            return;
        }
        xmlStreamWriter.writeStartElement(GUIPROPERTY_LIST);
        for (int i = 0; i < nprop; ++i) {
            String key = props.getKey(i);
            MProp val = props.get(key);
            if (props.isValid(val)) {
                xmlStreamWriter.writeStartElement(GUIPROPERTY);
                xmlStreamWriter.writeAttribute(NAME_ATTR, key);
                String xsdtype = val.getPropXSDType();
                // Only non-string types get a datatype. For example, a property whose XSD type is
                // "boolean" is written with datatype "xsd:boolean", while "string" in any letter
                // case gets no datatype attribute.
                if (!xsdtype.equalsIgnoreCase("string")) {
                    xmlStreamWriter.writeAttribute(DATATYPE_ATTR, "xsd:" + xsdtype);
                }
                xmlStreamWriter.writeAttribute(VALUE_ATTR, propertyToString(val, props));
                xmlStreamWriter.writeEndElement();
            }
        }
        xmlStreamWriter.writeEndElement();
    }

    /**
     * Returns false for a null container or a missing "saveproperties" key. The entry is cast to
     * MBooleanProp, so any other property type stored under that key throws ClassCastException.
     */
    private boolean guiPropertiesToBeSaved(MPropertyContainer guiProperties) {
        boolean saveProps = false;
        if (guiProperties != null) {
            MBooleanProp doSave = (MBooleanProp) guiProperties.get("saveproperties");
            if (doSave != null) {
                saveProps = doSave.booleanValue();
            }
        }
        return saveProps;
    }

// Molecules and reaction containing a single molecule
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // mol is reassigned to the result of cloneMoleculeWithDocument, so every change below goes
        // through that returned molecule and not through the argument reference.
        mol = mol.cloneMoleculeWithDocument();

        MPropertyContainer props = mol.properties();
        // The hierarchic state is recorded before flattening so that the finally block can call
        // hierarchize again, even when writing fails.
        boolean hierarchic = props.isHierarchic();
        boolean guicontracted = mol.isGUIContracted();
        if (hierarchic) {
            props.flatten(); // flatten hierarchic properties for the export
        }

        // Valence checking is switched off only while the Sgroup crossing bonds are sorted, then
        // restored to its previous setting. The sorting happens before any output is written.
        boolean isValenceCheckOn = mol.isValenceCheckEnabled();
        mol.setValenceCheckEnabled(false);
        mol.sortSgroupXBonds();
        mol.setValenceCheckEnabled(isValenceCheckOn);

        // The GUI-contracted flag is set only if it was off, and it is reset in finally only in
        // that case. A molecule that was already contracted is left as it was.
        if (!guicontracted) {
            mol.setGUIContracted(true);
        }
        try {
            // Any XMLStreamException is rethrown as MolExportException, while finally still
            // restores the contraction and property state.
            convert0(mol);
        } catch (XMLStreamException e) {
            throw new MolExportException(e);
        } finally {
            if (!guicontracted) {
                mol.setGUIContracted(false);
            }
            if (hierarchic) {
                props.hierarchize();
            }
        }
        // A trailing newline is written, and the text that printToString returns is the result for
        // this molecule.
        writeNewLineToStream();
        return printToString();
    }

    /**
     * Without a document, only the molecule's chemical structure goes inside MDocument. With a
     * document, the palette and page settings are written as attributes first, because an XML
     * writer accepts attributes only before child content. Then come the document property list
     * and each object in index order.
     */
    private void convert0(Molecule mol) throws MolExportException, XMLStreamException {
        MDocument doc = mol.getDocument();
        xmlStreamWriter.writeStartElement("MDocument");
        
        if (doc == null) {
            appendChemicalStruct(mol);
        } else {
            writeSetPaletteAttrs(doc);
            writePageSettingsAttrs(doc);
            appendPropertyList(doc.properties());

            // add all the objects
            for (int i = 0; i < doc.getObjectCount(); ++i) {
                // The loop index becomes the object id "o"+(i+1) in appendMObject. lineRef and
                // rectRef in appendPoint use doc.indexOf with the same numbering, so references
                // point to the right object.
                MObject o = doc.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MChemicalStruct mo = (MChemicalStruct) o;
                    Molecule m = (Molecule) mo.getMoleculeGraph();
                    // A structure is left out only when it is empty, has no properties and has an
                    // empty name. Its index is still used up, so the ids of later objects do not
                    // shift.
                    if (!(m.isEmpty() && m.getPropertyCount() == 0 && m.getName().isEmpty())) {
                        appendChemicalStruct(m);
                    }
                } else if (o instanceof MMoleculeMovie) {
                    MMoleculeMovie mmm = (MMoleculeMovie) o;
                    appendMoleculeMovie(mmm);
                } else {
                    // Any object that is neither a structure nor a movie is written generically
                    // from its attribute keys and points.
                    appendMObject(doc, o, i);
                }
            }
        }
        xmlStreamWriter.writeEndElement();
    }

    /**
     * The element name is the runtime class name with the "beldetia.struc.graphics." prefix
     * removed, so an MPolyline becomes "MPolyline". Classes from other packages keep their fully
     * qualified name, and nested classes keep Java's '$' separator. An index of -1, used for
     * Sgroup brackets, means no id attribute is written.
     */
    private void appendMObject(MDocument doc, MObject o, int index) throws XMLStreamException, MolExportException {
        String s = o.getClass().getName();
        List<String> attrs = new ArrayList<String>();
        if (s.startsWith("beldetia.struc.graphics.")) {
            s = s.substring("beldetia.struc.graphics.".length());
        }
        xmlStreamWriter.writeStartElement(s);

        if (index != -1) {
            xmlStreamWriter.writeAttribute("id", "o" + (index + 1));
        }
        attrs.clear();
        // Plain attributes come from the keys the object lists. Null values are skipped, and
        // "isSelected" is written only when exportSelection is on.
        o.addAttributeKeys(attrs);
        for (int j = 0; j < attrs.size(); ++j) {
            String key = attrs.get(j);
            String v = o.getAttribute(key);
            if (key.equals("isSelected") && !exportSelection) {
                continue;
            }
            if (v != null) {
                xmlStreamWriter.writeAttribute(key, v);
            }
        }

        attrs.clear();
        o.addCdataAttributeKeys(attrs); // in an element
        // Keys listed as CDATA attributes become child Field elements, and points become child
        // point elements. Both are elements, so they come after all plain attributes.
        int nc = attrs.size();
        int np = o.getPointCount();
        // With no CDATA keys and no points, the element is closed at once. Otherwise all Field
        // children are written before the point children.
        if (np == 0 && nc == 0) {
            xmlStreamWriter.writeEndElement();
        } else {
            for (int j = 0; j < nc; ++j) {
                String key = attrs.get(j);
                String v = o.getAttribute(key);
                xmlStreamWriter.writeStartElement("Field");
                xmlStreamWriter.writeAttribute("name", key);
                // Each Field element carries the key as its name attribute and the value written
                // by writeData as its content.
                writeData(v);
                xmlStreamWriter.writeEndElement();
            }

            for (int j = 0; j < np; ++j) {
                MPoint p = o.getPoint(j);
                // appendPoint resolves atom-bound and sticky points against doc, so doc must be
                // the document that holds the referenced atoms, lines and rectangles.
                appendPoint(p, doc);
            }
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * Always true for MRV, which writes a whole MDocument.
     */
    public boolean isDocumentExport() {
        return true;
    }
    
    /**
     * Computes a 0-based molecule number across the whole document plus the atom's index in its
     * parent graph. Structures are counted in object order: a plain molecule counts 1, a reaction
     * counts all its components, and an R-group molecule counts its root (or the root reaction's
     * components) plus every R-group member. When the structure containing the atom is found, the
     * parent's position inside it is added to the count.
     */
    private int[] findMolAtomIds(MDocument doc, MolAtom a, String errtail) 
                 throws MolExportException{
        MoleculeGraph ma = a.getParent();
        // An atom without a parent graph fails at once, before any counting.
        if(ma==null) throw new MolExportException("atom without parent: "+a);
        // atomId is -1 when the parent does not list the atom, and the final check catches that.
        int molcount = 0, molId = -1, atomId = ma.indexOf(a);
        // Example: object 0 is a plain molecule, so molcount becomes 1. Object 1 is an RgMolecule
        // with a plain root and one R-group of two members, so molcount becomes 4. The atom is in
        // the simple molecule of object 2, so k is 0 and molId is 4, which callers write as "m5".
        for(int j=0;j<doc.getObjectCount();j++) {
            MObject mo = doc.getObject(j);
            if(mo instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct)mo;
                MoleculeGraph m = mcs.getMoleculeGraph();
                // Only MChemicalStruct objects take part in the count. Graphics and molecule
                // movies add nothing to it.
                if (mcs.containsAtom(a)) {
                    int k = getMoleculeId(m, ma);
                    molId = molcount + k;
                    break;
                } else if (m instanceof RgMolecule) {
                    RgMolecule rgm = (RgMolecule) m;
                    // The counting here has to follow the numbering in getMoleculeId, or molecule
                    // ids in references would point to the wrong molecule.
                    molcount += rgm.getRoot() instanceof RxnMolecule ? countMolecules(rgm.getRoot()) : 1;
                    for (int i = 0; i < rgm.getRgroupCount(); i++) {
                        molcount += rgm.getRgroupMemberCount(i);
                    }
                } else {
                    molcount += m instanceof RxnMolecule ? countMolecules(m) : 1;
                }
            }
        }
        // A negative value for either index raises an exception whose message names the atom and
        // the caller's errtail context.
        if (atomId<0 || molId<0){
            throw new MolExportException("document does not contain "+a+" "+errtail);
        }
        // Both values are 0-based, and callers add 1 when building "m"/".a" references.
        return new int[]{molId, atomId};
    }
    
    /**
     * @param main RxnMolecule
     * @return the number of Molecules in a RxnMolecule
     */
    private static int countMolecules(MoleculeGraph main) {
        int count = 0;
        RxnMolecule rxn = (RxnMolecule) main;
        for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
            int f = REACTION_LIST_IDS[i];
            count += rxn.getComponentCount(f);
        }
        return count;
    }
    
    /**
     * Returns the Id of a Molecule in a Molecule/RgMolecule/RxnMolecule.
     * @param main the parent Molecule
     * @param m The molecular part to be found in main
     * @return The id of m in the parent molecule. 
     */
    private static int getMoleculeId(MoleculeGraph main, MoleculeGraph m) {
        int count = 0;
        if (main instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) main;
            for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
                int f = REACTION_LIST_IDS[i];
                int n = rxn.getComponentCount(f);
                for (int j = 0; j < n; j++) {
                    Molecule mj = rxn.getComponent(f, j);
                    if (mj == m) {
                        return count;
                    }
                    count++;
                }
            }
        } else if (main instanceof RgMolecule) {
            // Example: an RgMolecule with a plain root, group 0 = [A, B] and group 1 = [C],
            // searched for C. The root does not match, so count is 1. A and B do not match, so
            // count goes to 2 and then 3. C matches and 3 is returned.
            RgMolecule rgmol = (RgMolecule) main;
            Molecule root = rgmol.getRoot();
            if (root == m) {
                return count;
            }
            // A root reaction is searched first. A hit there is relative to the root, which starts
            // at 0, so it is also the overall index. Otherwise all of the root's components are
            // skipped in the count.
            if (root instanceof RxnMolecule) {
                int i = getMoleculeId(root, m);
                if (i >= 0) {
                    return i;
                }
                count += countMolecules(root);
            } else {
                count++;
            }
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                    Molecule rg = rgmol.getRgroupMember(i, j);
                    if (rg == m) {
                        return count;
                    }
                    count++;
                }
            }
        } else {
            // a simple molecule is the first and only one
            return 0;
        }
        return -1;
    }
    
    /**
     * Handles four special point kinds and one fallback. Atom-set points list atom references and
     * weights. Sticky mid and rectangle points refer to their parent object by document index.
     * Electron-flow base points refer to one atom. Every other point is written as coordinates.
     */
    private void appendPoint(MPoint p, MDocument doc) throws XMLStreamException, MolExportException {
        if (p instanceof MAtomSetPoint) {
            MAtomSetPoint acp = (MAtomSetPoint) p;
            MolAtom[] atoms = acp.getAtoms();
            double[] weights = acp.getWeights();

            xmlStreamWriter.writeStartElement("MAtomSetPoint");
            StringBuilder atomSbuf = new StringBuilder();
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = atoms[i];
                if(i>0) atomSbuf.append(' ');
                // References are 1-based: an atom at index 2 in the second counted molecule (ids
                // {1, 2}) is written "m2.a3", and several atoms are separated by spaces.
                int[] ids = findMolAtomIds(doc, a, "("+i+") in MAtomSetPoint");
                atomSbuf.append('m');
                atomSbuf.append(ids[0]+1);
                atomSbuf.append(".a");
                atomSbuf.append(ids[1]+1);
            }
            xmlStreamWriter.writeAttribute("atomRefs", atomSbuf.toString());
            appendWeights(weights);
            xmlStreamWriter.writeEndElement();
        } else if ((p instanceof MMidPoint.Sticky) && (doc.indexOf(((MMidPoint) p).getParentLine()) > 0)) {
            MMidPoint mp = (MMidPoint) p;

            xmlStreamWriter.writeStartElement("MMidPoint");
            int pos = mp.getPositionInPolyline();
            // A position of 0 is left out. For example, position 2 is written as pos="2".
            if (pos != 0) {
                xmlStreamWriter.writeAttribute("pos", String.valueOf(pos));
            }
            int index = doc.indexOf(mp.getParentLine());
            // Uses the same scheme as the object ids in appendMObject: a parent line at index 3 is
            // referenced as "o4".
            xmlStreamWriter.writeAttribute("lineRef", "o" + (index + 1));
            xmlStreamWriter.writeEndElement();
        } else if ((p instanceof MRectanglePoint.Sticky) && (doc.indexOf(((MRectanglePoint) p).getParentRect()) > 0)) {
            MRectanglePoint rp = (MRectanglePoint) p;

            xmlStreamWriter.writeStartElement("MRectanglePoint");
            // Unlike MMidPoint, the rectangle position is written even when it is 0.
            xmlStreamWriter.writeAttribute("pos", String.valueOf(rp.getPositionInRect()));
            int index = doc.indexOf(rp.getParentRect());
            xmlStreamWriter.writeAttribute("rectRef", "o" + (index + 1));
            xmlStreamWriter.writeEndElement();
        } else if (p instanceof MEFlowBasePoint) {
            MEFlowBasePoint mp = (MEFlowBasePoint) p;
            xmlStreamWriter.writeStartElement("MEFlowBasePoint");
            StringBuilder atomSbuf = new StringBuilder();
            // The errtail text is used only in the exception message when the atom cannot be
            // located.
            int[] ids = findMolAtomIds(doc, mp.getAtom(), "in MEFlowBasePoint");
            atomSbuf.append('m');
            atomSbuf.append(ids[0]+1);
            atomSbuf.append(".a");
            atomSbuf.append(ids[1]+1);
            
            xmlStreamWriter.writeAttribute("atomRef", atomSbuf.toString());
            xmlStreamWriter.writeEndElement();
        } else {
            // Fallback for every other point, including mid and rectangle points that are not
            // sticky. z is left out when it is exactly 0.0, so 2D points carry only x and y.
            xmlStreamWriter.writeStartElement("MPoint");
            DPoint3 q = p.getLocation();
            xmlStreamWriter.writeAttribute("x", truncateNumber(q.x));
            xmlStreamWriter.writeAttribute("y", truncateNumber(q.y));
            if (q.z != 0.0) {
                xmlStreamWriter.writeAttribute("z", truncateNumber(q.z));
            }
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * A null array writes no attribute. Otherwise the values from Double.toString are separated by
     * single spaces, so {0.5, 0.25} gives "0.5 0.25", and an empty array gives an empty attribute.
     */
    private void appendWeights(double[] weights) throws XMLStreamException {
        if (weights != null) {
            String value = "";
            for (int i = 0; i < weights.length; ++i) {
                value = value.concat(Double.toString(weights[i]));
                if(i != weights.length - 1) {
                    value = value.concat(" ");
                }
            }
            xmlStreamWriter.writeAttribute("weights", value);
        }
    }
    
    /**
     * Each frame becomes its own MChemicalStruct element, in frame order. findMolAtomIds does not
     * count these frames.
     */
    private void appendMoleculeMovie(MMoleculeMovie mmm) throws XMLStreamException, MolExportException {
        xmlStreamWriter.writeStartElement("MMoleculeMovie");
        for (int i = 0; i < mmm.getMoleculeCount(); ++i) {
            appendChemicalStruct(mmm.getMolecule(i));
        }
        xmlStreamWriter.writeEndElement();
    }

    /**
     * Writes attributes only when page settings exist and are enabled, and must run before any
     * child element of MDocument is written. The selected page is stored 0-based and written
     * 1-based: page 0 is written as "1".
     */
    private void writePageSettingsAttrs(MDocument doc) throws XMLStreamException {
        PageSettings ps = doc.getPageSettings();
        if (ps != null && ps.isEnabled()) {
            xmlStreamWriter.writeAttribute("multipageEnabled", String.valueOf(ps.isEnabled()));
            xmlStreamWriter.writeAttribute("multipageSelectedPage", String.valueOf(ps.getSelectedPage() + 1));
            xmlStreamWriter.writeAttribute("multipageColumnCount", String.valueOf(ps.getColumnCount()));
            xmlStreamWriter.writeAttribute("multipageRowCount", String.valueOf(ps.getRowCount()));
            xmlStreamWriter.writeAttribute("multipageWidth", String.valueOf(ps.getWidth()));
            xmlStreamWriter.writeAttribute("multipageHeight", String.valueOf(ps.getHeight()));
            xmlStreamWriter.writeAttribute("multipageLeft", String.valueOf(ps.getLeftMargin()));
            xmlStreamWriter.writeAttribute("multipageRight", String.valueOf(ps.getRightMargin()));
            xmlStreamWriter.writeAttribute("multipageTop", String.valueOf(ps.getTopMargin()));
            xmlStreamWriter.writeAttribute("multipageBottom", String.valueOf(ps.getBottomMargin()));
        }
    }

    /**
     * Used for bond line colors
     * @param i set number
     * @param rgb color
     * @return 
     */
    private static String makeColorString(int i, int rgb) {
        return String.valueOf(i) + ":" + ColorPrinter.toString(rgb);
    }

    /**
     * Used for atom label colors (2 colors are possible)
     * @param i set number
     * @param rgbs two packed colors
     * @return 
     */
    private static String makeColorString(int i, long rgbs) {
        //assume there are up to 2 colors only stored in rgbs
        int rgb1 = MolAtom.getExtraLabelColor(rgbs, 0);
        // Only two packed colors are read. The second is appended after '|' only when it is not 0.
        int rgb2 = MolAtom.getExtraLabelColor(rgbs, 1);
        String res = String.valueOf(i) + ":" + ColorPrinter.toString(rgb1);
        if (rgb2 != 0) {
            res += "|" + ColorPrinter.toString(rgb2);
        }
        return res;
    }

    /**
     * Builds "set:family-STYLE-size" with the size cut to an int. For example, set 1 with family
     * "Serif", bold, size 12.7 gives "1:Serif-BOLD-12". A style outside PLAIN..BOLDITALIC leaves
     * the style part empty, as in "1:Serif--12", and any in-range value other than PLAIN, BOLD or
     * ITALIC is written as BOLDITALIC.
     */
    private static String makeFontString(int i, MFont f) {
        String s = String.valueOf(i) + ":" + f.getFamily() + "-";
        int style = f.getStyle();
        String st = "";
        if (style < MFont.PLAIN || style > MFont.BOLDITALIC) {
            // not a style value, leave the style string empty
        } else {
            st = (style == MFont.PLAIN) ? "PLAIN"
                    : (style == MFont.BOLD) ? "BOLD"
                    : (style == MFont.ITALIC) ? "ITALIC"
                    : "BOLDITALIC";
        }
        s += st + "-" + (int) f.getSizeDouble();
        return s;
    }

    /**
     * Marks every extra-label set number used by the atoms of the graph union. The 64-slot array
     * is created on the first atom and passed back in by the caller, so flags add up across all
     * structures. If the union has no atoms and null was passed in, null comes back.
     */
    private boolean[] findExtraLabelSets(MoleculeGraph m, boolean[] els) {
        MoleculeGraph u = m.getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); ++i) {
            int seq = u.getAtom(i).getExtraLabelSetSeq();
            if (els == null) {
                els = new boolean[64];
            }
            els[seq] = true;
        }
        return els;
    }
    
    /**
     * Same scan for atom and bond set numbers. Both arrays are returned in a two-element holder
     * because either one may still be null and each is created only when needed.
     */
    private boolean[][] findAtomAndBondSets(MoleculeGraph m, boolean[] atomsets, boolean[] bondsets) {
        MoleculeGraph u = m.getGraphUnion();
        for (int j = 0; j < u.getAtomCount(); j++) {
            int seq = u.getAtom(j).getSetSeq();
            if (atomsets == null) {
                atomsets = new boolean[64];
            }
            atomsets[seq] = true;
        }
        for (int j = 0; j < u.getBondCount(); j++) {
            int seq = u.getBond(j).getSetSeq();
            if (bondsets == null) {
                bondsets = new boolean[64];
            }
            bondsets[seq] = true;
        }
        boolean[][] res = new boolean[2][];
        res[0] = atomsets;
        res[1] = bondsets;
        return res;
    }
    
    // color modes: 0 default, 1 solid color, 2 no change
    private void writeSetPaletteAttrs(MDocument doc) throws XMLStreamException {
        boolean[] atomsets = null;
        boolean[] bondsets = null;
        boolean[] extraLabelSets = null;
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            MObject mo = doc.getObject(i);
            if (mo instanceof MChemicalStruct) {
                MoleculeGraph m = ((MChemicalStruct) mo).getMoleculeGraph();
                
                if (m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet()) {
                    if (m.hasAtomSet() || m.hasBondSet()) {
                        boolean[][] s = findAtomAndBondSets(m, atomsets, bondsets);
                        atomsets = s[0];
                        bondsets = s[1];
                    }
                    if (m.hasExtraLabelSet()) {
                        extraLabelSets = findExtraLabelSets(m, extraLabelSets);
                    }                    
                }
            } else if (mo instanceof MMoleculeMovie) {
                MMoleculeMovie mmm = (MMoleculeMovie) mo;
                for (int j = 0; j < mmm.getMoleculeCount(); ++j) {
                    Molecule m = mmm.getMolecule(j);
                    if (m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet()) {
                        if (m.hasAtomSet() || m.hasBondSet()) {
                            boolean[][] s = findAtomAndBondSets(m, atomsets, bondsets);
                            atomsets = s[0];
                            bondsets = s[1];
                        }
                        if (m.hasExtraLabelSet()) {
                            extraLabelSets = findExtraLabelSets(m, extraLabelSets);
                        }
                    }
                }
            }
        }
        // Example: atom sets 0 and 2 are used, set 0 is in mode 0 and set 2 is in mode 1, so
        // atomSetRGB is "0:D,2:" followed by the color. Set 0 with no font adds nothing to
        // atomSetFont.
        if (atomsets != null || doc.getAtomSetColorMode(0) == 1 || doc.getAtomSetFont(0) != null) {
            StringBuilder sb1 = new StringBuilder(); // atom set colors
            StringBuilder sbf = new StringBuilder(); // atom sets fonts
            if (atomsets != null) {
                boolean first = true;
                boolean firstf = true;
                for (int i = 0; i < atomsets.length; i++) {
                    if (atomsets[i]) {
                        int rgb = doc.getAtomSetRGB(i);
                        int cmode = doc.getAtomSetColorMode(i);
                        MFont f = doc.getAtomSetFont(i);
                        // The first attribute does not start with a ','
                        if (!first) {
                            sb1.append(',');
                        }
                        first = false;
                        if (cmode == 1) {
                            sb1.append(makeColorString(i, rgb));
                        } else if (cmode == 0) {
                            sb1.append(String.valueOf(i));
                            sb1.append(":D");
                        } else if (cmode == 2) {
                            sb1.append(String.valueOf(i));
                            sb1.append(":N");
                        }
                        // The font list has its own first flag, so a set without a font adds
                        // neither an empty entry nor a comma.
                        if (!firstf && f != null) {
                            sbf.append(',');
                        }
                        if (f != null) {
                            sbf.append(makeFontString(i, f));
                            firstf = false;
                        }
                    }
                }
            } else {
                // No structure uses atom sets, so only set 0 is looked at, and only its solid
                // color and font.
                int cmode = doc.getAtomSetColorMode(0);
                int rgb = doc.getAtomSetRGB(0);
                MFont f = doc.getAtomSetFont(0);
                if (cmode == 1) {
                    sb1.append(makeColorString(0, rgb));
                }
                if (f != null) {
                    sbf.append(makeFontString(0, f));
                }
            }
            if (sb1.length() > 0) {
                xmlStreamWriter.writeAttribute("atomSetRGB", sb1.toString());
            }
            if (sbf.length() > 0) {
                xmlStreamWriter.writeAttribute("atomSetFont", sbf.toString());
            }
        }
        // For bonds, any mode other than 1 is written as "N". There is no "D" form. A thickness is
        // listed only when positive: set 1 with 0.1 gives "1:0.1".
        if (bondsets != null || doc.getBondSetColorMode(0) == 1 || doc.getBondSetThickness(0) != 0.0) {
            StringBuilder sb1 = new StringBuilder(); // bond set colors
            StringBuilder sbt = new StringBuilder(); // bond set thicknesses
            if (bondsets != null) {
                boolean first = true;
                boolean firstt = true;
                for (int i = 0; i < bondsets.length; i++) {
                    if (bondsets[i]) {
                        int rgb = doc.getBondSetRGB(i);
                        int cmode = doc.getBondSetColorMode(i);
                        double thickness = doc.getBondSetThickness(i);
                        
                        // The first attribute does not start with a ','
                        if (!first) {
                            sb1.append(',');
                        }
                        first = false;
                        if (cmode == 1) {
                            sb1.append(makeColorString(i, rgb));
                        } else {
                            sb1.append(String.valueOf(i));
                            sb1.append(":N");
                        }
                        if (thickness > 0) {
                            // The first attribute will not start with a ','
                            if (!firstt) {
                                sbt.append(',');
                            }
                            sbt.append(String.valueOf(i));
                            sbt.append(':');
                            sbt.append(thickness);
                            firstt = false;
                        }
                    }
                }
            } else {
                int cmode = doc.getBondSetColorMode(0);
                int rgb = doc.getBondSetRGB(0);
                double thickness = doc.getBondSetThickness(0);
                if (cmode == 1) {
                    sb1.append(makeColorString(0, rgb));
                }
                if (thickness > 0) {
                    sbt.append(String.valueOf(0));
                    sbt.append(':');
                    sbt.append(thickness);
                }
            }
            if (sb1.length() > 0) {
                xmlStreamWriter.writeAttribute("bondSetRGB", sb1.toString());
            }
            if (sbt.length() > 0) {
                xmlStreamWriter.writeAttribute("bondSetLineThickness", sbt.toString());
            }
        }
        // Extra-label colors come packed in a long holding up to two colors. A set whose mode is
        // not 1 and whose packed value is 0 is written as "D".
        if (extraLabelSets != null || doc.getExtraLabelSetColorMode(0) == 1 || doc.getExtraLabelSetFont(0) != null) {
            StringBuilder sb1 = new StringBuilder(); // extra atom label set colors
            StringBuilder sbf = new StringBuilder(); // extra atom label sets fonts
            if (extraLabelSets != null) {
                boolean first = true;
                boolean firstf = true;
                for (int i = 0; i < extraLabelSets.length; i++) {
                    if (extraLabelSets[i]) {
                        long rgb = doc.getExtraLabelSetRGBs(i);
                        int cmode = doc.getExtraLabelSetColorMode(i);
                        MFont f = doc.getExtraLabelSetFont(i);
                        // The first attribute does not start with a ','
                        if (!first) {
                            sb1.append(',');
                        }
                        first = false;
                        if (cmode == 1) {
                            sb1.append(makeColorString(i, rgb));
                        } else if (cmode == 0 || rgb == 0) {
                            sb1.append(String.valueOf(i));
                            sb1.append(":D");
                        } else if (cmode == 2) {
                            sb1.append(String.valueOf(i));
                            sb1.append(":N");
                        }
                        if (!firstf && f != null) {
                            sbf.append(',');
                        }
                        if (f != null) {
                            sbf.append(makeFontString(i, f));
                            firstf = false;
                        }
                    }
                }
            } else {
                int cmode = doc.getExtraLabelSetColorMode(0);
                long rgb = doc.getExtraLabelSetRGBs(0);
                MFont f = doc.getExtraLabelSetFont(0);
                if (cmode == 1) {
                    sb1.append(makeColorString(0, rgb));
                }
                if (f != null) {
                    sbf.append(makeFontString(0, f));
                }
            }
            // A color list that is exactly "0:D", meaning only set 0 in default mode, is not
            // written.
            if (sb1.length() > 0 && !sb1.toString().equals("0:D")) {
                xmlStreamWriter.writeAttribute("extraLabelSetRGB", sb1.toString());
            }
            if (sbf.length() > 0) {
                xmlStreamWriter.writeAttribute("extraLabelSetFont", sbf.toString());
            }
        }
    }

// Molecules
    private void appendChemicalStruct(Molecule mol) throws XMLStreamException, MolExportException {
        xmlStreamWriter.writeStartElement("MChemicalStruct");
        appendMolecule(mol);        
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            for (int i = 0; i < rgmol.getRgroupCount(); ++i) {
                int k = rgmol.getRgroupId(i);
                xmlStreamWriter.writeStartElement("Rgroup");
                xmlStreamWriter.writeAttribute("rgroupID", String.valueOf(k));
                int f = rgmol.getRlogic(i);
                // R-logic is read from bit fields. For example, f = 0x00028000 has bit 0x8000 set,
                // and (f >> 16) & 0x7fff gives thenR="2".
                if ((f & 0x8000) != 0) {
                    int thenR = (f >> 16) & 0x7fff;
                    xmlStreamWriter.writeAttribute("thenR", String.valueOf(thenR));
                }
                // 0x80000000 is the int sign bit, so this test is also true for negative f and
                // then adds restH="on".
                if ((f & 0x80000000) != 0) {
                    xmlStreamWriter.writeAttribute("restH", "on");
                }
                String range = rgmol.getRlogicRange(i);
                // An empty range or ">0" is left out. Any other range text is written as it is.
                if (!range.equals("") && !range.equals(">0")) {
                    xmlStreamWriter.writeAttribute("rlogicRange", range);
                }
                int n = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < n; j++) {
                    Molecule m = rgmol.getRgroupMember(i, j);
                    appendMolecule(m);
                }
                xmlStreamWriter.writeEndElement();
            }
        }
        xmlStreamWriter.writeEndElement();
    }
    
    @Override
    protected void extendReactionTag(RxnMolecule rxn) throws XMLStreamException {
        // Adds the absStereo flag to the reaction element when the reaction carries it.
        writeAbsStereo(rxn);
    }

    /**
     * Only true is written, so a missing attribute means the flag is off.
     */
    private void writeAbsStereo(Molecule mol) throws XMLStreamException {
        if (mol.isAbsStereo()) {
            xmlStreamWriter.writeAttribute("absStereo", "true");
        }
    }

    /**
     * Adds agents in the agentList tag in RxnMolecules.
     * @param rxn
     * @param sCount
     * @throws javax.xml.stream.XMLStreamException
     * @throws beldetia.marvin.io.MolExportException 
     */
    @Override
    protected void reactionListExtension(RxnMolecule rxn, int sCount) throws XMLStreamException, MolExportException {
        // The agentList element is written even when sCount is 0. sCount comes from the caller and
        // must not be larger than the number of components of kind 2, because each one is fetched
        // by index.
        xmlStreamWriter.writeStartElement("agentList"); 

        for (int j = 0; j < sCount; ++j) {
            Molecule m = rxn.getComponent(2, j); // agent components
            // Each agent is written with its own property container.
            appendMolecule0(m, m.properties());
        }
        xmlStreamWriter.writeEndElement();
    }
    
    @Override
    protected void extendMoleculeTag(Molecule mol) throws XMLStreamException {
        // Molecule elements get the same absStereo flag as reactions.
        writeAbsStereo(mol);
    }

    /**
     * Exports the top-level Sgroups of the molecule, child Sgroups are written recursively.
     * @param mol the molecule from which the sgroups should be exported.
     * @param atomHash the hashmap which saves the id for each atom.
     * @throws javax.xml.stream.XMLStreamException
     * @throws beldetia.marvin.io.MolExportException
     */
    @Override
    protected void sgroupExtension(Molecule mol, HashMap<MolAtom, String> atomHash) throws XMLStreamException, MolExportException {
        // Only Sgroups without a parent are started here. appendSgroup recurses into children, so
        // each nested Sgroup is written once, inside its parent's element.
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getParentSgroup() == null) {
                appendSgroup(sg, atomHash);
            }
        }
    }

    /**
     * The six type codes that getPolymerGroupName has names for. Any other type is not treated as
     * a polymer by writeGeneralAttributes or appendSgroup.
     */
    private boolean isPolymer(int type) {
        return type == 11
                || type == 5
                || type == 6
                || type == 15
                || type == 7
                || type == 2;
    }

    private String getPolymerGroupName(Sgroup sg) {
        // Types outside the switch get null, but writeGeneralAttributes calls this only for types
        // that isPolymer accepts.
        switch (sg.getType()) {
            case 2:
                return "SruSgroup";
            case 5:
                if (sg.getSubType() == 1) {
                    return "AlternatingCopolymerSgroup";
                } else if (sg.getSubType() == 3) {
                    return "BlockCopolymerSgroup";
                } else if (sg.getSubType() == 2) {
                    return "RandomCopolymerSgroup";
                } else if (sg.getSubType() == 0) {
                    return "CopolymerSgroup";
                }
                // other copolymer subtypes fall through
            case 6:
                return "CrosslinkSgroup";
            case 7:
                return "ModificationSgroup";
            case 11:
                return "AnyPolymerSgroup";
            case 15:
                return "GraftSgroup";
        }
        return null;
    }
    
    /**
     * The types that writeGeneralAttributes names ComponentSgroup (13), GenericSgroup (12),
     * MerSgroup (4) and MonomerSgroup (3). Only these get a charge-location attribute.
     */
    private boolean canHaveCharge(int id) {
        return id == 13
                || id == 12
                || id == 4
                || id == 3;
    }

    /**
     * Each Sgroup becomes a nested molecule element. Attributes are written in this order: general
     * ones, superatom names, molID, then the type-specific ones. Elements such as attachment
     * points, brackets, a contracted graph and child Sgroups come after them, because the writer
     * takes attributes only before child content.
     */
    private void appendSgroup(Sgroup sg, HashMap<MolAtom, String> atomHash) throws XMLStreamException, MolExportException {
        Molecule pmol = sg.getParentMolecule();
        xmlStreamWriter.writeStartElement("molecule"); //->
        writeGeneralAttributes(sg, pmol);
        
        if (sg.getType() == 0) {
            writeSuperatomSgroup((SuperatomSgroup) sg);
        }
        // currentMoleculeCount comes from the parent exporter and keeps counting across molecules
        // and Sgroups. If it was 1 before, this Sgroup gets "m2".
        currentMoleculeCount++;
        xmlStreamWriter.writeAttribute("molID", "m" + (currentMoleculeCount));

        // An expanded superatom writes its attachment points here. A contracted one writes them
        // after its graph in writeContractedSuperatomSgroup.
        if ((sg.getType() == 0) && ((Expandable) sg).isExpanded()) {
            writeAttachmentPoint((SuperatomSgroup) sg, atomHash);
        }

        int nchildren = sg.getChildSgroupCount();
        // Dispatch by type: 0 contracted superatom, 1 multiple, 10 data, the listed simple types,
        // polymers backed by RepeatingUnitSgroup, and 14 multicenter. Other types, including
        // expanded superatoms, get no atomRefs from this chain.
        if ((sg.getType() == 0) && !((Expandable) sg).isExpanded()) {
            writeContractedSuperatomSgroup(sg, sg.getSgroupGraph(), atomHash, nchildren);
        } else if (sg.getType() == 1) {
            writeMultipleSgroup((MultipleSgroup) sg, pmol, nchildren);
        } else if (sg.getType() == 10) {
            writeDataSgroup((DataSgroup) sg, atomHash, nchildren);
        } else if (sg.getType() == 13
                || sg.getType() == 8
                || sg.getType() == 9
                || sg.getType() == 12
                || sg.getType() == 4
                || sg.getType() == 3) {
            writeSimpleSgroup(sg, pmol, atomHash);
        } else if (isPolymer(sg.getType()) && (sg instanceof RepeatingUnitSgroup)) {
            writeSruSgroup(sg, pmol, atomHash, nchildren);
        } else if (sg.getType() == 14) {
            writeMulticenterSgroup(sg, atomHash, nchildren);
        }

        // Children are written between this element's start and end tags, so the nesting in the
        // output follows the Sgroup hierarchy.
        for (int j = 0; j < sg.getChildSgroupCount(); ++j) {
            Sgroup child = sg.getChildSgroup(j);
            appendSgroup(child, atomHash);
        }
        xmlStreamWriter.writeEndElement(); // <-
    }

    /**
     * Writes atomRefs plus center, the id of the central atom in atomHash. The central atom must
     * therefore already be in atomHash.
     */
    private void writeMulticenterSgroup(Sgroup sg, HashMap<MolAtom, String> atomHash, int nchildren) throws XMLStreamException {
        MulticenterSgroup msg = (MulticenterSgroup) sg;
        appendAtomRefs(msg, atomHash);
        String id = getAtomId(msg.getCentralAtom(), atomHash);
        xmlStreamWriter.writeAttribute("center", id);
        appendAtom(msg.getCentralAtom(), atomHash);
    }

    private void appendAtom(MolAtom centralAtom, HashMap<MolAtom, String> atomHash) {
        // no separate element is written for the central atom
    }

    /**
     * Writes atomRefs, correspondence from the bond connection info, bondList, connect from the
     * first two characters of the superscript, and then the brackets. The superscript needs at
     * least two characters or substring throws.
     */
    private void writeSruSgroup(Sgroup sg, Molecule pmol, HashMap<MolAtom, String> atomHash, int nchildren) throws XMLStreamException, MolExportException {
        RepeatingUnitSgroup srusg = (RepeatingUnitSgroup) sg;
        appendAtomRefs(srusg, atomHash);
        appendRefsList(srusg.getBondConnectionInfo(), "correspondence", pmol);
        MolBond[] bonds = getBondList(srusg);
        appendRefsList(bonds, "bondList", pmol);
        String superscript = srusg.getSuperscript();
        xmlStreamWriter.writeAttribute("connect", superscript.substring(0, 2));

        appendDisplayInfo(sg, pmol.getDocument());
    }

    /**
     * Only ladder-type polymers get a list: two head crossing bonds followed by two tail crossing
     * bonds. In every other case null is returned, which appendRefsList writes as an empty
     * attribute.
     */
    private MolBond[] getBondList(RepeatingUnitSgroup srusg) {
        MolBond[] bonds = null;
        if (srusg.containsLadderTypePolymer()) {
            bonds = new MolBond[4];
            MolBond[] b = srusg.getHeadCrossingBonds();
            bonds[0] = b[0];
            bonds[1] = b[1];
            b = srusg.getTailCrossingBonds();
            bonds[2] = b[0];
            bonds[3] = b[1];
        }
        return bonds;

    }

    /**
     * Bond ids are "b" plus the 1-based index in pmol, separated by spaces: bonds at indices 0 and
     * 4 give "b1 b5". A null list still writes the attribute with an empty value. A bond that pmol
     * does not contain raises an exception.
     */
    private void appendRefsList(MolBond[] blist, String listName, Molecule pmol) throws XMLStreamException, MolExportException {
        StringBuilder sb = new StringBuilder();
        if (blist != null) {
            for (int j = 0; j < blist.length; ++j) {
                int k = pmol.indexOf(blist[j]);
                if (k < 0) {
                    throw new MolExportException("invalid Sgroup bond");
                }
                String id = "b" + (k + 1);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(id);
            }
        }
        xmlStreamWriter.writeAttribute(listName, sb.toString());
    }

    private void writeSimpleSgroup(Sgroup sg, Molecule pmol, HashMap<MolAtom, String> atomHash) throws XMLStreamException, MolExportException {
        appendAtomRefs(sg, atomHash);
        appendDisplayInfo(sg, pmol.getDocument());
    }

    /**
     * Each bracket goes through appendMObject with index -1, so it has no id. Brackets are child
     * elements, which is why every Sgroup writer calls this last, after its attributes.
     */
    private void appendDisplayInfo(Sgroup sg, MDocument doc) throws MolExportException, XMLStreamException {
        ArrayList<MBracket> brackets = sg.getBrackets();
        if (sg.getBracketCount() != 0) {
            for (int i = 0; i < brackets.size(); i++) {
                appendMObject(doc, brackets.get(i), -1);
            }
        }

    }

    /**
     * Ids come from atomHash through getAtomId, in the Sgroup's own atom order, separated by
     * single spaces.
     */
    private void appendAtomRefs(Sgroup sg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        StringBuilder sb = new StringBuilder();

        for (int j = 0; j < sg.getAtomCount(); ++j) {
            MolAtom a = sg.getAtom(j);
            String id = getAtomId(a, atomHash);
            if (j > 0) {
                sb.append(' ');
            }
            sb.append(id);
        }
        xmlStreamWriter.writeAttribute("atomRefs", sb.toString());
    }

    /**
     * Writes atomRefs, fieldName and the optional field type. Codes 1–4 map to F, N, T and U, and
     * any other code writes no fieldType. Defaults are left out: detached data, absolute
     * placement, hidden units, zero displayed characters or lines, a ' ' tag and position 0.
     * Coordinates are always written.
     */
    private void writeDataSgroup(DataSgroup dsg, HashMap<MolAtom, String> atomHash, int nchildren) throws XMLStreamException {
        appendAtomRefs(dsg, atomHash);
        xmlStreamWriter.writeAttribute("fieldName", dsg.getFieldName());

        String typeS = "";
        if (dsg.getFieldType() == 1) {
            typeS = "F";
        } else if (dsg.getFieldType() == 2) {
            typeS = "N";
        } else if (dsg.getFieldType() == 3) {
            typeS = "T";
        } else if (dsg.getFieldType() == 4) {
            typeS = "U";
        }
        if (typeS.length() > 0) {
            xmlStreamWriter.writeAttribute("fieldType", typeS);
        }

        String units = dsg.getUnits();
        if ((units != null) && (units.length() > 0)) {
            xmlStreamWriter.writeAttribute("units", units);
        }

        xmlStreamWriter.writeAttribute("x", formatNumber(dsg.getX()));
        xmlStreamWriter.writeAttribute("y", formatNumber(dsg.getY()));

        if (!dsg.isDataDetached()) {
            xmlStreamWriter.writeAttribute("dataDetached", "false");
        }
        if (!dsg.isAbsolutePlacement()) {
            xmlStreamWriter.writeAttribute("placement", "Relative");
        }
        if (dsg.isUnitDisplayed()) {
            xmlStreamWriter.writeAttribute("unitsDisplayed", "Unit displayed");
        }
        int dispChars = dsg.getDisplayedChars();
        if (dispChars > 0) {
            xmlStreamWriter.writeAttribute("displayedChars", Integer.toString(dispChars));
        }
        if (dsg.getDisplayedLines() != 0) {
            xmlStreamWriter.writeAttribute("displayedLines", Integer.toString(dsg.getDisplayedLines()));
        }

        if (dsg.getTag() != ' ') {
            Character tag = dsg.getTag();
            xmlStreamWriter.writeAttribute("tag", tag.toString());
        }
        if (dsg.getPos() != 0) {
            xmlStreamWriter.writeAttribute("pos", Integer.toString(dsg.getPos()));
        }
        if (dsg.getQueryCode() != null) {
            xmlStreamWriter.writeAttribute("queryType", dsg.getQueryCode());
        }
        if (dsg.getQueryOp() != null) {
            xmlStreamWriter.writeAttribute("queryOp", dsg.getQueryOp());
        }
        if (dsg.getContext() != null) {
            xmlStreamWriter.writeAttribute("context", dsg.getContext());
        }

        // The first line is "fieldData" and later ones get their index as a suffix. Three lines
        // give fieldData, fieldData1 and fieldData2.
        for (int j = 0; j < dsg.getDataLineCount(); ++j) {
            String lNoS = j == 0 ? "" : Integer.toString(j);
            xmlStreamWriter.writeAttribute("fieldData" + lNoS, dsg.getDataLine(j));
        }

    }

    /**
     * Only repeating-unit atoms are listed, and their ids come straight from their index in pmol,
     * not from atomHash: index 0 becomes "a1". An atom that pmol does not contain raises an
     * exception.
     */
    private void writeMultipleSgroup(MultipleSgroup mulsg, Molecule pmol, int nchildren) throws XMLStreamException, MolExportException {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < mulsg.getRepeatingUnitAtomCount(); ++j) {
            MolAtom a = mulsg.getRepeatingUnitAtom(j);
            int k = pmol.indexOf(a);
            if (k < 0) {
                throw new MolExportException("invalid Sgroup atom");
            }
            String id = "a" + (k + 1);
            if (j > 0) {
                sb.append(' ');
            }
            sb.append(id);
        }
        xmlStreamWriter.writeAttribute("atomRefs", sb.toString());

        appendDisplayInfo(mulsg, pmol.getDocument());
    }

    private void writeContractedSuperatomSgroup(Sgroup sg, MoleculeGraph mg, HashMap<MolAtom, String> atomHash, int nchildren) throws XMLStreamException, MolExportException {
        // no atomRefs for a contracted superatom, its graph is written instead
        appendMoleculeGraph(mg, sg, atomHash);
        // Attachment points come after the superatom's graph, because both are child elements of
        // the Sgroup element.
        writeAttachmentPoint((SuperatomSgroup) sg, atomHash);
    }

    /**
     * Writes the left and right names when they are not null. A label center of 0 is left out, and
     * -1 is written as "AUTO". Then it finds the nearest superatom ancestor. When both this Sgroup
     * and that ancestor have x-state 2, it sets attach values on the bound attachment atoms, which
     * changes those atoms on the exported molecule.
     */
    private void writeSuperatomSgroup(SuperatomSgroup sg) throws XMLStreamException {
        SgroupAtom supat = sg.getSuperAtom();
        String leftName = supat.getLeftName();
        if (leftName != null) {
            xmlStreamWriter.writeAttribute("leftName", leftName);
        }
        String rightName = supat.getRightName();
        if (rightName != null) {
            xmlStreamWriter.writeAttribute("rightName", rightName);
        }
        int labelCenter = supat.getLabelCenter();
        if (labelCenter != 0) {
            if (labelCenter == -1) {
                xmlStreamWriter.writeAttribute("labelCenter", "AUTO");
            } else {
                xmlStreamWriter.writeAttribute("labelCenter", String.valueOf(labelCenter));
            }
        }

        // expanded superatom nested in an expanded superatom
        SuperatomSgroup superAtomParent = null;
        // The loop stops at the first ancestor of type 0, or when there is no parent left.
        for (Sgroup psg = sg.getParentSgroup(); superAtomParent == null && psg != null; psg = psg.getParentSgroup()) {
            if (psg.getType() == 0) {
                superAtomParent = (SuperatomSgroup) psg;
            }
        }
        if (superAtomParent != null && sg.getXState() == 2 && superAtomParent.getXState() == 2) {
            updateAttachmentPoints(sg.getBoundAttachAtoms());
        }

    }

    /**
     * Attachment points that have a bond are written first, then those without one, so the output
     * order is grouped by bond presence rather than following the list. Only points with a bond
     * get leaving-group information.
     */
    private void writeAttachmentPoint(SuperatomSgroup sg, HashMap<MolAtom, String> atomHash) throws XMLStreamException, MolExportException {
        // Attachment points
        if (sg.getAttachmentPointCount() > 0) {
            xmlStreamWriter.writeStartElement("AttachmentPointArray"); //->
            // First export the APs that have a bond
            for (AttachmentPoint ap : sg.getAttachmentPoints()) {
                if (ap.getBond() != null) {
                    xmlStreamWriter.writeStartElement("attachmentPoint"); //->

                    xmlStreamWriter.writeAttribute("atom", getAtomId(ap.getAtom(), atomHash));
                    xmlStreamWriter.writeAttribute("order", String.valueOf(ap.getOrder()));

                    writeLeavingGroup(ap, sg.getParentMolecule(), atomHash);

                    xmlStreamWriter.writeEndElement(); // <-
                }
            }
            // Next export the APs that has no bond
            for (AttachmentPoint ap : sg.getAttachmentPoints()) {
                if (ap.getBond() == null) {
                    xmlStreamWriter.writeStartElement("attachmentPoint"); //->

                    xmlStreamWriter.writeAttribute("atom", getAtomId(ap.getAtom(), atomHash));
                    xmlStreamWriter.writeAttribute("order", String.valueOf(ap.getOrder()));

                    xmlStreamWriter.writeEndElement(); // <-
                }
            }
            xmlStreamWriter.writeEndElement(); // <-
        }
    }
    
    /**
     * crossingBondType is written on the attachmentPoint element before the leavingGroup child
     * starts. An atom already in the parent is only referenced. Any other leaving atom is written
     * out in full inside leavingGroup.
     */
    private void writeLeavingGroup(AttachmentPoint ap, MoleculeGraph parentMol, HashMap<MolAtom, String> atomHash) throws XMLStreamException, MolExportException {
        if (ap.hasLeavingGroup()) {
            xmlStreamWriter.writeAttribute("crossingBondType", String.valueOf(ap.getCrossingBondType()));
            LeavingGroupAtom lga = ap.getLeavingGroupAtom();
            if (parentMol.contains(lga)) { // the leaving group atom is in the molecule, only reference it
                xmlStreamWriter.writeStartElement("leavingGroup"); //->
                xmlStreamWriter.writeAttribute("atomID", getAtomId(lga, atomHash));
                String altName = lga.getAlternativeName();
                if (altName != null) {
                    xmlStreamWriter.writeAttribute("alternativeName", altName);
                }
                xmlStreamWriter.writeEndElement(); // <-
            } else { // otherwise its properties are written out
                xmlStreamWriter.writeStartElement("leavingGroup"); //->
                writeLeavingGroupAtom(lga, atomHash, (Molecule)parentMol);
                xmlStreamWriter.writeEndElement(); // <-
            }
        }
    }
    
    /**
     * Writes element, isotope and charge, leaving out zero values, then the atom extensions and
     * coordinates chosen by the parent's dimension: x2/y2 for 2, x3/y3/z3 for 3, and none for any
     * other value. Property scalars are child elements, so they come last.
     */
    private void writeLeavingGroupAtom(LeavingGroupAtom lga, HashMap<MolAtom, String> atomHash, Molecule parentMol) throws XMLStreamException, MolExportException {
        int dim = parentMol.getDim();
        String elemtyp = MolAtom.symbolOf(lga.getAtno());
        int formalCharge = lga.getCharge();
        int isotope = lga.getMassno();
        double x = lga.getX();
        double y = lga.getY();
        double z = lga.getZ();
        
        xmlStreamWriter.writeAttribute("atomID", getAtomId(lga, atomHash));
        
        if(lga.getAlternativeName() != null) {
            xmlStreamWriter.writeAttribute("alternativeName", lga.getAlternativeName());
        }
        xmlStreamWriter.writeAttribute("elementType", elemtyp);
        if (isotope != 0) {
            xmlStreamWriter.writeAttribute("isotope", String.valueOf(isotope));
        }
        if (formalCharge != 0) {
            xmlStreamWriter.writeAttribute("formalCharge", String.valueOf(formalCharge));
        }
                
        writeLeavingAtomExtensions(parentMol, lga, atomHash);
        
        if (dim == 2) {
            xmlStreamWriter.writeAttribute("x2", formatNumber(x));
            xmlStreamWriter.writeAttribute("y2", formatNumber(y));
        } else if (dim == 3) {
            xmlStreamWriter.writeAttribute("x3", formatNumber(x));
            xmlStreamWriter.writeAttribute("y3", formatNumber(y));
            xmlStreamWriter.writeAttribute("z3", formatNumber(z));
        }
        
        writeSelectionInformation(lga);
        
        boolean hasProperty = lga.propertyCount() != 0;

        if (hasProperty) {
            writePropertyList(lga, atomHash);
        }
    }

    /**
     * Updates the attachment point attribute of the bound atoms of a SuperAtom Sgroup
     * (0: none, 1: first, 2: second, 3: both).
     * @param attachAtoms array of the bound attachment atoms
     */
    private void updateAttachmentPoints(MolAtom[] attachAtoms) {
        // Only attach values of 0 are changed. One atom becomes 1. The same atom given twice
        // becomes 3. Two different atoms become 1 and 2. Arrays of any other length are left
        // alone.
        if (attachAtoms.length == 1) {
            if (attachAtoms[0].getAttach() == 0) {
                attachAtoms[0].setAttach(1);
            }
        } else if (attachAtoms.length == 2) {
            if (attachAtoms[0] == attachAtoms[1] && attachAtoms[0].getAttach() == 0) {
                attachAtoms[0].setAttach(3);
            } else {
                if (attachAtoms[0].getAttach() == 0) {
                    attachAtoms[0].setAttach(1);
                }
                if (attachAtoms[1].getAttach() == 0) {
                    attachAtoms[1].setAttach(2);
                }
            }
        }
    }

    /**
     * The id is "sg" plus the 1-based index in pmol, the same scheme getAtomSgroupRef uses, so
     * sgroupRef values match these ids. Example: an Sgroup at index 0 of type 8 gets id "sg1" and
     * role "MixtureSgroup". The role is chosen by class first, then by type code.
     */
    private void writeGeneralAttributes(Sgroup sg, Molecule pmol) throws XMLStreamException {
        int i = pmol.indexOf(sg);
        xmlStreamWriter.writeAttribute("id", "sg" + (i + 1));

        String role = "Sgroup";
        if (sg instanceof SuperatomSgroup) {
            role = "SuperatomSgroup";
        } else if (sg instanceof MultipleSgroup) {
            role = "MultipleSgroup";
        } else if (sg instanceof DataSgroup) {
            role = "DataSgroup";
        } else if (sg.getType() == 13) {
            role = "ComponentSgroup";
        } else if (sg.getType() == 8) {
            role = "MixtureSgroup";
        } else if (sg.getType() == 9) {
            role = "FormulationSgroup";
        } else if (isPolymer(sg.getType())) {
            role = getPolymerGroupName(sg);
        } else if (sg.getType() == 14) {
            role = "MulticenterSgroup";
        } else if (sg.getType() == 12) {
            role = "GenericSgroup";
        } else if (sg.getType() == 4) {
            role = "MerSgroup";
        } else if (sg.getType() == 3) {
            role = "MonomerSgroup";
        }

        xmlStreamWriter.writeAttribute("role", role);

        String subscript = sg.getSubscript();
        // The subscript becomes the title for every kind except data Sgroups. getSubscript must
        // not return null, since length() is called on it.
        if ((subscript.length() != 0) && !(sg instanceof DataSgroup)) {
            xmlStreamWriter.writeAttribute("title", subscript);
        }
        
        if (canHaveCharge(sg.getType())) {
            // Only CHARGE_ON_ATOMS gives "onAtoms". Every other location is written as
            // "onBracket".
            xmlStreamWriter.writeAttribute("charge", (sg.getChargeLocation() == Sgroup.CHARGE_ON_ATOMS) ? "onAtoms" : "onBracket");
        }
    }

    @Override
    protected void writeAtomExtensions(MoleculeGraph molg, Sgroup psg, int i, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        // The per-atom hook for atom i of molg, with psg as the enclosing Sgroup or null.
        writeAtomExtension0(molg, psg, molg.getAtom(i), atomHash);
    }
    
    private void writeLeavingAtomExtensions(Molecule parentMol, LeavingGroupAtom lga, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        // A leaving atom has no enclosing Sgroup, so null is passed. The Sgroup lookup then uses
        // parentMol.
        writeAtomExtension0(parentMol, null, lga, atomHash);
    }
    
    // atomic numbers: 134 R-group, 136 pseudo atom, 138 R-group attachment point
    private void writeAtomExtension0(MoleculeGraph molg, Sgroup psg, MolAtom a, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        // Per-atom counterpart of extendAtomArrayAttributes. Each attribute is written only when
        // it differs from its default, and the string values are not whitespace-escaped because
        // there is no list to keep aligned.
        int valence = a.getValenceProp();
        int residueType = a.getResidueType();
        int residueId = a.getResidueSeq();
        int residueAtomId = a.getResidueAtomId();
        int mrvAtomMap = a.getAtomMap();
        int reactionStereo = a.getReactionStereo();
        
        int mrvStereoGroup = a.getStereoGroupType();
        boolean mrvSpecIsoSym = a.isSpecIsotopeSymbolPreferred();

        if (valence != -1) {
            xmlStreamWriter.writeAttribute("mrvValence", String.valueOf(valence));
        }
        // Written when the residue type, sequence or atom id is non-zero. A type with no known
        // symbol becomes "UNK" plus its number, such as "UNK999", and an unknown atom name falls
        // back to the number.
        if (residueType != 0 || residueId != 0 || residueAtomId != 0) {
            String sym = MolAtom.residueSymbolOf(residueType);
            if (sym == null) {
                sym = "UNK" + residueType;
            }
            xmlStreamWriter.writeAttribute("residueType", sym);
            xmlStreamWriter.writeAttribute("residueId", "r" + residueId);
            if(residueAtomId != 0) {
                String v = ResidueInfo.getAtomName(residueType, residueAtomId);
                if (v == null) {
                    v = String.valueOf(residueAtomId);
                }
                xmlStreamWriter.writeAttribute("residueAtomName", v);
            }
        }
        // The molecule is taken from psg when there is one, otherwise from molg if it is a
        // Molecule. sgroupRef is written only when the atom's Sgroup is a different one from psg.
        Molecule mol = (psg != null) ? psg.getParentMolecule()
                : (molg instanceof Molecule) ? (Molecule) molg
                : null;

        Sgroup sg = (mol != null) ? mol.findSgroupOf(a) : null;
        if (sg != null && sg != psg) {
            xmlStreamWriter.writeAttribute("sgroupRef", getAtomSgroupRef(sg, mol));
        }
        
        if (mrvAtomMap != 0) {
            xmlStreamWriter.writeAttribute("mrvMap", String.valueOf(mrvAtomMap));
        }
        if (reactionStereo != 0) {
            xmlStreamWriter.writeAttribute("reactionStereo", getAtomRxnStereo(reactionStereo));
        }        
        if (mrvStereoGroup != 0) {
            xmlStreamWriter.writeAttribute("mrvStereoGroup", getAtomStereoGroup(a));
        }
        if (mrvSpecIsoSym) {
            xmlStreamWriter.writeAttribute("mrvSpecIsotopeSymbolPreferred", "1");
        }        
        if (a.getRadical() != 0) {
            xmlStreamWriter.writeAttribute("radical", getAtomRadical(a));
        }        
        if (a.getElectronProp() > 0) {
            xmlStreamWriter.writeAttribute("lonePair", String.valueOf(a.getElectronProp()));
        }
        if (a.getAtno() == 134) {
            xmlStreamWriter.writeAttribute("rgroupRef", getAtomRgroupRef(a));
        }
        // When attach is positive, both attributes carry the same value. When attach is 0 but a
        // neighbour is an R-group attachment point, attachmentPoint gets the R-group value and
        // sgroupAttachmentPoint is "0".
        if (a.getAttach() > 0) {
            xmlStreamWriter.writeAttribute("attachmentPoint", getAtomAttachmentPoint(a));
            xmlStreamWriter.writeAttribute("sgroupAttachmentPoint", getAtomAttachmentPoint(a));
        }
        if (hasRgroupAttachmentPoint(a) && a.getAttach() == 0) {
            xmlStreamWriter.writeAttribute("attachmentPoint", getAttachmentPointString(a));
            xmlStreamWriter.writeAttribute("sgroupAttachmentPoint", "0");
        }
        if (isQuery(a)) {
            xmlStreamWriter.writeAttribute("mrvQueryProps", getAtomQueryProps(a));
        }
        // Pseudo atoms keep their label in aliasstr, so they get mrvPseudo instead of mrvAlias or
        // mrvExtraLabel.
        if (a.getAtno() != 136 && a.getAliasstr() != null) {
            xmlStreamWriter.writeAttribute("mrvAlias", getAtomAlias(a, false));
        }
        if (a.getAtno() != 136 && a.getExtraLabel() != null) {
            xmlStreamWriter.writeAttribute("mrvExtraLabel", getAtomExtraLabel(a, false));
            if (a.getExtraLabelSetSeq() != 0) {
                xmlStreamWriter.writeAttribute("mrvSetExtraLabelSeq", String.valueOf(a.getExtraLabelSetSeq()));
            }
        }
        if (a.getAtno() == 136) {
            xmlStreamWriter.writeAttribute("mrvPseudo", getPseudoAtomName(a, false));
        }
        if (a.getSetSeq() != 0) {
            xmlStreamWriter.writeAttribute("mrvSetSeq", String.valueOf(a.getSetSeq()));
        }
        // The link-node attributes are written when either repetition bound is not 1.
        if (a.getMinRepetitions() != 1 || a.getMaxRepetitions() != 1) {
            xmlStreamWriter.writeAttribute("mrvLinkNodeRep", getRepetitions(a));
            xmlStreamWriter.writeAttribute("mrvLinkNodeOut", getLinkNodeOutAtoms(a, atomHash));
        }       
    }

    @Override
    protected void extendAtomArrayAttributes(MoleculeGraph molg, Sgroup psg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        boolean hasValenceProp = false, hasResidue = false, hasMap = false, hasRxnStereo = false,
                hasStereoGroup = false, hasSpecIsoSym = false,
                hasRadical = false, hasLonePair = false, hasRgroupRef = false,
                hasSgroupAttach = false, hasAttach = false, hasQuery = false,
                hasAlias = false, hasExtraLabel = false, hasPseudo = false,
                hasSetSeq = false, hasRepetitions = false, hasExtraLabelSetSeq = false;
        int na = molg.getAtomCount();
        for (int i = 0; i < na; ++i) {
            MolAtom a = molg.getAtom(i);
            int atno = a.getAtno();
            boolean pseudo = atno == 136;
            hasValenceProp |= a.getValenceProp() >= 0;
            hasResidue |= a.getResidueType() != 0 || a.getResidueSeq() != 0;
            hasMap |= a.getAtomMap() != 0;
            hasRxnStereo |= a.getReactionStereo() != 0;
            hasStereoGroup |= a.getStereoGroupType() != 0;
            hasSpecIsoSym |= a.isSpecIsotopeSymbolPreferred();
            hasRadical |= a.getRadical() != 0;
            hasLonePair |= a.getElectronProp() > 0;
            hasRgroupRef |= atno == 134;
            hasSgroupAttach |= a.getAttach() != 0;
            hasAttach |= a.getAttach()>0 || hasRgroupAttachmentPoint(a);
            hasQuery |= isQuery(a);
            hasAlias |= !pseudo && a.getAliasstr() != null;
            hasExtraLabel |= a.getExtraLabel() != null;
            hasPseudo |= pseudo;
            hasSetSeq |= a.getSetSeq() != 0;
            hasExtraLabelSetSeq |= a.getExtraLabelSetSeq() != 0;
            hasRepetitions |= a.getMinRepetitions() != 1 || a.getMaxRepetitions() != 1;
        }
        // sgroupRef is needed for a parent Sgroup that has children, or for a top-level Molecule
        // where any atom belongs to an Sgroup.
        boolean hasSgroupRef = psg != null && psg.getChildSgroupCount() != 0;
        if (psg == null && molg instanceof Molecule) {
            Molecule m = (Molecule) molg;
            for (int i = 0; i < na; ++i) {
                MolAtom a = m.getAtom(i);
                hasSgroupRef |= m.findSgroupOf(a) != null;
            }
        }
        if (hasValenceProp) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int v = a.getValenceProp();
                if (j > 0) {
                    sb.append(' ');
                }
                // Unset valences become '-'. Atoms with 3, unset and 2 give "3 - 2".
                if (v < 0) {
                    sb.append('-');
                } else {
                    sb.append(v);
                }
            }
            xmlStreamWriter.writeAttribute("mrvValence", sb.toString());
        }
        if (hasResidue) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int residueType = a.getResidueType();
                String sym = Molecule.residueSymbolOf(residueType);
                if (sym == null) {
                    sym = "UNK" + residueType;
                }
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(sym);
            }
            xmlStreamWriter.writeAttribute("residueType", sb.toString());
            // The builder is cleared and reused for the three parallel residue lists.
            sb.setLength(0);
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int r = a.getResidueSeq();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append('r');
                sb.append(r);
            }
            xmlStreamWriter.writeAttribute("residueId", sb.toString());
            sb.setLength(0);
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int r = a.getResidueAtomId();
                if (j > 0) {
                    sb.append(' ');
                }
                if (r != 0) {
                    int t = a.getResidueType();
                    String v = ResidueInfo.getAtomName(t, r);
                    if (v == null) {
                        v = String.valueOf(r);
                    }
                    sb.append(v);
                } else {
                    // An atom without a residue atom id writes '0' to keep its position in the
                    // list.
                    sb.append('0');
                }
            }
            xmlStreamWriter.writeAttribute("residueAtomName", sb.toString());
        }
        if (hasMap) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                int map = molg.getAtom(j).getAtomMap();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(map);
            }
            xmlStreamWriter.writeAttribute("mrvMap", sb.toString());
        }
        if (hasRxnStereo) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                int r = molg.getAtom(j).getReactionStereo();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRxnStereo(r));
            }
            xmlStreamWriter.writeAttribute("reactionStereo", sb.toString()); 
        }
        if (hasStereoGroup) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomStereoGroup(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("mrvStereoGroup", sb.toString());
        }        
        if (hasSpecIsoSym) { 
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getSpecIsotopeSymbolPreferred(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("mrvSpecIsotopeSymbolPreferred", sb.toString());
        }        
        if (hasRadical) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRadical(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("radical", sb.toString());
        }

        if (hasLonePair) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                // Atoms with no positive lone-pair value write 0.
                sb.append(String.valueOf((molg.getAtom(j).getElectronProp() > 0) ? molg.getAtom(j).getElectronProp() : 0));
            }
            xmlStreamWriter.writeAttribute("lonePair", sb.toString());
        }
        if (hasRgroupRef) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRgroupRef(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("rgroupRef", sb.toString());
        }
        if (hasSgroupRef) {
            Molecule m = (psg != null) ? psg.getParentMolecule() : (Molecule) molg;
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                // At top level, getAtomSgroupRef writes "0" for atoms outside any Sgroup. Atoms in
                // the Sgroup at index 1 and in none give "sg2 0".
                if (psg == null) {
                    sb.append(getAtomSgroupRef(m.findSgroupOf(a), m));
                } else {
                    Sgroup sg = psg.getParentMolecule().findSgroupOf(a);
                    // Inside psg, only atoms that belong to another Sgroup, such as a nested one,
                    // get a reference. The others write '0'.
                    if (sg != null && sg != psg) {
                        sb.append(getAtomSgroupRef(sg, m));
                    } else {
                        sb.append('0');
                    }
                }
            }
            xmlStreamWriter.writeAttribute("sgroupRef", sb.toString());
        }
        // attachmentPoint merges Sgroup and R-group attachment values. An atom with attach 3
        // writes "both", and one next to an R-group attachment point gets the R-group value.
        if (hasAttach) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                if (molg.getAtom(j).getAttach() != 0) {
                    sb.append(getAtomAttachmentPoint(molg.getAtom(j)));
                } else {
                    sb.append(getAttachmentPointString(molg.getAtom(j)));
                }
            }
            xmlStreamWriter.writeAttribute("attachmentPoint", sb.toString());
        }

        // sgroupAttachmentPoint lists only the Sgroup attach values, with '0' for the rest, so the
        // two lists can differ.
        if (hasAttach) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                if (molg.getAtom(j).getAttach() != 0) {
                    sb.append(getAtomAttachmentPoint(molg.getAtom(j)));
                } else {
                    sb.append('0');
                }
            }
            xmlStreamWriter.writeAttribute("sgroupAttachmentPoint", sb.toString());
        }

        if (hasQuery) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomQueryProps(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("mrvQueryProps", sb.toString());
        }
        if (hasAlias) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                // Escaped aliases keep one token per atom: null becomes "0", an empty string
                // becomes ".", spaces are escaped, and a literal "0" or "." is escaped so it stays
                // distinct from those placeholders.
                sb.append(getAtomAlias(molg.getAtom(j), true));
            }
            xmlStreamWriter.writeAttribute("mrvAlias", sb.toString());
        }
        if (hasExtraLabel) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomExtraLabel(molg.getAtom(j), true));
            }
            xmlStreamWriter.writeAttribute("mrvExtraLabel", sb.toString());
        }
        if (hasExtraLabelSetSeq) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(molg.getAtom(j).getExtraLabelSetSeq());
            }
            xmlStreamWriter.writeAttribute("mrvSetExtraLabelSeq", sb.toString());
        }
        if (hasPseudo) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getPseudoAtomName(molg.getAtom(j), true));
            }
            xmlStreamWriter.writeAttribute("mrvPseudo", sb.toString());
        }
        if (hasSetSeq) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(molg.getAtom(j).getSetSeq());
            }
            xmlStreamWriter.writeAttribute("mrvSetSeq", sb.toString());
        }
        if (hasRepetitions) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; ++j) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getRepetitions(a));
            }
            xmlStreamWriter.writeAttribute("mrvLinkNodeRep", sb.toString());
            sb.setLength(0);
            for (int j = 0; j < na; ++j) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getLinkNodeOutAtoms(a, atomHash));
            }
            xmlStreamWriter.writeAttribute("mrvLinkNodeOut", sb.toString());
        }
    }

    @Override
    protected void extendAtomArrayAttributesWithAtomType(MoleculeGraph molg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        StringBuilder sb = new StringBuilder();
        int numOfLGAtom = 0;
        for (int i=0; i<molg.getAtomCount(); i++) {
            if (i>0) {
                sb.append(' ');
            }
            if(molg.getAtom(i) instanceof LeavingGroupAtom) {
                sb.append("l");
                numOfLGAtom++;
            } else {
                sb.append("a");
            }
        }
        if (numOfLGAtom > 0) {
            xmlStreamWriter.writeAttribute("atomType", sb.toString());
        }
    }

    @Override
    protected void writeAtomType(MolAtom atom) throws XMLStreamException {
        // In the per-atom form, only leaving-group atoms get an atomType attribute.
        if(atom instanceof LeavingGroupAtom) {
            xmlStreamWriter.writeAttribute("atomType", "l");
        }
    }

    
    private static String getSpecIsotopeSymbolPreferred(MolAtom atom) {
        return atom.isSpecIsotopeSymbolPreferred() ? "1" : "0";
    }

    /**
     * @param a inner atom
     * @param atomHash
     * @return the comma separated ids of the outer atoms, or '-' if no outer atom is set
     */
    private static String getLinkNodeOutAtoms(MolAtom a, HashMap<MolAtom, String> atomHash) {
        StringBuilder sb = new StringBuilder();
        int written = 0;
        for (int i = 0; i < 2; i++) {
            int outerIdx = a.getLinkNodeOuterAtom(i);
            if (outerIdx != -1 && outerIdx < a.getBondCount()) {
                MolAtom outer = a.getLigand(outerIdx);
                String ref = getAtomId(outer, atomHash);
                if (written > 0) {
                    sb.append(',');
                }
                sb.append(ref);
                written++;
            }
        }
        if (written == 0) {
            // nothing was written
            sb.append('-');
        }

        return sb.toString();
    }

    /**
     * A minimum of 1 writes only the maximum: min 1 and max 3 give "3", while min 2 and max 4 give
     * "2-4".
     */
    private static String getRepetitions(MolAtom a) {
        StringBuilder sb = new StringBuilder();
        int min = a.getMinRepetitions();
        if (min != 1) {
            sb.append(min);
            sb.append('-');
        }
        sb.append(a.getMaxRepetitions());
        return sb.toString();
    }

    @Override
    protected void writeBondExtension0(MolBond b, String sq) throws XMLStreamException {
        // queryType is written with sq in every case. Extra query properties are written only for
        // QueryBond instances that have a query string.
        xmlStreamWriter.writeAttribute("queryType", sq);
        if (b instanceof QueryBond) {
            String s = getBondQueryProps(b);
            if (!s.equals("0")) {
                xmlStreamWriter.writeAttribute("mrvQueryProps", s);
            }
        }
    }

    /**
     * Returns "str:" followed by the query string, or "0" when there is none, and the caller then
     * leaves the attribute out.
     */
    private static String getBondQueryProps(MolBond b) {
        String querystr = b.getQuerystr();
        if (querystr != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("str:");
            sb.append(querystr);
            return sb.toString();
        }
        return "0";
    }

    
    /**
     * Handles topology, set sequence, bold, hashed and reacting center
     * @param b
     * @throws XMLStreamException 
     */
    @Override
    protected void writeBondExtension1(MolBond b) throws XMLStreamException {
        int flags = b.getFlags();
        // Topology mask 0xc00: the value 1024 (0x400) writes "ring", and any other non-zero value,
        // such as 2048, writes "chain".
        int topo = flags & 0xc00;
        if (topo != 0) {
            xmlStreamWriter.writeAttribute("topology", topo == 1024 ? "ring" : "chain");
        }
        // The set number sits in bits 24–29, so flags 0x03000000 give mrvSetSeq="3". The 6-bit
        // range 0–63 fits the 64-slot arrays used by the palette scan.
        int setseq = (flags >>> 24) & 63;
        if (setseq != 0) {
            xmlStreamWriter.writeAttribute("mrvSetSeq", String.valueOf(setseq));
        }
        if (b.isBold()) {
            xmlStreamWriter.writeAttribute("mrvBold", String.valueOf(true));
        }
        if (b.isHashed()) {
            xmlStreamWriter.writeAttribute("mrvHashed", String.valueOf(true));
        }
        // The reacting-center bits are translated by the table below. For example, 0x2000 (8192)
        // writes "4", and a non-zero combination that the table does not list writes "0".
        int rcFlags = flags & 0xf000; // reacting center bits

        if (rcFlags != 0) {
            String rcValue = "0";
            switch (rcFlags) {
                case 4096:
                    rcValue = "1";
                    break;
                case 8192:
                    rcValue = "4";
                    break;
                case 12288:
                    rcValue = "8";
                    break;
                case 16384:
                    rcValue = "12";
                    break;
                case 20480:
                    rcValue = "-1";
                    break;
                case 24576:
                    rcValue = "2";
                    break;
            }
            xmlStreamWriter.writeAttribute("mrvReactingCenter", rcValue);
        }
    }

    /**
     * Writes atom properties as scalar elements.
     * @param atom
     * @param atomHash
     * @throws XMLStreamException
     * @throws MolExportException
     */
    @Override
    protected void writePropertyList(MolAtom atom, HashMap<MolAtom, String> atomHash) throws XMLStreamException, MolExportException {
        // Keys are sorted, so the output order and the ".propN" numbering do not depend on the
        // set's iteration order. The second key of atom "a2" gets id "a2.prop2", assuming atomHash
        // maps the atom to "a2".
        String[] keys = atom.propertyKeySet().toArray(new String[atom.propertyCount()]);
        Arrays.sort(keys);

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Object value = atom.getProperty(key);
            String type = getTypeOf(value);
            if (type == null) {
                // A value whose type getTypeOf does not recognise stops the export rather than
                // being written untyped.
                throw new MolExportException("The atom property type is not supported for export: " + value.getClass());
            }
            xmlStreamWriter.writeStartElement("scalar");
            xmlStreamWriter.writeAttribute("id", atomHash.get(atom) + ".prop" + (i + 1));
            xmlStreamWriter.writeAttribute("title", key);
            xmlStreamWriter.writeAttribute("convention", "atomprop");
            if (value != null) {
                xmlStreamWriter.writeAttribute("dataType", "xsd:" + type);
                xmlStreamWriter.writeCharacters(value.toString());
            }
            xmlStreamWriter.writeEndElement();
        }
    }

    @Override
    protected void writePropertyList(MolBond bond, HashMap<MolAtom, String> atomHash) throws XMLStreamException, MolExportException {
        String[] keys = bond.propertyKeySet().toArray(new String[bond.propertyCount()]);
        Arrays.sort(keys);
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();        
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Object value = bond.getProperty(key);
            String type = getTypeOf(value);
            if (type == null) {
                throw new MolExportException("The bond property type is not supported for export: " + value.getClass());
            }
            xmlStreamWriter.writeStartElement("scalar");
            // The id joins both atom ids from atomHash with no separator: atoms "a1" and "a2" give
            // "a1a2.prop1".
            xmlStreamWriter.writeAttribute("id", atomHash.get(atom1) 
                    + atomHash.get(atom2) + ".prop" + (i + 1));
            xmlStreamWriter.writeAttribute("title", key);
            xmlStreamWriter.writeAttribute("convention", "bondprop");
            if (value != null) {
                xmlStreamWriter.writeAttribute("dataType", "xsd:" + type);
                xmlStreamWriter.writeCharacters(value.toString());
            }
            xmlStreamWriter.writeEndElement();
        }
    }
    
    /**
     * Pseudo atoms have labels coded in aliasstr.
     * @param a
     * @return
     */
    private static String getPseudoAtomName(MolAtom a, boolean escapews) {
        // For a non-pseudo atom null is passed on, which getEscapedProperty turns into "0".
        String s = a.getAtno() == 136 ? a.getAliasstr() : null;
        return getEscapedProperty(s, escapews);
    }

    private static String getAtomExtraLabel(MolAtom a, boolean escapews) {
        return getEscapedProperty(a.getExtraLabel(), escapews);
    }

    private static String getEscapedProperty(String s, boolean escapews) {
        if (s == null) {
            return "0";
        }
        if (s.equals("0")) {
            return "\\u0030";
        }
        if (s.equals("")) {
            return ".";
        }
        if (s.equals(".")) {
            return "\\u002e";
        }
        s = (escapews ? s.replaceAll(" ", "\\\\u0020") : s)
                .replaceAll("(\r\n|\r|\n)", "\\\\n");

        return s;
    }

    private static String getAtomAlias(MolAtom a, boolean escapews) {
        return getEscapedProperty(a.getAliasstr(), escapews);
    }

    /**
     * Generates the query properties string of the atom.
     * @param a
     * @return
     */
    private static String getAtomQueryProps(MolAtom a) {
        // Builds a list prefix, "L,C,N:" for an atom list or "L!C!N:" for a not-list, or "Q:" or
        // "A:". Then come ';'-separated integer properties, where "rb" or "s" equal to -2 is
        // written as '*', and then "str:" with the query string. A C/N list with rb -2 gives
        // "L,C,N:rb*". With nothing to write, "0" is returned.
        if (isQuery(a)) {
            StringBuilder sb = new StringBuilder();
            boolean found = false;
            int z = a.getAtno();
            // 128: atom list, 129: not list, 132: Q atom, 131: any atom
            if (z == 128 || z == 129) {
                sb.append('L');
                int[] list = a.getList();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        sb.append(z == 128 ? ',' : '!');
                        sb.append(MolAtom.symbolOf(list[i]));
                    }
                }
                sb.append(':');
                found = true;

            } else if (z == 132) {
                sb.append("Q:");
                found = true;
            } else if (z == 131) {
                sb.append("A:");
                found = true;
            }
            boolean foundprop = false;
            String[] qpropNames = a.getQPropNames();
            for (int k = 0; k < qpropNames.length; ++k) {
                String key = qpropNames[k];
                // foundprop tracks only properties, so the first one follows the "...:" prefix
                // with no ';' before it.
                if (key.equals("rb") || key.equals("s")) { // this is an  integer
                    if (foundprop) {
                        sb.append(';');
                    }
                    sb.append(key);
                    int i = a.getQPropAsInt(key);
                    if (i == -2) { // any value
                        sb.append('*');
                    } else {
                        sb.append(i);
                    }
                    foundprop = true;
                    found = true;
                } else if (!key.equals("str")) { // str is handled later
                    Object o = a.getQProp(key);
                    if (o instanceof Integer) {
                        int i = (Integer) o;
                        if (foundprop) {
                            sb.append(';');
                        }
                        sb.append(key);
                        sb.append(i);
                        foundprop = true;
                        found = true;
                    }
                }
            }

            String querystr = a.getQueryString();
            if (querystr != null) {
                if (foundprop) {
                    sb.append(';');
                }
                sb.append("str:");
                sb.append(querystr);
                found = true;
            }

            if (found) {
                return sb.toString();
            }
        }
        return "0";
    }

    private static boolean isQuery(MolAtom a) {
        // Query atoms count except R-group atoms (134), and so does any atom with an integer query
        // property that is not "str".
        return (a.isQuery() && a.getAtno() != 134) || hasIntegerAttribute(a);
    }

    private static boolean hasIntegerAttribute(MolAtom a) {
        String[] qpropNames = a.getQPropNames();
        for (String key : qpropNames) {
            if (!key.equals("str")) {
                Object o = a.getQProp(key);
                if (o instanceof Integer) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getAttachmentPointString(MolAtom a) {
        // The value comes from AttachmentConverter with a null second argument. The value 3 is
        // written as "both".
        int apo = AttachmentConverter.getRgroupAttachmentPoint(a, null);
        return apo == 3 ? "both" : String.valueOf(apo);
    }

    private boolean hasRgroupAttachmentPoint(MolAtom atom) {
        // True when any neighbour has atomic number 138, the R-group attachment point marker noted
        // above.
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getLigand(i).getAtno() == 138) {
                return true;
            }
        }
        return false;
    }

    private static String getAtomAttachmentPoint(MolAtom a) {
        // An attach value of -1 is written as 0, and 3 is written as "both".
        int r = a.getAttach() == -1 ? 0 : a.getAttach();
        if (r == 3) {
            return "both";
        }
        return String.valueOf(r);
    }

    private static String getAtomRgroupRef(MolAtom a) {
        if (a.getAtno() == 134) {
            return String.valueOf(a.getRgroup());
        }
        return "0";
    }
    /**
     * Maps type 1 to "abs", 3 to "and" plus the group number and 2 to "or" plus it. Type 3 in
     * group 2 gives "and2", and anything else gives "0".
     */
    private static String getAtomStereoGroup(MolAtom a) {
        int g = a.getStereoGroupType();
        if (g == 1) {
            return "abs";
        } 
        if (g == 3) {
            return "and" + a.getStereoGroupNumber();
        }
        if (g == 2) {
            return "or" + a.getStereoGroupNumber();
        }
        return "0";
    }

    /**
     * Listed radical codes become names. Any other code, including 0, is written as its number.
     */
    private static String getAtomRadical(MolAtom a) {
        int r = a.getRadical();
        if (r == 1) {
            return "monovalent";
        }
        if (r == 2) {
            return "divalent";
        }
        if (r == 6) {
            return "divalent1";
        }
        if (r == 10) {
            return "divalent3";
        }
        if (r == 3) {
            return "trivalent";
        }
        if (r == 7) {
            return "trivalent2";
        }
        if (r == 11) {
            return "trivalent4";
        }
        return String.valueOf(r);
    }
    
    /**
     * 1 is "Inv", 2 is "Ret", and any other value is "0".
     */
    private static String getAtomRxnStereo(int r) {
        if (r == 1) {
            return "Inv";
        }
        if (r == 2) {
            return "Ret";
        }
        return "0";
    }
    /**
     * Uses the same "sg" plus 1-based index scheme as the ids from writeGeneralAttributes. A null
     * Sgroup gives "0".
     */
    private static String getAtomSgroupRef(Sgroup sg, Molecule m) {
        if (sg != null) {
            int k = m.indexOf(sg);
            return "sg" + (k + 1);
        }
        return "0";
    }

    @Override
    protected String getMolIDString() {
        return "molID";
    }

    @Override
    public Object close() throws MolExportException {
        return super.close();
    }

    /**
     * @param ggp MPropertyContainer of the global GUI properties
     */
    public void setGlobalGUIProperties(MPropertyContainer ggp) {
        globalGUIProperties = ggp;
    }

    public MPropertyContainer getGlobalGUIProperties() {
        return globalGUIProperties;
    }

    @Override
    protected void appendArrow(RxnMolecule step) throws XMLStreamException {
        xmlStreamWriter.writeStartElement("arrow");
        MPolyline arrow = step.getItsArrow();

        String type = step.getReactionArrowTypeName();
        xmlStreamWriter.writeAttribute("type", type);
        
        MPoint[] aPoints = arrow.getPoints();
        DPoint3 loc1 = aPoints[0].getLocation();
        DPoint3 loc2 = aPoints[1].getLocation();
        
        xmlStreamWriter.writeAttribute("x1", String.valueOf(loc1.x));
        xmlStreamWriter.writeAttribute("y1", String.valueOf(loc1.y));
        if (step.getDim() == 3) {
            xmlStreamWriter.writeAttribute("z1", String.valueOf(loc1.z));
        }        
        xmlStreamWriter.writeAttribute("x2", String.valueOf(loc2.x));
        xmlStreamWriter.writeAttribute("y2", String.valueOf(loc2.y));
        if (step.getDim() == 3) {
            xmlStreamWriter.writeAttribute("z2", String.valueOf(loc2.z));
        }        
        
        xmlStreamWriter.writeEndElement();
    }

    @Override
    protected void writeBicycloStereoInformation(MolAtom a, HashMap<MolAtom, String> atomHash, MoleculeGraph molg) throws XMLStreamException {
        // Writes one atomBicycloStereo element per descriptor, with the connection atom id, the
        // low and high bridge references, and the stereo word as text.
        BicycloStereoDescriptor[] descriptors = a.getBicycloStereo();
        for (BicycloStereoDescriptor descriptor : descriptors) {
            xmlStreamWriter.writeStartElement("atomBicycloStereo");
            xmlStreamWriter.writeAttribute("connectionAtom", getAtomId(descriptor.getConnectionAtom(), atomHash));
            xmlStreamWriter.writeAttribute("lowBridge", getAtomIndexRefs(descriptor.getLowBridgeAtoms(), molg, atomHash));
            xmlStreamWriter.writeAttribute("highBridge", getAtomIndexRefs(descriptor.getHighBridgeAtoms(), molg, atomHash));
            xmlStreamWriter.writeCharacters(getStereoString(descriptor.getStereoValue()));
            xmlStreamWriter.writeEndElement();
        }
    }

    protected String getStereoString(int stereoValue) {
        // 6 is "either", 5 is "lower" and 4 is "higher". Any other value writes empty text.
        if (stereoValue == 6) {
            return "either";
        } else if (stereoValue == 5) {
            return "lower";
        } else if (stereoValue == 4) {
            return "higher";
        } else {
            return "";
        }
    }

    @Override
    protected boolean hasBicycloStereoInformation(boolean is0D, MolAtom atom, MoleculeGraph molg) {
        // Only for 0D output with a non-null graph and at least one descriptor on the atom.
        return molg != null && atom.getBicycloStereo() != null
                && atom.getBicycloStereo().length > 0
                && is0D;
    }

    @Override
    protected void writeRGroupAttachmentPointInformation(MolAtom a, MoleculeGraph molg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        // R-group attachment point atoms (138) get their order. R-group atoms (134) get
        // ligandOrder built from their neighbour references.
        if(a.getAtno()==138) {
            xmlStreamWriter.writeAttribute("attachmentOrder",
                    String.valueOf(a.getRgroupAttachmentPointOrder()));
        }
        if(a.getAtno()==134) {
            xmlStreamWriter.writeAttribute("ligandOrder", getAtomIndexRefs(a, molg, atomHash));
        }
    }

    @Override
    protected Molecule prepareForImport(Molecule mol) {
        // Contraction is decided by the Sgroup count of the original mol, not of the preconverted
        // copy.
        Molecule pmol = preconvert(mol, false);
        // molecules with Sgroups are exported GUI-contracted
        if (mol.getSgroupCount() != 0) { 
            pmol.setGUIContracted(true);
        }
        return pmol;
    }

    @Override
    protected void writeSelectionInformation(MolAtom atom) throws XMLStreamException {
        // Only true is written, and only when exportSelection is on.
        if (atom.isSelected() && exportSelection) {
            xmlStreamWriter.writeAttribute("isSelected", String.valueOf(true));
        }
    }

    @Override
    protected void writeSelectionInformation(MoleculeGraph molg, int na) throws XMLStreamException {
        // Writes one "true" or "false" per atom in atom order, such as "true false false".
        if (exportSelection) {
            
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(String.valueOf(molg.getAtom(j).isSelected()));                
            }
            xmlStreamWriter.writeAttribute("isSelected", sb.toString());
        }
    }

    
    @Override
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        // After any option sign, the parent tries first. Only if it consumed nothing is 'S'
        // checked: for the option "S", exportSelection becomes true and i moves on by one. Any
        // other character leaves i unchanged, so the caller sees nothing was consumed.
        i = parseCharIfOptionSign(opts, i);
        if (i >= opts.length()) {
            return i;
        }
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }
        char c = opts.charAt(i);
        if (c == 'S') {
            exportSelection = true;
            i++;
        }
        return i;
    }

    @Override
    protected CMLExport initExporterWithSameOptions() throws MolExportException {
        // The copy uses the no-argument constructor, so it gets the default encoding. Only
        // atom-array mode, pretty printing and selection export are carried over, not the global
        // GUI properties.
        MrvExport toReturn = new MrvExport();
        toReturn.useAtomArray = this.useAtomArray;
        toReturn.prettyPrinting = this.prettyPrinting;
        toReturn.exportSelection = this.exportSelection;
        return toReturn;
    }
}
