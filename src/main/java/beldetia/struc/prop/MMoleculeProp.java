package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * A property whose value is a molecule; exporters write it as the molecule's own markup.
 */
public class MMoleculeProp extends MProp {
    private final Molecule molecule;

    /**
     * Creates a molecule property.
     * @param molecule the value (may be the molecule that holds the property)
     */
    public MMoleculeProp(Molecule molecule) {
        // Held by reference, not copied, so it can be the very molecule that owns this property.
        // Code that walks property values can meet that cycle.
        this.molecule = molecule;
    }

    /**
     * Returns the value.
     * @return the molecule
     */
    public Molecule getMolecule() {
        return molecule;
    }

    /** @return "molecule" */
    @Override
    public String getPropType() {
        return "molecule";
    }

    /** @return "ENTITY": the molecule is written as markup */
    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }
}
