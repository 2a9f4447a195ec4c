package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.Molecule;

/**
 * A document object that holds a sequence of molecules, the frames of a movie.
 */
public class MMoleculeMovie extends MObject {
    private final Molecule[] frames;

    /**
     * Creates a movie of the given frames.
     * @param frames the molecules, in order
     */
    public MMoleculeMovie(Molecule... frames) {
        // Cloning the array keeps later changes to the caller's array out. The molecules
        // themselves are shared, not copied.
        this.frames = frames.clone();
    }

    /**
     * Returns the number of frames.
     * @return the molecule count
     */
    public int getMoleculeCount() {
        return frames.length;
    }

    /**
     * Returns a frame.
     * @param i the index
     * @return the i-th molecule
     */
    public Molecule getMolecule(int i) {
        // i must be in 0 to count-1.
        return frames[i];
    }
}
