package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be exported or an export option is wrong.
 */
public class MolExportException extends Exception {
    /**
     * Creates the exception with a message.
     * @param s the message
     */
    public MolExportException(String s) {
        super(s);
    }

    /**
     * Creates the exception wrapping its cause.
     * @param t the cause
     */
    public MolExportException(Throwable t) {
        super(t);
    }
}
