package beldetia.formats;

/**
 * Thrown when the input of a molecule reader is malformed.
 */
public class MolFormatException extends Exception {
    /**
     * Creates the exception with a message.
     * @param s the message
     */
    public MolFormatException(String s) {
        super(s);
    }

    /**
     * Creates the exception with a message and its cause.
     * @param s the message
     * @param t the cause
     */
    public MolFormatException(String s, Throwable t) {
        super(s, t);
    }
}
