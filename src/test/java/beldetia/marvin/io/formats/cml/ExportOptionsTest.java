package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;
import org.junit.Test;

public class ExportOptionsTest {

    private static Molecule ethanol() {
        Molecule mol = new Molecule();
        MolAtom c1 = new MolAtom(6);
        MolAtom c2 = new MolAtom(6);
        MolAtom o = new MolAtom(8);
        c2.setX(1.54);
        o.setX(3.08);
        mol.add(c1);
        mol.add(c2);
        mol.add(o);
        mol.add(new MolBond(c1, c2, 1));
        mol.add(new MolBond(c2, o, 1));
        mol.setDim(2);
        return mol;
    }

    @Test
    public void mrvOptionListHasCmlAndMrvOptions() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (OptionDescriptor d : new MrvExport().getOptionDescriptors("mrv", null)) {
            assertFalse(d.getDescription().isEmpty());
            sb.append(d.getFormatName()).append(':').append(d.getName()).append(' ');
        }
        assertEquals("cml:P cml:C{1-9} cml:I mrv:S ", sb.toString());
    }

    @Test
    public void unknownOptionIsRefusedAtOpen() throws Exception {
        MrvExport ex = new MrvExport();
        MolExportException e = assertThrows(MolExportException.class, () -> ex.open("P,Z"));
        assertTrue(e.getMessage(), e.getMessage().endsWith(": Z"));
    }

    @Test
    public void optionPIndentsTheOutput() throws Exception {
        String plain = Exports.convert(new MrvExport(), "", ethanol());
        String pretty = Exports.convert(new MrvExport(), "P", ethanol());
        assertFalse(plain, plain.contains("\n    <molecule"));
        assertTrue(pretty, pretty.contains("\n    <molecule molID=\"m1\">"));
        assertTrue(pretty, pretty.contains("\n      <atomArray"));
    }

    @Test
    public void nonAsciiStringPropertyIsEscaped() throws Exception {
        Molecule mol = ethanol();
        mol.properties().set("note", new MStringProp("\u03b1-carbon"));
        String cml = Exports.convert(new CMLExport(), "", mol);
        assertTrue(cml, cml.contains("\\u03b1-carbon"));
    }
}
