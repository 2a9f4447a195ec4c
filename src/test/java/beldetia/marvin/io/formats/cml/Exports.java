package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

/** Runs an export as a caller does: open, convert, close. */
final class Exports {

    private Exports() {
    }

    /** Returns what convert gives for the molecule, with the exporter opened with the options. */
    static String convert(CMLExport ex, String opts, Molecule mol) throws MolExportException {
        // Options are taken at open, which is also where an unknown option is refused.
        ex.open(opts);
        // The cast relies on convert returning a String for these exporters.
        String s = (String) ex.convert(mol);
        ex.close();
        return s;
    }
}
