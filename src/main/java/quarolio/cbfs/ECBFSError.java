/*
 * Checked exception carrying either a message or an int code; getErrorCode returns 0 unless the
 * int constructor was used.
 */
package quarolio.cbfs;

public class ECBFSError extends Exception {

    private static final long serialVersionUID = 4937818407028265198L;

    private int errCode;

    public ECBFSError() {
        super();
    }

    public ECBFSError(String txt) {
        super(txt);
    }

    public ECBFSError(int errorCode) {
        errCode = errorCode;
    }

    public int getErrorCode() {
        return errCode;
    }

}
