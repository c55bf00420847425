/*
 * Mutable holder for one CallbackFileSystem.CbFsDesiredAccess value, letting a method hand a value
 * back through a parameter; it defaults to paRead.
 */
package quarolio.cbfs;

public class CbFsDesiredAccessRef {
    private CallbackFileSystem.CbFsDesiredAccess value;

    public CbFsDesiredAccessRef() {
        this(CallbackFileSystem.CbFsDesiredAccess.paRead);
    }

    public CbFsDesiredAccessRef(CallbackFileSystem.CbFsDesiredAccess val) {
        value = val;
    }

    public CallbackFileSystem.CbFsDesiredAccess getValue() {
        return value;
    }

    public void setValue(CallbackFileSystem.CbFsDesiredAccess val) {
        value = val;
    }
}
