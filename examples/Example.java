import beldetia.marvin.io.formats.cml.AtomReader;
import beldetia.marvin.io.formats.cml.CMLExport;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.io.formats.cml.ParsedData;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.prop.MStringProp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds a molecule and a reaction, prints their CML and MRV, and reads an atom array back. */
public class Example {
    public static void main(String[] args) throws Exception {
        Molecule mol = chain(0, 6, 7, 8);
        mol.getAtom(1).setCharge(1);
        mol.valenceCheck(); // the N+ gets its second implicit H
        mol.getBond(0).setFlags(mol.getBond(0).getFlags() | 16); // wedge
        mol.properties().set("source", new MStringProp("example"));

        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(chain(0, 6, 17), 0); // reactant
        rxn.addComponent(chain(6, 6, 8), 1); // product

        String mrv = export(new MrvExport(), "P", mol);
        System.out.println(export(new CMLExport(), "", mol));
        System.out.println(export(new CMLExport(), "", rxn));
        System.out.println(mrv);
        System.out.println(export(new MrvExport(), "P", rxn));

        Molecule read = new Molecule();
        AtomReader.readAtomIdentifiers(read, new ParsedData(), attr(mrv, "atomID"));
        AtomReader.readElementTypes(read, attr(mrv, "elementType"));
        AtomReader.readFormalCharges(read, attr(mrv, "formalCharge"));
        int dim = AtomReader.readCoordinates(read, 0, 2, 0, attr(mrv, "x2"));
        AtomReader.readCoordinates(read, dim, 2, 1, attr(mrv, "y2"));
        for (int i = 0; i < read.getAtomCount(); i++) {
            MolAtom a = read.getAtom(i);
            System.out.println(MolAtom.symbolOf(a.getAtno()) + " charge " + a.getCharge()
                    + " at (" + a.getX() + ", " + a.getY() + ")");
        }
    }

    /** A chain of single-bonded atoms in 2D, starting at x0. */
    static Molecule chain(double x0, int... atnos) {
        Molecule m = new Molecule();
        for (int i = 0; i < atnos.length; i++) {
            MolAtom a = new MolAtom(atnos[i]);
            a.setX(x0 + 1.54 * i);
            a.setY(i % 2 * 0.77);
            m.add(a);
            if (i > 0) {
                m.add(new MolBond(m.getAtom(i - 1), a, 1));
            }
        }
        m.setDim(2);
        return m;
    }

    static String export(CMLExport ex, String opts, Molecule m) throws Exception {
        return (String) ex.open(opts) + ex.convert(m) + ex.close();
    }

    static String attr(String xml, String name) {
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : "";
    }
}
