/*
 * Checks how the CML and MRV exporters handle options. It covers which options MRV advertises,
 * that an unknown option fails at open, and that P indents the output. It also checks that the
 * pretty printer keeps each caller's encoding when run on two threads at once, and that CML
 * escapes non-ASCII text in properties.
 */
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
        // Every descriptor needs a description. The expected string fixes both the set of options
        // and their order, with the CML ones before the MRV-only S.
        for (OptionDescriptor d : new MrvExport().getOptionDescriptors("mrv", null)) {
            assertFalse(d.getDescription().isEmpty());
            sb.append(d.getFormatName()).append(':').append(d.getName()).append(' ');
        }
        assertEquals("cml:P cml:C{1-9} cml:I mrv:S ", sb.toString());
    }

    @Test
    public void unknownOptionIsRefusedAtOpen() throws Exception {
        MrvExport ex = new MrvExport();
        // open raises the error before any molecule is converted, and its message ends with the
        // offending option.
        MolExportException e = assertThrows(MolExportException.class, () -> ex.open("P,Z"));
        assertTrue(e.getMessage(), e.getMessage().endsWith(": Z"));
    }

    @Test
    public void optionPIndentsTheOutput() throws Exception {
        String plain = Exports.convert(new MrvExport(), "", ethanol());
        String pretty = Exports.convert(new MrvExport(), "P", ethanol());
        // Without P the molecule element is not on its own line indented by four spaces; with P it
        // is, and the atom array sits two spaces deeper.
        assertFalse(plain, plain.contains("\n    <molecule"));
        assertTrue(pretty, pretty.contains("\n    <molecule molID=\"m1\">"));
        assertTrue(pretty, pretty.contains("\n      <atomArray"));
    }

    @Test
    public void prettyPrintersOnTwoThreadsKeepTheirOwnEncoding() throws Exception {
        byte[] in = "<MDocument><a/></MDocument>".getBytes("US-ASCII");
        String[] encodings = {"UTF-8", "ISO-8859-1"};
        String[] wrong = new String[2];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            final int k = t;
            threads[t] = new Thread(() -> {
                // Each thread loops until 2000 runs or its first failure and records only into its
                // own slot. The joins below make those writes visible to the main thread.
                for (int i = 0; i < 2000 && wrong[k] == null; i++) {
                    try {
                        // The header is ASCII, so decoding it as ISO-8859-1 reads it correctly for
                        // either encoding.
                        String s = new String(MrvPrettyPrinter.prettyPrint(in, encodings[k]), "ISO-8859-1");
                        if (!s.startsWith("<?xml version=\"1.0\" encoding=\"" + encodings[k] + "\"")) {
                            wrong[k] = s;
                        }
                    } catch (Exception e) {
                        wrong[k] = e.toString();
                    }
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(null, wrong[0]);
        assertEquals(null, wrong[1]);
    }

    @Test
    public void nonAsciiStringPropertyIsEscaped() throws Exception {
        Molecule mol = ethanol();
        mol.properties().set("note", new MStringProp("\u03b1-carbon"));
        String cml = Exports.convert(new CMLExport(), "", mol);
        // The alpha must appear as the six-character escape text backslash-u03b1, not as the
        // character itself.
        assertTrue(cml, cml.contains("\\u03b1-carbon"));
    }
}
