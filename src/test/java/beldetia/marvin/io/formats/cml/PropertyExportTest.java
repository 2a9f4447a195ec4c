/*
 * Exports molecules that carry properties to CML and MRV text and checks the written elements. The
 * tests cover string, boolean, molecule-valued and atom properties, the GUI properties in the MRV
 * header, and failing or skipped values. Option "I" is passed to CMLExport to check which
 * properties are left out instead of failing the export.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;
import org.junit.Test;

public class PropertyExportTest {

    private static Molecule carbon() {
        Molecule mol = new Molecule();
        mol.add(new MolAtom(6));
        return mol;
    }

    /**
     * opts is handed to the exporter unchanged; "" gives the default behaviour and "I" the
     * skipping behaviour tested below.
     */
    private static String cml(Molecule mol, String opts) throws MolExportException {
        return Exports.convert(new CMLExport(), opts, mol);
    }

    private static String mrv(Molecule mol) throws MolExportException {
        return Exports.convert(new MrvExport(), "", mol);
    }

    /**
     * The search restarts one character after each hit, so occurrences that overlap are counted
     * too.
     */
    private static int count(String s, String sub) {
        int n = 0;
        for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + 1)) {
            n++;
        }
        return n;
    }

    /** A property type that MPropHandler cannot convert. */
    private static class DecimalProp extends MProp {
        @Override
        public String getPropType() {
            // The export error's cause must mention this type name, as the last test checks.
            return "decimal";
        }

        @Override
        public String getPropXSDType() {
            return "decimal";
        }
    }

    @Test
    public void stringAndBooleanPropertiesAreWrittenAsPropertyList() throws Exception {
        Molecule mol = carbon();
        // Properties are added in this order, and the CML property list must keep it: key first,
        // then flag.
        mol.properties().set("key", new MStringProp("value"));
        mol.properties().set("flag", new MBooleanProp(true));
        mol.properties().set("expr", new MStringProp("a<b&c"));
        String property = "<property dictRef=\"marvin:key\" title=\"key\"><scalar>value</scalar></property>";
        String bool = "<property dictRef=\"marvin:flag\" title=\"flag\">"
                + "<scalar dataType=\"xsd:boolean\">true</scalar></property>";
        String cml = cml(mol, "");
        // CML prefixes dictRef with marvin:, and only the boolean value gets an xsd dataType
        // attribute.
        assertTrue(cml, cml.contains("<propertyList>" + property + bool));
        // A value containing < or & is wrapped in CDATA rather than escaped.
        assertTrue(cml, cml.contains("<scalar><![CDATA[a<b&c]]></scalar>"));
        String mrv = mrv(mol);
        // MRV writes the same property with the bare name as dictRef.
        assertTrue(mrv, mrv.contains("<property dictRef=\"key\" title=\"key\"><scalar>value</scalar></property>"));
        String ignoring = cml(mol, "I");
        assertTrue(ignoring, ignoring.contains(property));
        assertFalse(ignoring, ignoring.contains("flag"));
    }

    @Test
    public void moleculePropertyIsWrittenAsNestedMolecule() throws Exception {
        Molecule mol = carbon();
        Molecule inner = new Molecule();
        inner.add(new MolAtom(8));
        inner.setName("water");
        mol.properties().set("solvent", new MMoleculeProp(inner));
        String cml = cml(mol, "");
        // The nested molecule is a complete CML document inside CDATA after the MProp:molecule:
        // prefix, marked as xsd:ENTITY.
        assertTrue(cml, cml.contains("<scalar dataType=\"xsd:ENTITY\"><![CDATA[MProp:molecule:<cml "));
        // Inside that nested document the ids start again at m1 and a1, separate from the outer
        // molecule.
        assertTrue(cml, cml.contains("<molecule title=\"water\" id=\"m1\"><atomArray><atom id=\"a1\" elementType=\"O\">"));
    }

    @Test
    public void selfReferringMoleculeIsWrittenOnceInsideItsProperty() throws Exception {
        Molecule mol = carbon();
        mol.properties().set("self", new MMoleculeProp(mol));
        String cml = cml(mol, "");
        // The molecule that refers to itself is written once: the only atomArray lies inside the
        // property's nested document, and the outer molecule element closes right after its
        // propertyList.
        assertEquals(cml, 1, count(cml, "<atomArray"));
        assertTrue(cml, cml.indexOf("MProp:molecule:") < cml.indexOf("<atomArray"));
        assertTrue(cml, cml.contains("</cml>]]></scalar></property></propertyList></molecule>"));
    }

    @Test
    public void mrvHeaderHoldsGuiPropertiesWhenAskedTo() throws Exception {
        MPropertyContainer gui = new MPropertyContainer();
        gui.set("saveproperties", new MBooleanProp(true));
        gui.set("zoom", new MStringProp("2"));
        MrvExport ex = new MrvExport();
        ex.setGlobalGUIProperties(gui);
        // open returns the header text. The MarvinGUI block appears only when the GUI container
        // holds saveproperties set to true, and the mprop entries follow insertion order; only the
        // boolean entry gets a dataType.
        String head = (String) ex.open("");
        assertTrue(head, head.contains("<MHead><MarvinGUI>"
                + "<mprop name=\"saveproperties\" dataType=\"xsd:boolean\" value=\"true\"></mprop>"
                + "<mprop name=\"zoom\" value=\"2\"></mprop></MarvinGUI></MHead>"));
        MPropertyContainer noSave = new MPropertyContainer();
        noSave.set("zoom", new MStringProp("2"));
        ex = new MrvExport();
        ex.setGlobalGUIProperties(noSave);
        head = (String) ex.open("");
        // Without saveproperties the whole MHead element is left out, even though zoom is still
        // set.
        assertFalse(head, head.contains("MHead"));
    }

    @Test
    public void typedAtomPropertiesAreWrittenUnderTheAtom() throws Exception {
        Molecule mol = carbon();
        MolAtom a = mol.getAtom(0);
        // The text value is read according to the given XSD type and stored on the atom; export
        // writes the type back, and the first property of atom a1 gets the id a1.prop1.
        PropertyReader.readAtomProperties("count", "xsd:integer", "3", a);
        PropertyReader.readAtomProperties("ok", "xsd:boolean", "true", a);
        String cml = cml(mol, "");
        assertTrue(cml, cml.contains("<scalar id=\"a1.prop1\" title=\"count\" convention=\"marvin:atomprop\""
                + " dataType=\"xsd:integer\">3</scalar>"));
        assertTrue(cml, cml.contains("title=\"ok\" convention=\"marvin:atomprop\" dataType=\"xsd:boolean\">true"));
    }

    @Test
    public void atomPropertyOfUnsupportedTypeIsRefused() throws Exception {
        Molecule mol = carbon();
        // A StringBuilder value is expected to make the export throw MolExportException with "not
        // supported" in its message.
        mol.getAtom(0).putProperty("odd", new StringBuilder("x"));
        try {
            cml(mol, "");
            fail("exported an atom property of an unsupported type");
        } catch (MolExportException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not supported"));
        }
    }

    @Test
    public void propertyTypeThatCannotBeConvertedFailsUnlessIgnored() throws Exception {
        Molecule mol = carbon();
        // The property that cannot be converted sits beside a valid one, so the test shows that
        // the failure stops the whole export.
        mol.properties().set("price", new DecimalProp());
        mol.properties().set("key", new MStringProp("value"));
        try {
            cml(mol, "");
            fail("exported a property that MPropHandler cannot convert");
        } catch (MolExportException e) {
            // The converter's IllegalArgumentException is kept as the cause of the export error.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("decimal"));
        }
        String cml = cml(mol, "I");
        assertFalse(cml, cml.contains("price"));
        assertTrue(cml, cml.contains("<scalar>value</scalar>"));
    }
}
