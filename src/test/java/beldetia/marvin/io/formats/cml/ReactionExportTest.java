/*
 * Builds reactions and R-group molecules from one-atom molecules and checks how CMLExport and
 * MrvExport write them. The checks cover the reaction arrow, the reactant, agent and product
 * lists, the R-group definitions, and where an arrow is placed when it is derived from atom
 * coordinates. In the tests, component index 0 fills the reactant list, 1 the product list and 2
 * the agent list.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.Test;

public class ReactionExportTest {

    /**
     * Builds a molecule with a single atom of the given atomic number at (x, y, z) and with the
     * given dimension.
     */
    private static Molecule atom(int atno, double x, double y, double z, int dim) {
        Molecule mol = new Molecule();
        MolAtom a = new MolAtom(atno);
        a.setX(x);
        a.setY(y);
        a.setZ(z);
        mol.add(a);
        mol.setDim(dim);
        return mol;
    }

    /**
     * Carbon at the origin as reactant and oxygen at (8, 2) as product, both 2D; later tests
     * depend on these x and y values.
     */
    private static RxnMolecule reaction() {
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(atom(6, 0, 0, 0, 2), 0);
        rxn.addComponent(atom(8, 8, 2, 0, 2), 1);
        return rxn;
    }

    private static String cml(Molecule mol) throws MolExportException {
        return Exports.convert(new CMLExport(), "", mol);
    }

    private static String mrv(Molecule mol) throws MolExportException {
        return Exports.convert(new MrvExport(), "", mol);
    }

    @Test
    public void cmlReactionHasArrowPropertiesAndComponentLists() throws Exception {
        RxnMolecule rxn = reaction();
        // An explicit arrow from (2, 1) to (6, 1), so the written x1 is 2.0 and y2 is 1.0.
        rxn.setArrow(new MPolyline(new MPoint(2, 1), new MPoint(6, 1)));
        String cml = cml(rxn);
        // In CML the arrow is a property list with dictRef marvin:arrow: arrowType first, then the
        // coordinates, before the reactant list.
        assertTrue(cml, cml.contains("<reaction><propertyList dictRef=\"marvin:arrow\">"
                + "<property dictRef=\"marvin:arrowType\" title=\"arrowType\"><scalar>DEFAULT</scalar></property>"
                + "<property dictRef=\"marvin:x1\" title=\"x1\"><scalar>2.0</scalar></property>"));
        assertTrue(cml, cml.contains("<property dictRef=\"marvin:y2\" title=\"y2\"><scalar>1.0</scalar></property>"
                + "</propertyList><reactantList><molecule id=\"m1\">"));
        // Molecule ids run m1, m2 through the reactant list and then the product list.
        assertTrue(cml, cml.contains("</reactantList><productList><molecule id=\"m2\">"));

        // Once the reaction itself has a marvin:arrowType property, the separate arrow list is not
        // written and the reaction starts with the ordinary property list.
        rxn.properties().set("marvin:arrowType", new MStringProp("DEFAULT"));
        cml = cml(rxn);
        assertFalse(cml, cml.contains("dictRef=\"marvin:arrow\""));
        assertTrue(cml, cml.contains("<reaction><propertyList><property dictRef=\"marvin:arrowType\""));
    }

    @Test
    public void mrvReactionHasArrowAndAllLists() throws Exception {
        RxnMolecule rxn = reaction();
        // Index 2 adds a nitrogen agent, which MRV writes in an agentList between reactants and
        // products.
        rxn.addComponent(atom(7, 4, 3, 0, 2), 2);
        rxn.setAbsStereo(true);
        rxn.setArrow(new MPolyline(new MPoint(2, 1), new MPoint(6, 1)));
        String mrv = mrv(rxn);
        assertTrue(mrv, mrv.contains("<reaction absStereo=\"true\">"
                + "<arrow type=\"DEFAULT\" x1=\"2.0\" y1=\"1.0\" x2=\"6.0\" y2=\"1.0\"></arrow><reactantList>"));
        // molIDs are given in written order, so the agent is m2 and the product m3.
        assertTrue(mrv, mrv.contains("</reactantList><agentList><molecule molID=\"m2\">"));
        assertTrue(mrv, mrv.contains("elementType=\"N\""));
        assertTrue(mrv, mrv.contains("</agentList><productList><molecule molID=\"m3\">"));

        RxnMolecule rxn3 = new RxnMolecule();
        rxn3.addComponent(atom(6, 0, 0, 0, 3), 0);
        rxn3.addComponent(atom(8, 8, 0, 2, 3), 1);
        rxn3.setReactionArrowTypeName("EQUILIBRIUM");
        // With 3D components and a 3D arrow, the arrow element also gets z1 and z2, and the type
        // is the arrow type name that was set.
        rxn3.setArrow(new MPolyline(new MPoint(2, 0, 1), new MPoint(6, 0, 1)));
        mrv = mrv(rxn3);
        assertTrue(mrv, mrv.contains(
                "<arrow type=\"EQUILIBRIUM\" x1=\"2.0\" y1=\"0.0\" z1=\"1.0\" x2=\"6.0\" y2=\"0.0\" z2=\"1.0\"></arrow>"));
    }

    @Test
    public void mrvWritesTheArrowOfAReactionWithASuperatom() throws Exception {
        RxnMolecule rxn = reaction();
        Molecule r = rxn.getComponent(0, 0);
        // false leaves the group contracted; two carbons at x 2 and 4 are added to it, each bonded
        // to the atom added just before it.
        SuperatomSgroup sg = new SuperatomSgroup(r, false);
        for (int x = 2; x <= 4; x += 2) {
            MolAtom c = new MolAtom(6);
            c.setX(x);
            r.add(c);
            r.add(new MolBond(r.getAtom(r.getAtomCount() - 2), c, 1));
            r.setSgroupParent(c, sg, true);
        }
        // The group's attachment point is the reactant's first carbon, at index 1.
        sg.addAttachmentPoint(r.getAtom(1), 1);
        // The arrow is taken before export; both formats must then write exactly these
        // coordinates, so exporting the superatom may not change where the arrow is.
        DPoint3 tail = rxn.getItsArrow().getPoints()[0].getLocation();
        DPoint3 head = rxn.getItsArrow().getPoints()[1].getLocation();
        String mrv = mrv(rxn);
        assertTrue(mrv, mrv.contains("<arrow type=\"DEFAULT\" x1=\"" + tail.x + "\" y1=\"" + tail.y
                + "\" x2=\"" + head.x + "\" y2=\"" + head.y + "\">"));
        String cml = cml(rxn);
        assertTrue(cml, cml.contains("title=\"x1\"><scalar>" + tail.x + "</scalar>"));
        assertTrue(cml, cml.contains("title=\"x2\"><scalar>" + head.x + "</scalar>"));
    }

    @Test
    public void rgroupMoleculeWritesRootAndDefinitions() throws Exception {
        RgMolecule rg = new RgMolecule();
        rg.setRoot(atom(6, 0, 0, 0, 2));
        int i = rg.addRgroup(1, atom(17, 3, 0, 0, 2));
        rg.addRgroup(1, atom(35, 3, 0, 0, 2));
        // The logic value and the range set on the first definition of group 1 are checked below
        // as attributes of that group's Rgroup element.
        rg.setRlogic(i, 0x8000 | (2 << 16) | 0x80000000);
        rg.setRlogicRange(i, "1-3");
        rg.addRgroup(2, atom(9, 3, 0, 0, 2));
        rg.setRlogicRange(1, ">0");

        String cml = cml(rg);
        assertTrue(cml, cml.contains("elementType=\"C\""));
        // CML writes only the root structure, so none of the definitions' atoms appear.
        assertFalse(cml, cml.contains("Cl"));

        String mrv = mrv(rg);
        int root = mrv.indexOf("elementType=\"C\"");
        int def1 = mrv.indexOf("<Rgroup rgroupID=\"1\" thenR=\"2\" restH=\"on\" rlogicRange=\"1-3\"><molecule");
        int cl = mrv.indexOf("elementType=\"Cl\"");
        int br = mrv.indexOf("elementType=\"Br\"");
        int def2 = mrv.indexOf("<Rgroup rgroupID=\"2\"><molecule");
        int f = mrv.indexOf("elementType=\"F\"");
        // MRV writes the root first, then each Rgroup element in ID order, with its definitions in
        // the order they were added.
        assertTrue(mrv, 0 < root && root < def1 && def1 < cl && cl < br && br < def2 && def2 < f);
    }

    @Test
    public void arrowFromCoordinatesLiesBetweenReactantsAndProducts() {
        RxnMolecule rxn = reaction();
        // A second reactant atom at x 3 moves the reactant's right edge from 0 to 3.
        MolAtom a = new MolAtom(6);
        a.setX(3);
        rxn.getComponent(0, 0).add(a);
        MPoint[] p = rxn.getItsArrow().getPoints();
        DPoint3 tail = p[0].getLocation();
        DPoint3 head = p[1].getLocation();
        // The derived arrow lies strictly between the reactant's right edge at 3 and the product
        // at 8 and points towards the product; its y of 1.0 lies between the reactant y of 0 and
        // the product y of 2.
        assertTrue(tail.x + " " + head.x, 3 < tail.x && tail.x < head.x && head.x < 8);
        assertEquals(1.0, tail.y, 1e-9);
        assertEquals(1.0, head.y, 1e-9);
    }

    @Test
    public void reactionOfReactionsIsNotSingleStepAndHasNoBody() throws Exception {
        RxnMolecule outer = new RxnMolecule();
        outer.addComponent(reaction(), 0);
        outer.addComponent(atom(7, 12, 0, 0, 2), 1);
        // A reaction used as a component makes the outer reaction multi-step, and CML then writes
        // neither a reaction nor any molecule for it.
        assertFalse(outer.isSingleStepReaction());
        assertTrue(reaction().isSingleStepReaction());
        String cml = cml(outer);
        assertFalse(cml, cml.contains("<reaction"));
        assertFalse(cml, cml.contains("<molecule"));
    }
}
