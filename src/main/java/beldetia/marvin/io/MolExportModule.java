package beldetia.marvin.io;

import beldetia.marvin.util.OptionDescriptor;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Base class of the molecule export modules: holds the encoding and parses
 * the option string through the {@link #parseOption(String, int)} hooks.
 */
public abstract class MolExportModule {
    private String encoding;

    /** Creates an export module with no encoding set. */
    public MolExportModule() {
    }

    /**
     * Parses the options; the same as <code>open(fmtopts, null)</code>.
     * @param fmtopts option string
     * @return the header of the output, or null if there is none
     * @throws MolExportException if an option is unknown or malformed
     */
    public Object open(String fmtopts) throws MolExportException {
        return open(fmtopts, null);
    }

    /**
     * Parses the option string by calling {@link #parseOption(String, int)}
     * until its end. The base writes no header.
     * @param fmtopts option string
     * @param props global properties (not used by the base)
     * @return null
     * @throws MolExportException if an option is unknown or malformed
     */
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        String opts = fmtopts == null ? "" : fmtopts;
        int i = 0;
        while (i < opts.length()) {
            int next;
            try {
                next = parseOption(opts, i);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                throw new MolExportException("Bad export option in \"" + opts + "\" at " + i + ": " + e.getMessage());
            }
            if (next <= i) {
                int end = opts.indexOf(',', i);
                throw new MolExportException("Unknown export option: "
                        + opts.substring(i, end < 0 ? opts.length() : end));
            }
            i = next;
        }
        return null;
    }

    /**
     * Returns the descriptors of the options this module accepts.
     * @param fmtname format name stored in the descriptors
     * @param optnames space-separated option names, or null for all options
     * @return the option descriptors
     */
    public List<OptionDescriptor> getOptionDescriptors(String fmtname, String optnames) {
        List<OptionDescriptor> l = new ArrayList<OptionDescriptor>();
        getOptionDescriptors(fmtname, optnames, l);
        return l;
    }

    /**
     * Hook collecting the option descriptors of a module; the base has no
     * options and adds nothing.
     * @param fmtname format name
     * @param optnames space-separated option names, or null for all options
     * @param l the list to add to
     */
    protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
    }

    /**
     * Adds a descriptor for each name in <code>optnames</code> (each key when
     * null) that the resource bundle describes.
     * @param rc resource bundle of option descriptions, may be null
     * @param fmtname format name
     * @param optnames space-separated option names, or null for all keys
     * @param l the list to add to
     */
    protected void getOptionDescriptors(ResourceBundle rc, String fmtname, String optnames,
            List<OptionDescriptor> l) {
        if (rc == null) {
            return;
        }
        List<String> names;
        if (optnames == null) {
            names = Collections.list(rc.getKeys());
            Collections.sort(names);
        } else {
            names = new ArrayList<String>();
            for (String name : optnames.trim().split("\\s+")) {
                names.add(name);
            }
        }
        for (String name : names) {
            if (rc.containsKey(name)) {
                l.add(new OptionDescriptor(fmtname, name, rc.getString(name)));
            }
        }
    }

    /**
     * Parses one option; the base accepts none.
     * @param opts option string
     * @param i parsing starts at this index
     * @return the index after the parsed option, <code>i</code> if none
     */
    protected int parseOption(String opts, int i) {
        return i;
    }

    /**
     * Skips one option separator (<code>,</code>) at index <code>i</code>.
     * @param opts option string
     * @param i index
     * @return the index after the separator, or <code>i</code>
     */
    protected int parseCharIfOptionSign(String opts, int i) {
        return i < opts.length() && opts.charAt(i) == ',' ? i + 1 : i;
    }

    /**
     * Returns the output encoding.
     * @return the encoding name
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Sets the output encoding.
     * @param requested the requested encoding, used when not empty
     * @param fallback the encoding used otherwise
     */
    protected void setEncoding(String requested, String fallback) {
        encoding = requested != null && !requested.isEmpty() ? requested : fallback;
    }

    /**
     * Prepares a molecule for export. No general conversion is done here.
     * @param mol the molecule
     * @param cloneAlways whether a clone must be returned
     * @return the molecule itself, or its clone if <code>cloneAlways</code>
     */
    protected Molecule preconvert(Molecule mol, boolean cloneAlways) {
        return cloneAlways ? (Molecule) mol.clone() : mol;
    }

    /**
     * Tells whether the implicit hydrogen count of an atom differs from the
     * one its valence rules give, so a reader could not rebuild it.
     * @param a the atom
     * @return true if the hydrogen count must be written
     */
    protected boolean isImplicitHcountImportant(MolAtom a) {
        if (a.isQuery()) {
            return false; // query atoms have no implicit hydrogens to write
        }
        int stored = a.getNonQueryImplicitHcount();
        a.valenceCheck();
        int rebuilt = a.getNonQueryImplicitHcount();
        a.setImplicitHcount(stored);
        return stored != rebuilt;
    }
}
