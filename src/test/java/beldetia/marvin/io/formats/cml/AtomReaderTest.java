/*
 * Tests the CML atom reader. Each attribute string holds one space-separated token per atom, and
 * the static AtomReader methods read those tokens into a Molecule whose atoms were first created
 * from ids and element types. ParsedData is the state shared between the calls: its id map,
 * hydrogen-count set, parity map and ligand-order map are filled by some reader calls and used by
 * later ones. For that reason bonds are added before the steps that work on ligands. The last test
 * checks that MrvExport writes the read arrays back in the same form.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.LeavingGroupAtom;
import java.util.HashMap;
import org.junit.Test;

public class AtomReaderTest {

    /**
     * Identifiers are read before element types, so pd maps each id to its atom; later steps such
     * as readLeavingAtom and the parity helper look atoms up through that map.
     */
    private static Molecule read(ParsedData pd, String ids, String elements) throws MolFormatException {
        Molecule mol = new Molecule();
        AtomReader.readAtomIdentifiers(mol, pd, ids);
        AtomReader.readElementTypes(mol, elements);
        return mol;
    }

    /**
     * Both atoms must already exist; every bond made here is single.
     */
    private static void bond(Molecule mol, int i, int j) {
        mol.add(new MolBond(mol.getAtom(i), mol.getAtom(j), 1));
    }

    @Test
    public void readsMrvAtomAttributes() throws Exception {
        ParsedData pd = new ParsedData();
        Molecule mol = read(pd, "a1 a2 a3 a4 a5 a6 a7 a8 a9 a10", "C N X R 1 C C O Cl C");
        // The "l" token on atom 9 makes it a leaving group atom, and the id map is updated to
        // point at that atom (checked at the end of the test).
        AtomReader.readLeavingAtom(mol, "0 0 0 0 0 0 0 0 l 0", pd);
        // The third argument picks the axis: 0 fills x and returns the dimension 2, and 1 fills y.
        // Atom 0 ends at x 1.0, y 0.5.
        assertEquals(2, AtomReader.readCoordinates(mol, 0, 2, 0, "1 0 0 0 0 0 0 0 0 0"));
        AtomReader.readCoordinates(mol, 2, 2, 1, "0.5 0 0 0 0 0 0 0 0 0");
        AtomReader.readFormalCharges(mol, "0 +1 0 0 0 0 0 0 -1 0");
        AtomReader.readIsotopes(mol, "13 0 0 0 0 0 0 0 0 0");
        AtomReader.readRadicals(mol, "0 0 0 0 0 0 0 0 monovalent 0");
        // Query tokens turn atom 5 into a list of C and N, give atom 6 the properties s and rb
        // (the "*" value is stored as -2), and set a query string on atom 8.
        AtomReader.readMrvQueryProps(mol, "0 0 0 0 0 L,C,N: A:s2;rb* Q: str:[#6] 0");
        AtomReader.readMrvAliasValues(mol, "Me 0 0 0 0 0 0 0 0 0");
        AtomReader.readMrvExtraLabels(mol, "0 0 x 0 0 0 0 0 0 0");
        AtomReader.readMrvPseudos(mol, "0 0 0 0 0 0 0 0 0 Pol");
        AtomReader.readResidueTypes(mol, "ALA ALA 0 0 0 0 0 0 0 0");
        AtomReader.readResidueIdentifiers(mol, new HashMap<String, Integer>(), "r7 r7 0 0 0 0 0 0 0 0");
        AtomReader.readResidueAtomNames(mol, "CA N 0 0 0 0 0 0 0 0");
        AtomReader.readMrvMappings(mol, "2 1 0 0 0 0 0 0 0 0");
        AtomReader.readMrvStereoGroups(mol, "or3 0 0 0 0 0 0 0 0 0");
        AtomReader.readReactionStereos(mol, "Ret 0 0 0 0 0 0 0 0 0");
        bond(mol, 0, 1);
        bond(mol, 3, 4);
        bond(mol, 3, 0);
        bond(mol, 0, 6);
        // pd.atomsWithHcount records the atoms that got an explicit count, so valenceCheck keeps
        // the count of atom 0 and only fills in the others.
        AtomReader.readHydrogenCounts(mol, pd.atomsWithHcount, "1");
        ReaderUtil.valenceCheck(mol, pd.atomsWithHcount);
        // The outer atoms are given by id and resolved to ligand indices of atom 0, so the bonds
        // 0-1 and 0-6 must exist first. The returned flag is passed on to setLinkNodeOuters.
        boolean update = AtomReader.readMrvLinkNodeOutValues(mol, "a7,a2 0 0 0 0 0 0 0 0 0", false);
        AtomReader.setLinkNodeOuters(mol, pd, update);
        // Bond 3-4 was added before bond 3-0, so without this reordering ligand 0 of atom 3 would
        // be atom 4 and not a1.
        pd.ligandOrderHash.put(mol.getAtom(3), "a1 a5");
        AtomReader.processLigandOrderHash(mol, pd);

        MolAtom c = mol.getAtom(0);
        MolAtom n = mol.getAtom(1);
        assertEquals(1.0, c.getX(), 0);
        assertEquals(0.5, c.getY(), 0);
        assertEquals(13, c.getMassno());
        assertEquals("Me", c.getAliasstr());
        assertEquals(1, c.getResidueType());
        assertEquals(1, c.getResidueSeq());
        assertEquals(2, c.getResidueAtomId());
        assertEquals(2, c.getAtomMap());
        assertEquals(2, c.getStereoGroupType());
        assertEquals(3, c.getStereoGroupNumber());
        assertEquals(2, c.getReactionStereo());
        assertEquals(1, c.getNonQueryImplicitHcount()); // read, not the valence rules' 0
        assertSame(mol.getAtom(6), c.getLigand(c.getLinkNodeOuterAtom(0)));
        assertSame(n, c.getLigand(c.getLinkNodeOuterAtom(1)));
        assertEquals(1, n.getCharge());
        assertEquals(1, n.getResidueAtomId());
        assertEquals(3, n.getNonQueryImplicitHcount()); // valence rules: NH3+
        assertEquals(137, mol.getAtom(2).getAtno());
        assertEquals("x", mol.getAtom(2).getExtraLabel());
        assertEquals(134, mol.getAtom(3).getAtno());
        assertSame(c, mol.getAtom(3).getLigand(0));
        assertEquals(138, mol.getAtom(4).getAtno());
        assertEquals(1, mol.getAtom(4).getRgroupAttachmentPointOrder());
        assertEquals(128, mol.getAtom(5).getAtno());
        assertArrayEquals(new int[] {6, 7}, mol.getAtom(5).getList());
        assertEquals(131, mol.getAtom(6).getAtno());
        assertArrayEquals(new String[] {"s", "rb"}, mol.getAtom(6).getQPropNames());
        assertEquals(-2, mol.getAtom(6).getQPropAsInt("rb"));
        assertEquals(132, mol.getAtom(7).getAtno());
        MolAtom cl = mol.getAtom(8);
        assertTrue(cl instanceof LeavingGroupAtom);
        assertSame(cl, pd.idAtomHash.get("a9"));
        assertEquals(17, cl.getAtno());
        assertEquals(-1, cl.getCharge());
        assertEquals(1, cl.getRadical());
        assertEquals("[#6]", cl.getQueryString());
        assertEquals(136, mol.getAtom(9).getAtno());
        assertEquals("Pol", mol.getAtom(9).getAliasstr());
        // Eleven tokens for ten atoms make the reader throw.
        assertThrows(MolFormatException.class, () -> AtomReader.readIsotopes(mol, "0 0 0 0 0 0 0 0 0 0 12"));
    }

    @Test
    public void linkNodeOuterGivenByIdAfterAnIndexIsResolved() throws Exception {
        ParsedData pd = new ParsedData();
        Molecule mol = read(pd, "a1 a2 a3", "C C C");
        bond(mol, 0, 1);
        bond(mol, 0, 2);
        // The outer list mixes the index "0" with the id "a3". The id resolves to atom 2, which is
        // ligand 1 because bond 0-2 was added second.
        AtomReader.setLinkNodeOuters(mol, pd, AtomReader.readMrvLinkNodeOutValues(mol, "0,a3 0 0", false));
        MolAtom c = mol.getAtom(0);
        assertEquals(0, c.getLinkNodeOuterAtom(0));
        assertSame(mol.getAtom(2), c.getLigand(c.getLinkNodeOuterAtom(1)));
        assertEquals(0, c.getQPropNames().length);
    }

    /** Parity read for atom a1 (ligands a2-a5) or a6 (ligands a7-a9) from the given references. */
    private static int parity(String center, String refs, String value) throws Exception {
        ParsedData pd = new ParsedData();
        Molecule mol = read(pd, "a1 a2 a3 a4 a5 a6 a7 a8 a9", "C F Cl Br I C F Cl Br");
        for (int i = 1; i < 5; i++) {
            bond(mol, 0, i);
        }
        for (int i = 6; i < 9; i++) {
            bond(mol, 5, i);
        }
        // The parity is stored in atomParityHash and only applied by setAtomParities, after all
        // bonds exist.
        MolAtom a = pd.idAtomHash.get(center);
        AtomReader.readAtomParity(AtomReader.getRefsArray(refs), value, a, pd.atomParityHash);
        AtomReader.setAtomParities(mol, pd);
        return mol.getParity(mol.indexOf(a));
    }

    @Test
    public void paritySignFollowsLigandOrder() throws Exception {
        // Refs in bond order with value 1 give parity 1. Swapping a2 and a3 flips it to 2.
        // Rotating three refs (a3 a4 a2) is two swaps, so it gives 1 again. A value of -1 flips
        // the result.
        assertEquals(1, parity("a1", "a2 a3 a4 a5", "1"));
        assertEquals(2, parity("a1", "a3 a2 a4 a5", "1"));
        assertEquals(1, parity("a1", "a3 a4 a2 a5", "1"));
        assertEquals(2, parity("a1", "a2 a3 a4 a5", "-1"));
        assertEquals(2, parity("a6", "a7 a8 a9", "-1")); // implicit fourth ligand last
        assertEquals(1, parity("a6", "a8 a7 a9", "-1"));
        assertEquals(1, parity("a6", "a6 a7 a8 a9", "1")); // the centre stands for the implicit ligand
        assertEquals(2, parity("a6", "a7 a6 a8 a9", "1"));
    }

    @Test
    public void readAtomArrayIsExportedUnchanged() throws Exception {
        String[][] attrs = {
            {"atomID", "a1 a2 a3 a4"},
            {"elementType", "C N O Cl"},
            {"formalCharge", "0 1 -1 0"},
            {"isotope", "13 0 0 37"},
            {"mrvMap", "1 2 0 3"},
            {"mrvAlias", "Me 0 0 0"},
            {"radical", "0 0 0 monovalent"},
            {"x2", "0.0 1.54 3.08 4.62"},
            {"y2", "0.0 0.5 0.0 -0.5"},
        };
        ParsedData pd = new ParsedData();
        Molecule mol = read(pd, attrs[0][1], attrs[1][1]);
        AtomReader.readFormalCharges(mol, attrs[2][1]);
        AtomReader.readIsotopes(mol, attrs[3][1]);
        AtomReader.readMrvMappings(mol, attrs[4][1]);
        AtomReader.readMrvAliasValues(mol, attrs[5][1]);
        AtomReader.readRadicals(mol, attrs[6][1]);
        // readCoordinates returns 2 for the x axis, which is used as the molecule's dimension.
        mol.setDim(AtomReader.readCoordinates(mol, 0, 2, 0, attrs[7][1]));
        AtomReader.readCoordinates(mol, 2, 2, 1, attrs[8][1]);
        for (int i = 0; i < 3; i++) {
            bond(mol, i, i + 1);
        }
        ReaderUtil.valenceCheck(mol, pd.atomsWithHcount);
        MrvExport ex = new MrvExport();
        // The whole document is open plus convert plus close. Only open's result needs a cast to
        // String.
        String mrv = (String) ex.open("") + ex.convert(mol) + ex.close();
        for (String[] a : attrs) {
            assertTrue(a[0] + ": " + mrv, mrv.contains(" " + a[0] + "=\"" + a[1] + "\""));
        }
        // No hydrogen counts were read, so valenceCheck's derived counts must not be written as an
        // attribute.
        assertTrue(mrv, !mrv.contains("hydrogenCount"));
    }
}
