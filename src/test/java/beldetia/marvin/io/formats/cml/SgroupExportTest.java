/*
 * Builds molecules with S-groups (superatom, multiple, data, component, multicenter, repeating
 * unit and copolymer, some of them nested) and checks the MRV and CML text written for them. It
 * also checks that export leaves the molecule unchanged, and it tests the reader helpers,
 * contraction and expansion, sorting of crossing bonds, and the lookup of the smallest group
 * containing an atom. The expected ids count atoms as a1, a2… and bonds as b1, b2… in the order
 * they were added, unless a nested group renumbers them.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class SgroupExportTest {

    /** A chain of n carbons along x, bonds a(i-1)-a(i) in order. */
    private static MolAtom[] chain(Molecule mol, int n) {
        MolAtom[] a = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            a[i] = new MolAtom(6);
            a[i].setX(i);
            mol.add(a[i]);
            if (i > 0) {
                mol.add(new MolBond(a[i - 1], a[i], 1));
            }
        }
        mol.setDim(2);
        return a;
    }

    /** Methyl ketone: a carbon with an acetyl group (atoms 1-3, attachment point at atom 1). */
    private static Molecule acetyl(boolean expanded) {
        Molecule mol = new Molecule();
        MolAtom[] a = chain(mol, 3);
        MolAtom o = new MolAtom(8);
        o.setX(1);
        o.setY(1);
        mol.add(o);
        mol.add(new MolBond(a[1], o, 2));
        // false keeps the group contracted, so MRV writes it as one R atom with a nested molecule;
        // true leaves its atoms in the parent.
        SuperatomSgroup sg = new SuperatomSgroup(mol, expanded);
        sg.setSubscript("Ac");
        // Indices 1 to 3 are the second and third chain carbons and the oxygen; the first carbon
        // stays outside the group.
        for (int i = 1; i < 4; i++) {
            mol.setSgroupParent(mol.getAtom(i), sg, true);
        }
        // The attachment point is on the second carbon; the exported leaving group is the H atom
        // a6.
        sg.addAttachmentPoint(a[1], 1).setLeavingGroupAtom(new LeavingGroupAtom(1));
        return mol;
    }

    private static String mrv(Molecule mol) throws MolExportException {
        return Exports.convert(new MrvExport(), "", mol);
    }

    private static String cml(Molecule mol) throws MolExportException {
        return Exports.convert(new CMLExport(), "", mol);
    }

    private static void assertContains(String s, String sub) {
        assertTrue(sub + " missing in " + s, s.contains(sub));
    }

    @Test
    public void contractedSuperatomIsWrittenAsRAtomWithNestedGroup() throws MolExportException {
        Molecule mol = acetyl(false);
        List<MolAtom> before = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            before.add(mol.getAtom(i));
        }
        String s = mrv(mol);
        // Contracted, the parent keeps only the outer carbon a1 and the R atom a2, which points to
        // sg1; the three group atoms are numbered a3 to a5 inside the nested molecule.
        assertContains(s, "atomID=\"a1 a2\" elementType=\"C R\" sgroupRef=\"0 sg1\"");
        assertContains(s, "<molecule id=\"sg1\" role=\"SuperatomSgroup\" title=\"Ac\" molID=\"m2\"><atomArray>");
        // Inside the group the two carbons keep their single bond, and the oxygen keeps its double
        // bond to the attachment carbon a3.
        assertContains(s, "<bond atomRefs2=\"a3 a4\" order=\"1\"></bond><bond atomRefs2=\"a3 a5\" order=\"2\">");
        assertContains(s, "<AttachmentPointArray><attachmentPoint atom=\"a3\" order=\"1\" crossingBondType=\"1\">"
                + "<leavingGroup atomID=\"a6\" elementType=\"H\"");
        // Export may contract a copy but must leave the caller's molecule as it was: same count
        // and the same atom objects in the same order.
        assertEquals(before.size(), mol.getAtomCount());
        for (int i = 0; i < before.size(); i++) {
            assertSame(before.get(i), mol.getAtom(i));
        }
    }

    @Test
    public void expandedSuperatomKeepsAtomsInParent() throws MolExportException {
        String s = mrv(acetyl(true));
        // Expanded, all four atoms stay in the parent; each group member's sgroupRef is sg1, and
        // the outer carbon gets 0.
        assertContains(s, "elementType=\"C C C O\" sgroupRef=\"0 sg1 sg1 sg1\"");
        // The expanded group's element holds only the attachment points; the point is a2, the
        // parent's own number for the second carbon.
        assertContains(s, "title=\"Ac\" molID=\"m2\"><AttachmentPointArray><attachmentPoint atom=\"a2\" order=\"1\"");
    }

    /**
     * A chain of 4 carbons with a superatom group at atoms 1-3 (bound attachment point at atom 1)
     * holding a contracted "Et" superatom group at atoms 1-2.
     */
    private static Molecule nested(boolean outerExpanded) {
        Molecule mol = new Molecule();
        MolAtom[] a = chain(mol, 4);
        SuperatomSgroup outer = new SuperatomSgroup(mol, outerExpanded);
        for (int i = 1; i < 4; i++) {
            mol.setSgroupParent(a[i], outer, true);
        }
        outer.addAttachmentPoint(a[1], 1).setLeavingGroupAtom(new LeavingGroupAtom(1));
        SuperatomSgroup inner = new SuperatomSgroup(mol, false);
        inner.setSubscript("Et");
        // The inner group takes the second and third carbons; the fourth carbon belongs only to
        // the outer group.
        mol.setSgroupParent(a[1], inner, true);
        mol.setSgroupParent(a[2], inner, true);
        // Nesting is set explicitly; membership of the same atoms alone does not make the inner
        // group a child of the outer one.
        inner.setParentSgroup(outer);
        return mol;
    }

    @Test
    public void contractedSuperatomInContractedSuperatomKeepsItsBonds() throws MolExportException {
        Molecule mol = nested(false);
        String s = mrv(mol);
        // Searching from the Et title makes sure the matched bondArray belongs to the inner group
        // and not the outer one.
        assertContains(s.substring(s.indexOf("title=\"Et\"")),
                "</atomArray><bondArray><bond atomRefs2=\"a3 a4\" order=\"1\"></bond></bondArray>");
        // After export the molecule keeps its 4 atoms and 3 bonds; nothing contracted for output
        // remains in it.
        assertEquals(4, mol.getAtomCount());
        assertEquals(3, mol.getBondCount());
    }

    @Test
    public void expandedSuperatomSeesCrossingBondThroughContractedChild() throws MolExportException {
        Molecule mol = nested(true);
        String s = mrv(mol);
        // The outer group is expanded but its attachment atom lies inside the contracted Et child;
        // the bond from the first carbon is still found as its crossing bond.
        assertContains(s, "molID=\"m2\"><AttachmentPointArray><attachmentPoint atom=\"a4\" order=\"1\" "
                + "crossingBondType=\"1\"><leavingGroup atomID=\"a5\" elementType=\"H\"");
        assertEquals(4, mol.getAtomCount());
        assertEquals(3, mol.getBondCount());
    }

    @Test
    public void cmlWritesGuiContractedMoleculeExpanded() throws MolExportException {
        Molecule mol = acetyl(false);
        // GUI contraction replaces the group's atoms in the molecule with one SgroupAtom before
        // export.
        mol.setGUIContracted(true);
        String s = cml(mol);
        assertFalse(s, s.contains("elementType=\"R\""));
        // CML still writes the group expanded: there is no R atom, and the oxygen's double bond is
        // written as a2-a4.
        assertContains(s, "<bond atomRefs2=\"a2 a4\" order=\"2\">");
        // Export leaves the GUI contraction in place: 2 atoms, the second of them the SgroupAtom.
        assertEquals(2, mol.getAtomCount());
        assertTrue(mol.getAtom(1) instanceof SgroupAtom);
    }

    @Test
    public void multipleDataComponentAndMulticenterGroups() throws MolExportException {
        Molecule mol = new Molecule();
        MolAtom[] a = chain(mol, 4);
        MultipleSgroup mul = (MultipleSgroup) SgroupFactory.createSgroup(mol, SgroupType.MULTIPLE);
        mol.setSgroupParent(a[1], mul, true);
        mol.setSgroupParent(a[2], mul, true);
        // Only the second carbon is the repeating unit, so atomRefs lists a2 although the group
        // holds a2 and a3.
        mul.addRepeatingUnitAtom(a[1]);
        mul.setSubscript("2");
        mul.addBracket(new MBracket(new MPoint(0.5, -1), new MPoint(0.5, 1)));
        DataSgroup data = (DataSgroup) SgroupFactory.createSgroup(mol, SgroupType.DATA);
        mol.setSgroupParent(a[0], data, true);
        data.setFieldName("pKa");
        data.setUnits("u");
        // The newline splits the data: the first line goes to fieldData and the rest to
        // fieldData1.
        data.setData("4.2\nest");
        // Relative placement is written as placement="Relative"; the query code is written as
        // queryType.
        data.setAbsolutePlacement(false);
        data.setQueryCode("MQ");
        Sgroup comp = SgroupFactory.createSgroup(mol, SgroupType.COMPONENT);
        mol.setSgroupParent(a[3], comp, true);
        comp.setChargeLocation(Sgroup.CHARGE_ON_BRACKET);
        // The multicenter group shares the third carbon with the multiple group, and its center is
        // the first carbon, outside its own atoms.
        MulticenterSgroup mc = (MulticenterSgroup) SgroupFactory.createSgroup(mol, SgroupType.MULTICENTER);
        mol.setSgroupParent(a[2], mc, true);
        mol.setSgroupParent(a[3], mc, true);
        mc.setCentralAtom(a[0]);
        String s = mrv(mol);
        // Groups get ids sg1… and molIDs m2… in creation order, after the parent's m1.
        assertContains(s, "<molecule id=\"sg1\" role=\"MultipleSgroup\" title=\"2\" molID=\"m2\" atomRefs=\"a2\">"
                + "<MBracket><MPoint x=\"0.5\" y=\"-1.0\"></MPoint><MPoint x=\"0.5\" y=\"1.0\"></MPoint></MBracket>");
        assertContains(s, "role=\"DataSgroup\" molID=\"m3\" atomRefs=\"a1\" fieldName=\"pKa\" units=\"u\"");
        assertContains(s, "placement=\"Relative\" queryType=\"MQ\" fieldData=\"4.2\" fieldData1=\"est\"");
        assertContains(s, "role=\"ComponentSgroup\" charge=\"onBracket\" molID=\"m4\" atomRefs=\"a4\"");
        assertContains(s, "role=\"MulticenterSgroup\" molID=\"m5\" atomRefs=\"a3 a4\" center=\"a1\"");
    }

    @Test
    public void polymerGroupsWithLadderAndNesting() throws MolExportException {
        Molecule mol = new Molecule();
        MolAtom[] a = chain(mol, 6);
        MolAtom x1 = new MolAtom(6);
        MolAtom x2 = new MolAtom(6);
        mol.add(x1);
        mol.add(x2);
        // In bond order these become b6 (x1 to the second carbon) and b7 (third carbon to x2),
        // after the chain bonds b1 to b5.
        MolBond b7 = new MolBond(x1, a[1], 1);
        MolBond b8 = new MolBond(a[2], x2, 1);
        mol.add(b7);
        mol.add(b8);
        RepeatingUnitSgroup sru = (RepeatingUnitSgroup) SgroupFactory.createSgroup(mol, SgroupType.SRU);
        for (int i = 1; i < 5; i++) {
            mol.setSgroupParent(a[i], sru, true);
        }
        // These two bonds form the ladder correspondence, written as correspondence="b6 b7".
        sru.setBondConnectionInfo(new MolBond[] {b7, b8});
        Sgroup co = SgroupFactory.createSgroup(mol, SgroupType.COPOLYMER);
        co.setSubType(1);
        mol.setSgroupParent(a[5], co, true);
        mol.setSgroupParent(x1, co, true);
        RepeatingUnitSgroup inner = (RepeatingUnitSgroup) SgroupFactory.createSgroup(mol, SgroupType.SRU);
        mol.setSgroupParent(x1, inner, true);
        inner.setParentSgroup(co);
        inner.setSuperscript("hh");
        String s = mrv(mol);
        // bondList holds every bond that crosses the group boundary: the chain ends b1 and b5 plus
        // b6 and b7; the default connectivity is ht.
        assertContains(s, "role=\"SruSgroup\" molID=\"m2\" atomRefs=\"a2 a3 a4 a5\" correspondence=\"b6 b7\" "
                + "bondList=\"b1 b5 b6 b7\" connect=\"ht\"></molecule>");
        assertContains(s, "<molecule id=\"sg2\" role=\"AlternatingCopolymerSgroup\" molID=\"m3\" atomRefs=\"a6 a7\"");
        // The inner SRU is written inside the copolymer's element; with no crossing bonds its
        // correspondence and bondList are empty, and its superscript hh becomes connect="hh".
        assertContains(s, "connect=\"ht\"><molecule id=\"sg3\" role=\"SruSgroup\" molID=\"m4\" atomRefs=\"a7\" "
                + "correspondence=\"\" bondList=\"\" connect=\"hh\"></molecule></molecule>");
    }

    @Test
    public void readerTurnsSgroupReferenceOfRAtomIntoSuperatom() throws Exception {
        Molecule mol = new Molecule();
        MolAtom[] a = chain(mol, 3);
        a[1].setAtno(134);
        ParsedData pd = new ParsedData();
        // The atom at index 1 is replaced in place by an SgroupAtom that the new superatom group
        // owns, and its neighbour's bond is redirected to it.
        MolAtom sa = AtomReader.setAtomSgroupRef(mol, 1, "sg1", null, false, pd);
        assertTrue(sa instanceof SgroupAtom);
        assertSame(sa, mol.getAtom(1));
        assertSame(sa, a[0].getLigand(0));
        SuperatomSgroup sg = (SuperatomSgroup) mol.getSgroup(0);
        assertSame(sa, sg.getSuperAtom());
        // The superatom made by the reader is in contracted state, x-state 1.
        assertEquals(1, sg.getXState());
        // For the plain carbon at index 2 the same call creates a group of another type, not a
        // superatom.
        AtomReader.setAtomSgroupRef(mol, 2, "sg2", null, false, pd);
        Sgroup generic = mol.getSgroup(1);
        assertEquals(12, generic.getType());
        SuperatomSgroup expanded = new SuperatomSgroup(mol, true);
        mol.setSgroupParent(a[0], expanded, true);
        // One value per atom: the first and third are 1 and the second is 0, so the third carbon
        // gets attach 1 and the expanded group gets its attachment point at the first carbon.
        AtomReader.readAttachmentPoints(mol, "1 0 1");
        assertEquals(1, a[2].getAttach());
        assertEquals(1, expanded.getAttachmentPointCount());
        assertSame(a[0], expanded.getAttachmentPoints().get(0).getAtom());
        assertSame(generic, mol.findSmallestSgroupContaining(a[2]));
        assertSame(sg, mol.findSmallestSgroupContaining(sa));
    }

    @Test
    public void contractThenExpandGivesBackTheSameGraph() {
        Molecule mol = new Molecule();
        MolAtom[] a = chain(mol, 5);
        // The extra double bond between the second and fourth atoms lies inside the group and
        // disappears while it is contracted.
        mol.add(new MolBond(a[1], a[3], 2));
        SuperatomSgroup sg = new SuperatomSgroup(mol, false);
        mol.setSgroupParent(a[3], sg, true);
        // The group's atoms are added in reverse index order; the superatom still takes the lower
        // slot, index 1.
        mol.setSgroupParent(a[1], sg, true);
        List<Object> before = graph(mol);
        mol.setGUIContracted(true);
        SgroupAtom sa = sg.getSuperAtom();
        assertEquals(4, mol.getAtomCount());
        assertSame(sa, mol.getAtom(1));
        assertSame(a[4], mol.getAtom(3));
        // The 5 bonds become 4: the internal double bond is dropped, and the superatom takes over
        // the bonds to the first, third and fifth atoms, giving it 4 bonds, two of them to the
        // third atom.
        assertEquals(4, mol.getBondCount());
        assertEquals(4, sa.getBondCount());
        assertSame(sa, mol.getBond(3).getAtom1());
        mol.setGUIContracted(false);
        // Expanding must restore the same atom and bond objects and each atom's ligand order, not
        // just an equal structure.
        assertEquals(before, graph(mol));
    }

    /** Atoms, bonds and every atom's ligands, in order. */
    private static List<Object> graph(Molecule mol) {
        List<Object> l = new ArrayList<Object>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            l.add(a);
            for (int j = 0; j < a.getBondCount(); j++) {
                l.add(a.getLigand(j));
            }
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            l.add(mol.getBond(i));
        }
        return l;
    }

    @Test
    public void crossingBondsAreSortedByIndex() {
        Molecule mol = new Molecule();
        MolAtom[] a = new MolAtom[4];
        for (int i = 0; i < 4; i++) {
            a[i] = new MolAtom(6);
            mol.add(a[i]);
        }
        // Bonds are added out of chain order, so the bond between the last two atoms gets index 0
        // and the one between the first two gets index 1.
        MolBond last = new MolBond(a[2], a[3], 1);
        mol.add(last);
        MolBond first = new MolBond(a[0], a[1], 1);
        mol.add(first);
        mol.add(new MolBond(a[1], a[2], 1));
        RepeatingUnitSgroup sru = (RepeatingUnitSgroup) SgroupFactory.createSgroup(mol, SgroupType.SRU);
        mol.setSgroupParent(a[1], sru, true);
        mol.setSgroupParent(a[2], sru, true);
        assertSame(first, sru.getHeadCrossingBonds()[0]);
        // After sorting, the crossing bond with the lower index (index 0) becomes the head and the
        // next one the tail.
        mol.sortSgroupXBonds();
        assertSame(last, sru.getHeadCrossingBonds()[0]);
        assertSame(first, sru.getTailCrossingBonds()[0]);
    }

    @Test
    public void smallestSgroupContainsNestedAtom() {
        Molecule mol = new Molecule();
        MolAtom[] a = chain(mol, 4);
        Sgroup outer = SgroupFactory.createSgroup(mol, SgroupType.MIXTURE);
        Sgroup inner = SgroupFactory.createSgroup(mol, SgroupType.COMPONENT);
        Sgroup middle = SgroupFactory.createSgroup(mol, SgroupType.COMPONENT);
        for (int i = 1; i < 4; i++) {
            mol.setSgroupParent(a[i], outer, true);
        }
        mol.setSgroupParent(a[2], inner, true);
        // Nesting comes from the parent links set below, not from creation order: inner was
        // created before middle yet ends up inside it.
        mol.setSgroupParent(a[2], middle, true);
        mol.setSgroupParent(a[3], middle, true);
        middle.setParentSgroup(outer);
        inner.setParentSgroup(middle);
        assertSame(inner, mol.findSmallestSgroupContaining(a[2]));
        assertSame(middle, mol.findSmallestSgroupContaining(a[3]));
        assertSame(outer, mol.findSmallestSgroupContaining(a[1]));
        // The first carbon belongs to no group, so the lookup returns null.
        assertNull(mol.findSmallestSgroupContaining(a[0]));
    }
}
