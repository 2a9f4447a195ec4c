/*
 * Tests how the CML and MRV exporters write a molecule's atoms and bonds. CML output covers
 * element, charge, isotope, hydrogen count, coordinates, and bond order and stereo. MRV output
 * adds its own atom and bond attributes, and the tests cover the effects of options A, C, D and S.
 * Helpers build small molecules atom by atom and bond by bond with given flags, and the tests
 * convert them through Exports and search for exact substrings. The last two tests check the
 * implicit hydrogen counts MolAtom computes across charges, radicals, valence settings and
 * aromatic rings, and that the exports write no hydrogenCount where the count is implied.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import org.junit.Test;

public class MoleculeExportTest {

    private static MolAtom atom(Molecule mol, int atno, double x, double y) {
        MolAtom a = new MolAtom(atno);
        a.setX(x);
        a.setY(y);
        mol.add(a);
        return a;
    }

    private static MolBond bond(Molecule mol, MolAtom a1, MolAtom a2, int flags) {
        // The low four bits of flags give the bond type passed to the constructor. setFlags then
        // stores the whole word, so any higher bits are kept as well.
        MolBond b = new MolBond(a1, a2, flags & 15);
        b.setFlags(flags);
        mol.add(b);
        return b;
    }

    /** C-N+ (wedge), N+ ~ 13C (aromatic), 13C=C (cis), C-C. */
    private static Molecule chain() {
        Molecule mol = new Molecule();
        MolAtom c1 = atom(mol, 6, 0, 0);
        MolAtom n = atom(mol, 7, 1.54, 0);
        MolAtom c2 = atom(mol, 6, 2.31, 1.33);
        MolAtom c3 = atom(mol, 6, 3.85, 1.33);
        MolAtom c4 = atom(mol, 6, 4.62, 2.67);
        // Atom index 1, the nitrogen, gets charge +1 and index 2 gets mass 13, so a2 carries
        // formalCharge and a3 carries isotope.
        n.setCharge(1);
        c2.setMassno(13);
        // The bond types, flags & 15, are 1, 4, 2 and 1. The expected output writes them as orders
        // 1, A and 2, with W stereo on the first bond and C on the third.
        bond(mol, c1, n, 1 | 16);
        bond(mol, n, c2, 4);
        bond(mol, c2, c3, 2 | 128);
        bond(mol, c3, c4, 1);
        mol.setDim(2);
        return mol;
    }

    /** CHFClBr without coordinates, odd parity on the carbon. */
    private static Molecule chiral0D() {
        Molecule mol = new Molecule();
        MolAtom c = atom(mol, 6, 0, 0);
        // Fluorine, chlorine and bromine are bonded to the carbon, and every atom sits at (0, 0),
        // so the molecule has no usable coordinates.
        for (int atno : new int[] {9, 17, 35}) {
            bond(mol, c, atom(mol, atno, 0, 0), 1);
        }
        // Atom 0 gets parity 1, which is written as atomParity only when the coordinate-free form
        // is kept.
        mol.setParity(0, 1);
        return mol;
    }

    @Test
    public void cmlExportWritesAtomsAndBonds() throws Exception {
        Molecule mol = chain();
        // Atom 4 is the terminal carbon. Its set count of 1 is the only hydrogenCount written, so
        // no other atom carries one.
        mol.getAtom(4).setImplicitHcount(1); // CH instead of CH3
        String cml = Exports.convert(new CMLExport(), "", mol);
        assertTrue(cml, cml.contains("<molecule id=\"m1\"><atomArray><atom id=\"a1\" elementType=\"C\""
                + " x2=\"0.000000000000000\" y2=\"0.000000000000000\"></atom>"));
        assertTrue(cml, cml.contains("<atom id=\"a2\" elementType=\"N\" formalCharge=\"1\" x2="));
        assertTrue(cml, cml.contains("<atom id=\"a3\" elementType=\"C\" isotope=\"13\" x2="));
        assertTrue(cml, cml.contains("<atom id=\"a5\" elementType=\"C\" hydrogenCount=\"1\" x2="));
        // The first and last index being equal means hydrogenCount occurs exactly once.
        assertEquals(cml, cml.indexOf("hydrogenCount"), cml.lastIndexOf("hydrogenCount"));
        assertTrue(cml, cml.contains("<bond atomRefs2=\"a1 a2\" order=\"1\"><bondStereo>W</bondStereo></bond>"
                + "<bond atomRefs2=\"a2 a3\" order=\"A\"></bond>"
                + "<bond atomRefs2=\"a3 a4\" order=\"2\"><bondStereo>C</bondStereo></bond>"));
    }

    @Test
    public void cmlOptionsAtomArrayDigitsAndZeroDim() throws Exception {
        // A writes the atoms as parallel arrays of ids, elements and coordinates. C3 cuts
        // coordinates to three decimals, against the fifteen written by default.
        String arr = Exports.convert(new CMLExport(), "A,C3", chain());
        assertTrue(arr, arr.contains("<atomArray atomID=\"a1 a2 a3 a4 a5\" elementType=\"C N C C C\""));
        assertTrue(arr, arr.contains("x2=\"0.000 1.540 2.310 3.850 4.620\""));
        // With D the coordinate-free molecule is written as it is, with parity and without x2.
        // Without D it is written with x2 coordinates and no parity.
        String kept = Exports.convert(new CMLExport(), "D", chiral0D());
        assertTrue(kept, kept.contains("<atom id=\"a1\" elementType=\"C\">"
                + "<atomParity atomRefs4=\"a1 a2 a3 a4\">1</atomParity></atom>"));
        assertFalse(kept, kept.contains("x2="));
        String cleaned = Exports.convert(new CMLExport(), "", chiral0D());
        assertTrue(cleaned, cleaned.contains("<atom id=\"a4\" elementType=\"Br\" x2="));
        assertFalse(cleaned, cleaned.contains("atomParity"));
    }

    @Test
    public void mrvExportWritesAtomExtensions() throws Exception {
        Molecule mol = new Molecule();
        MolAtom c = atom(mol, 6, 0, 0);
        MolAtom n = atom(mol, 7, 1, 0);
        MolAtom r = atom(mol, 134, 2, 0);
        MolAtom ap = atom(mol, 138, 3, 0);
        MolAtom list = atom(mol, 128, 4, 0);
        MolAtom pseudo = atom(mol, 136, 5, 0);
        MolAtom link = atom(mol, 6, 6, 0);
        MolAtom out1 = atom(mol, 6, 7, 0);
        MolAtom out2 = atom(mol, 6, 8, 0);
        // c collects the atom properties whose attributes open the expected a1 element, in the
        // order they must appear. For example, stereo group number 2 is written at the end of
        // and2.
        c.setValenceProp(3);
        c.setResidueType(Molecule.residueTypeOf("GLY"));
        c.setResidueSeq(1);
        c.setResidueAtomId(2);
        c.setAtomMap(5);
        c.setReactionStereo(1);
        c.setStereoGroupType(3);
        c.setStereoGroupNumber(2);
        c.setRadical(1);
        // n carries the lone pair, query, alias, extra label, set and selection properties. Its
        // query props rb -2 and s 2 come out as rb*;s2.
        n.setElectronProp(1);
        n.setQProp("rb", -2);
        n.setQProp("s", 2);
        n.setAliasstr("NX");
        n.setExtraLabel("lbl");
        n.setSetSeq(2);
        n.setSelected(true);
        r.setRgroup(1);
        ap.setRgroupAttachmentPointOrder(1);
        list.setList(new int[] {6, 7});
        pseudo.setAliasstr("Pol");
        // link is bonded between out1 and out2. Setting outer atoms 0 and 1 makes mrvLinkNodeOut
        // name those neighbours, a8 and a9, with repetition 3.
        link.setMaxRepetitions(3);
        bond(mol, c, n, 1);
        // The written ligandOrder a4 a1 lists ap before c, which matches the order in which r's
        // bonds were added.
        bond(mol, r, ap, 1);
        bond(mol, r, c, 1);
        bond(mol, out1, link, 1);
        bond(mol, link, out2, 1);
        link.setLinkNodeOuterAtom(0, 0);
        link.setLinkNodeOuterAtom(1, 1);
        // The bond's query string is written as str:-,= in mrvQueryProps, and the bond itself gets
        // queryType Any.
        mol.add(new QueryBond(n, list, 8, "-,="));
        // Besides bond type 1, the flag word puts this bond in set 3 through the bits from 24 up.
        // The expected output also shows ring topology and a reacting center, while bold and
        // hashed are set separately.
        MolBond b = bond(mol, list, pseudo, 1 | 0x400 | (3 << 24) | 0x1000);
        b.setBold(true);
        b.setHashed(true);
        mol.setDim(2);
        String mrv = Exports.convert(new MrvExport(), "", mol);
        assertTrue(mrv, mrv.contains("<atom id=\"a1\" elementType=\"C\" mrvValence=\"3\" residueType=\"GLY\""
                + " residueId=\"r1\" residueAtomName=\"CA\" mrvMap=\"5\" reactionStereo=\"Inv\""
                + " mrvStereoGroup=\"and2\" radical=\"monovalent\" x2="));
        assertTrue(mrv, mrv.contains("<atom id=\"a2\" elementType=\"N\" lonePair=\"1\" mrvQueryProps=\"rb*;s2\""
                + " mrvAlias=\"NX\" mrvExtraLabel=\"lbl\" mrvSetSeq=\"2\" x2="));
        assertTrue(mrv, mrv.contains("<atom id=\"a3\" elementType=\"R\" rgroupRef=\"1\" attachmentPoint=\"1\""));
        assertTrue(mrv, mrv.contains("ligandOrder=\"a4 a1\""));
        assertTrue(mrv, mrv.contains("<atom id=\"a4\" elementType=\"*\" x2=\"3.000000000000000\""
                + " y2=\"0.000000000000000\" attachmentOrder=\"1\">"));
        assertTrue(mrv, mrv.contains("<atom id=\"a5\" elementType=\"C\" mrvQueryProps=\"L,C,N:\" x2="));
        assertTrue(mrv, mrv.contains("<atom id=\"a6\" elementType=\"C\" mrvPseudo=\"Pol\" x2="));
        assertTrue(mrv, mrv.contains("mrvLinkNodeRep=\"3\" mrvLinkNodeOut=\"a8,a9\""));
        assertTrue(mrv, mrv.contains("<bond atomRefs2=\"a2 a5\" order=\"1\" queryType=\"Any\""
                + " mrvQueryProps=\"str:-,=\"></bond>"));
        assertTrue(mrv, mrv.contains("<bond atomRefs2=\"a5 a6\" order=\"1\" topology=\"ring\" mrvSetSeq=\"3\""
                + " mrvBold=\"true\" mrvHashed=\"true\" mrvReactingCenter=\"1\">"));
        assertFalse(mrv, mrv.contains("isSelected"));
        // Only with S is the selected atom n written with isSelected, and the attribute comes
        // after its coordinates.
        String selected = Exports.convert(new MrvExport(), "S", mol);
        assertTrue(selected, selected.contains("mrvSetSeq=\"2\" x2=\"1.000000000000000\" y2=\"0.000000000000000\""
                + " isSelected=\"true\">"));
    }

    @Test
    public void mrvExportWritesBicycloStereoOfZeroDimAtom() throws Exception {
        Molecule mol = chiral0D();
        MolAtom c = mol.getAtom(0);
        // Option D keeps the molecule coordinate-free, and the descriptor's connection atom and
        // bridges come out as a2, a3 and a4.
        c.setBicycloStereo(new BicycloStereoDescriptor[] {new BicycloStereoDescriptor(mol.getAtom(1),
                new MolAtom[] {mol.getAtom(2)}, new MolAtom[] {mol.getAtom(3)}, 5)});
        String mrv = Exports.convert(new MrvExport(), "D", mol);
        assertTrue(mrv, mrv.contains("<atomBicycloStereo connectionAtom=\"a2\" lowBridge=\"a3\" highBridge=\"a4\">"
                + "lower</atomBicycloStereo>"));
    }

    @Test
    public void implicitHydrogensFollowValenceRules() {
        Molecule mol = new Molecule();
        // Each row builds one atom with a charge, a radical and a valence property, then bonds it
        // singly to that many new carbons. For example, a neutral N with one bond gets 2 H, N+
        // gets 3 and O- gets 0. The N with valence property 5 and one bond gets 4, B- with no
        // bonds gets 4, and F with two bonds and Fe with one both get 0.
        int[][] atoms = { // atno, charge, radical, valence property, bonds to a carbon
            {7, 0, 0, -1, 1}, {7, 1, 0, -1, 1}, {8, -1, 0, -1, 1}, {6, 1, 0, -1, 1},
            {16, 0, 0, -1, 3}, {15, 0, 0, -1, 4}, {6, 0, 1, -1, 1}, {7, 0, 0, 5, 1},
            {5, -1, 0, -1, 0}, {26, 0, 0, -1, 1}, {9, 0, 0, -1, 2},
        };
        int[] expected = {2, 3, 0, 2, 1, 1, 2, 4, 4, 0, 0};
        for (int i = 0; i < atoms.length; i++) {
            MolAtom a = new MolAtom(atoms[i][0]);
            a.setCharge(atoms[i][1]);
            a.setRadical(atoms[i][2]);
            a.setValenceProp(atoms[i][3]);
            mol.add(a);
            for (int k = 0; k < atoms[i][4]; k++) {
                MolAtom c = new MolAtom(6);
                mol.add(c);
                mol.add(new MolBond(a, c, 1));
            }
            assertEquals("atom " + i, expected[i], a.getNonQueryImplicitHcount());
        }
        // Each row's atom is followed by its carbons, so the molecule's atoms 1 and 2 are the
        // carbon bonded to the first nitrogen and the charged nitrogen. Aromatic bonds to both
        // leave the new carbon with one hydrogen.
        MolAtom ring = new MolAtom(6);
        mol.add(ring);
        mol.add(new MolBond(ring, mol.getAtom(1), 4));
        mol.add(new MolBond(ring, mol.getAtom(2), 4));
        assertEquals(1, ring.getNonQueryImplicitHcount());
    }

    @Test
    public void aromaticHeteroatomDoesNotMoveToHigherValence() throws Exception {
        // Each row gives the heteroatom number and the ring size. Atom 0 is the heteroatom and the
        // rest are carbons, with atom i placed at angle i radians on a unit circle.
        for (int[] ring : new int[][] {{16, 5}, {34, 5}, {7, 6}}) { // thiophene, selenophene, pyridine
            Molecule mol = new Molecule();
            for (int i = 0; i < ring[1]; i++) {
                atom(mol, i == 0 ? ring[0] : 6, Math.cos(i), Math.sin(i));
            }
            for (int i = 0; i < ring[1]; i++) {
                // The modulo closes the ring with a bond from the last atom back to atom 0, and
                // every bond is aromatic.
                bond(mol, mol.getAtom(i), mol.getAtom((i + 1) % ring[1]), 4);
            }
            mol.setDim(2);
            assertEquals(0, mol.getAtom(0).getNonQueryImplicitHcount());
            assertEquals(1, mol.getAtom(1).getNonQueryImplicitHcount());
            // The heteroatom keeps no hydrogen and each carbon keeps one, so neither format may
            // write a hydrogenCount for any atom.
            String out = Exports.convert(new CMLExport(), "", mol) + Exports.convert(new MrvExport(), "", mol);
            assertFalse(out, out.contains("hydrogenCount"));
        }
    }
}
