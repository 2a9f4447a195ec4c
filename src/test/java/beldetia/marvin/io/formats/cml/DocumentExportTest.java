/*
 * Tests how the MRV exporter writes a document attached to a molecule. Set colours, fonts, line
 * thicknesses, page settings and properties become document attributes. The chemical structure
 * comes next, followed by graphic objects whose points refer to atoms or other objects by
 * generated ids. Each test builds a molecule, wraps it in an MDocument and converts it through the
 * mrv helper, which opens, converts and closes a new exporter. Other tests check that conversion
 * leaves the molecule, the document and its other structures unchanged, that a point on an atom
 * outside the document is refused, and that PropertyReader reads the written set attributes back.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Map;

import org.junit.Test;

public class DocumentExportTest {

    /**
     * Each call uses a new exporter, so an option such as S applies to that one conversion only.
     * The document is not passed in; it is reached through the molecule it was built from.
     */
    private static String mrv(Molecule mol, String opts) throws MolExportException {
        return Exports.convert(new MrvExport(), opts, mol);
    }

    /** A chain of n carbons, atom i at (i, 0). */
    private static Molecule chain(int n) {
        Molecule mol = new Molecule();
        MolAtom prev = null;
        // Only x is set, so atom i sits at (i, 0). Each atom after the first is bonded singly to
        // the one before, giving n - 1 bonds, and none for n = 1.
        for (int i = 0; i < n; ++i) {
            MolAtom a = new MolAtom(6);
            a.setX(i);
            mol.add(a);
            if (prev != null) {
                mol.add(new MolBond(prev, a, 1));
            }
            prev = a;
        }
        return mol;
    }

    /** A document with set colours, fonts and thickness for the sets its molecule uses. */
    private static MDocument documentWithSets(Molecule mol) {
        // Atom 0 goes into atom set 1 and atom 1 into extra-label set 1, so both sets are in use.
        // The caller must pass at least two atoms and one bond.
        mol.getAtom(0).setSetSeq(1);
        mol.getAtom(1).setExtraLabelSetSeq(1);
        MolBond b = mol.getBond(0);
        // The bits from 24 upward hold the bond's set number. OR-ing in 2 << 24 puts bond 0 in set
        // 2 and keeps its other flags, which is why the bond attributes below are keyed by 2.
        b.setFlags(b.getFlags() | (2 << 24));
        MDocument doc = new MDocument(mol);
        doc.setAtomSetColorMode(1, 1);
        doc.setAtomSetRGB(1, 0xff0000);
        doc.setAtomSetFont(1, new MFont("Arial-BOLD-12"));
        doc.setBondSetColorMode(2, 1);
        doc.setBondSetRGB(2, 0x0000ff);
        doc.setBondSetThickness(2, 0.25);
        doc.setExtraLabelSetColorMode(1, 1);
        // An extra-label set takes two colours, and they are written joined by a bar, as in
        // 1:#00ff00|#ff00ff.
        doc.setExtraLabelSetRGBs(1, 0x00ff00, 0xff00ff);
        doc.setExtraLabelSetFont(1, new MFont("Times-ITALIC-10"));
        return doc;
    }

    @Test
    public void documentAttributesNameTheSetsPageSettingsAndProperties() throws Exception {
        Molecule mol = chain(3);
        MDocument doc = documentWithSets(mol);
        PageSettings ps = new PageSettings();
        ps.setEnabled(true);
        // The selected page is written one higher than it is set here, so 1 becomes
        // multipageSelectedPage="2". The row count is left at its default and comes out as 1, and
        // the width 500 comes out as 500.0.
        ps.setSelectedPage(1);
        ps.setColumnCount(2);
        ps.setWidth(500);
        doc.setPageSettings(ps);
        doc.properties().set("title", new MStringProp("My doc"));

        // The colour lists also carry a set 0 entry ahead of set 1 or 2. The font and thickness
        // lists name only the sets that were given one.
        String s = mrv(mol, "");
        assertTrue(s, s.contains("atomSetRGB=\"0:D,1:#ff0000\""));
        assertTrue(s, s.contains("atomSetFont=\"1:Arial-BOLD-12\""));
        assertTrue(s, s.contains("bondSetRGB=\"0:N,2:#0000ff\""));
        assertTrue(s, s.contains("bondSetLineThickness=\"2:0.25\""));
        assertTrue(s, s.contains("extraLabelSetRGB=\"0:D,1:#00ff00|#ff00ff\""));
        assertTrue(s, s.contains("extraLabelSetFont=\"1:Times-ITALIC-10\""));
        assertTrue(s, s.contains("multipageEnabled=\"true\" multipageSelectedPage=\"2\" "
                + "multipageColumnCount=\"2\" multipageRowCount=\"1\" multipageWidth=\"500.0\""));
        // The property list must come directly before the MChemicalStruct element.
        assertTrue(s, s.contains("<propertyList><property dictRef=\"title\" title=\"title\">"
                + "<scalar><![CDATA[My doc]]></scalar></property></propertyList><MChemicalStruct>"));
    }

    @Test
    public void setWithoutAFontAddsNoCommaToTheFontList() throws Exception {
        Molecule mol = chain(4);
        MDocument doc = new MDocument(mol);
        // Atoms 1, 2 and 3 go into atom and extra-label sets 1, 2 and 3; atom 0 stays unset.
        for (int i = 1; i < 4; ++i) {
            mol.getAtom(i).setSetSeq(i);
            mol.getAtom(i).setExtraLabelSetSeq(i);
        }
        // Only sets 1 and 3 get fonts, so set 2 must be skipped without leaving an empty entry.
        // The result is 1:...,3:... and not 1:...,,3:...
        for (int i = 1; i < 4; i += 2) {
            doc.setAtomSetFont(i, new MFont("Arial-BOLD-12"));
            doc.setExtraLabelSetFont(i, new MFont("Arial-BOLD-12"));
        }
        String s = mrv(mol, "");
        assertTrue(s, s.contains("atomSetFont=\"1:Arial-BOLD-12,3:Arial-BOLD-12\""));
        assertTrue(s, s.contains("extraLabelSetFont=\"1:Arial-BOLD-12,3:Arial-BOLD-12\""));
    }

    @Test
    public void objectsAreWrittenInOrderWithTheirPoints() throws Exception {
        Molecule mol = chain(3);
        MDocument doc = new MDocument(mol);
        // The second point has a z, so it must be written with a z attribute; the first point has
        // none.
        MPolyline line = new MPolyline(new MPoint(1, 2), new MPoint(3, 4, 5));
        doc.addObject(line);
        doc.addObject(new MPolyline(new MEFlowBasePoint(mol.getAtom(2)),
                new MAtomSetPoint(new MolAtom[] {mol.getAtom(0), mol.getAtom(1)}, new double[] {0.5, 0.5})));
        MPolyline rect = new MPolyline(new MPoint(0, 0), new MPoint(2, 0), new MPoint(2, 1), new MPoint(0, 1));
        // One sticky point refers to line, which is already added. The other refers to rect, which
        // is added only afterwards, so its rectRef o5 names an object that appears later in the
        // output.
        MPolyline sticky = new MPolyline(new MMidPoint.Sticky(line, 0), new MRectanglePoint.Sticky(rect, 2));
        sticky.setSelected(true);
        doc.addObject(sticky);
        doc.addObject(rect);
        // The movie holds two frames of its own, and each is written as an MChemicalStruct inside
        // the MMoleculeMovie element.
        doc.addObject(new MMoleculeMovie(chain(1), chain(2)));

        String s = mrv(mol, "");
        // Ids start at o2 because the document's first object, o1, is the MChemicalStruct for mol.
        // Each added object takes the next number in the order it was added.
        String o2 = "<MPolyline id=\"o2\"><MPoint x=\"1.0\" y=\"2.0\"></MPoint>"
                + "<MPoint x=\"3.0\" y=\"4.0\" z=\"5.0\"></MPoint></MPolyline>";
        String o3 = "<MPolyline id=\"o3\"><MEFlowBasePoint atomRef=\"m1.a3\"></MEFlowBasePoint>"
                + "<MAtomSetPoint atomRefs=\"m1.a1 m1.a2\" weights=\"0.5 0.5\"></MAtomSetPoint></MPolyline>";
        String o4 = "<MPolyline id=\"o4\"><MMidPoint lineRef=\"o2\"></MMidPoint>"
                + "<MRectanglePoint pos=\"2\" rectRef=\"o5\"></MRectanglePoint></MPolyline>";
        String o5 = "<MPolyline id=\"o5\"><MPoint x=\"0.0\" y=\"0.0\"></MPoint>";
        int i1 = s.indexOf("</MChemicalStruct>");
        // Positions must rise strictly: the structure closes before o2, and o2 through o5 and then
        // the movie follow in order. A missing string gives -1 and fails the check.
        int[] at = {i1, s.indexOf(o2), s.indexOf(o3), s.indexOf(o4), s.indexOf(o5), s.indexOf("<MMoleculeMovie>")};
        for (int i = 1; i < at.length; ++i) {
            assertTrue(s, at[i] > at[i - 1]);
        }
        int movie = at[5];
        // Splitting the text after the movie start with limit -1 keeps trailing empty pieces. The
        // piece count minus one is therefore the number of MChemicalStruct openings there, here 2
        // for the two frames.
        assertEquals(s, 2, s.substring(movie).split("<MChemicalStruct>", -1).length - 1);
        // Selection is written only with option S. sticky is the only selected object, so o4 is
        // the only one that gains isSelected.
        assertFalse(s, s.contains("isSelected"));
        assertTrue(mrv(mol, "S").contains("<MPolyline id=\"o4\" isSelected=\"true\">"));
    }

    @Test
    public void atomPointInAReactionDocumentNamesTheComponent() throws Exception {
        RxnMolecule rxn = new RxnMolecule();
        Molecule product = chain(2);
        // The reactant is added first and the product second, so they are written as m1 and m2.
        // The product's atom 1 then becomes m2.a2.
        rxn.addComponent(chain(1), 0);
        rxn.addComponent(product, 1);
        MDocument doc = new MDocument(rxn);
        doc.addObject(new MPolyline(new MEFlowBasePoint(product.getAtom(1)), new MPoint(0, 0)));

        String s = mrv(rxn, "");
        assertTrue(s, s.contains("<MEFlowBasePoint atomRef=\"m2.a2\"></MEFlowBasePoint>"));
    }

    @Test
    public void convertLeavesTheMoleculeAndItsDocumentAsTheyWere() throws Exception {
        Molecule mol = chain(2);
        MDocument doc = new MDocument(mol);
        MEFlowBasePoint p = new MEFlowBasePoint(mol.getAtom(0));
        MPolyline arrow = new MPolyline(p, new MPoint(5, 5));
        doc.addObject(arrow);

        // Converting twice must give identical text. Afterwards the document must hold the same
        // two objects, the arrow the same point, and the point the same atom, so export replaces
        // and renumbers nothing it was given.
        String first = mrv(mol, "");
        assertEquals(first, mrv(mol, ""));
        assertTrue(first, first.contains("<MEFlowBasePoint atomRef=\"m1.a1\"></MEFlowBasePoint>"));
        assertSame(doc, mol.getDocument());
        assertEquals(2, doc.getObjectCount());
        assertSame(mol, ((MChemicalStruct) doc.getObject(0)).getMoleculeGraph());
        assertSame(arrow, doc.getObject(1));
        assertSame(p, arrow.getPoint(0));
        assertSame(mol.getAtom(0), p.getAtom());
        assertEquals(2, mol.getAtomCount());
    }

    @Test
    public void convertLeavesTheOtherStructuresAndMovieFramesAsTheyWere() throws Exception {
        Molecule mol = chain(2);
        Molecule second = chain(3);
        Molecule frame = chain(3);
        // In both the second structure and the movie frame, atoms 1 and 2 are placed in a single
        // superatom group.
        for (Molecule m : new Molecule[] {second, frame}) {
            SuperatomSgroup sg = new SuperatomSgroup(m, false);
            m.setSgroupParent(m.getAtom(1), sg, true);
            m.setSgroupParent(m.getAtom(2), sg, true);
        }
        MDocument doc = new MDocument(mol);
        doc.addObject(new MChemicalStruct(second));
        doc.addObject(new MMoleculeMovie(frame));

        // After export, both molecules must still be the document's own objects, with all three
        // atoms and not in the contracted display state.
        mrv(mol, "");
        assertSame(second, ((MChemicalStruct) doc.getObject(1)).getMoleculeGraph());
        assertSame(frame, ((MMoleculeMovie) doc.getObject(2)).getMolecule(0));
        for (Molecule m : new Molecule[] {second, frame}) {
            assertEquals(3, m.getAtomCount());
            assertFalse(m.isGUIContracted());
        }
    }

    @Test
    public void atomPointOnTheSecondStructureNamesItsMolecule() throws Exception {
        Molecule mol = chain(2);
        Molecule second = chain(3);
        MDocument doc = new MDocument(mol);
        doc.addObject(new MChemicalStruct(second));
        // second is the document's second structure, so it is written as m2, and its atom 2
        // becomes a3.
        doc.addObject(new MPolyline(new MEFlowBasePoint(second.getAtom(2)), new MPoint(0, 0)));

        String s = mrv(mol, "");
        assertTrue(s, s.contains("<MEFlowBasePoint atomRef=\"m2.a3\"></MEFlowBasePoint>"));
    }

    @Test
    public void pointOnAnAtomOutsideTheDocumentIsRefused() throws Exception {
        Molecule mol = chain(2);
        MDocument doc = new MDocument(mol);
        // The point's atom belongs to a new molecule that is in no structure of the document, so
        // export must fail with a MolExportException instead of writing a reference.
        doc.addObject(new MPolyline(new MEFlowBasePoint(chain(1).getAtom(0)), new MPoint(0, 0)));
        try {
            mrv(mol, "");
            fail("a point on a foreign atom was written");
        } catch (MolExportException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("document does not contain"));
        }
    }

    @Test
    public void setFontsAndThicknessesReadBack() throws Exception {
        Molecule mol = chain(3);
        documentWithSets(mol);
        String s = mrv(mol, "");
        // The written atomSetFont value is parsed back. Only set 1 has a font, so the map has one
        // entry whose family, style and size come from Arial-BOLD-12.
        Map<Integer, MFont> fonts = PropertyReader.readSetFont(attribute(s, "atomSetFont"), "atomSetFont");
        MFont f = fonts.get(1);
        assertEquals(1, fonts.size());
        assertEquals("Arial", f.getFamily());
        assertEquals(1, f.getStyle());
        assertEquals(12.0, f.getSizeDouble(), 0);
        String thickness = attribute(s, "bondSetLineThickness");
        Map<Integer, Double> lt = PropertyReader.readSetLT(thickness, "bondSetLineThickness");
        assertEquals(1, lt.size());
        assertEquals(0.25, lt.get(2), 0);
        // Each token must start with a set number and a colon. A bare font or thickness fails, and
        // the message names the attribute.
        try {
            PropertyReader.readSetFont("Arial-BOLD-12", "atomSetFont");
            fail("a font token without a set number was read");
        } catch (MolFormatException ex) {
            assertTrue(ex.getMessage().contains("atomSetFont"));
        }
        try {
            PropertyReader.readSetLT("0.25", "bondSetLineThickness");
            fail("a thickness token without a set number was read");
        } catch (MolFormatException ex) {
            assertTrue(ex.getMessage().contains("bondSetLineThickness"));
        }
    }

    /**
     * Returns the value of the first name="..." in the text. The start skips the name plus the two
     * characters =" and the end is the next quote.
     */
    private static String attribute(String xml, String name) {
        int i = xml.indexOf(name + "=\"") + name.length() + 2;
        return xml.substring(i, xml.indexOf('"', i));
    }
}
