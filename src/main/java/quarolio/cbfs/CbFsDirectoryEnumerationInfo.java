/*
 * Holds one arbitrary user object for a directory enumeration; it stays null until setUserContext
 * stores one.
 */
package quarolio.cbfs;

public class CbFsDirectoryEnumerationInfo implements ICbFsDirectoryEnumerationInfo {
    private Object mEnumerationContext;

    public CbFsDirectoryEnumerationInfo() {
        mEnumerationContext = null;
    }

    public void setUserContext(Object Value) {
        mEnumerationContext = Value;
    }

    public Object getUserContext() {
        return mEnumerationContext;
    }

}
