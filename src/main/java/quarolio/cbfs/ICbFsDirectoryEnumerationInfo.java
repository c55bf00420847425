/*
 * Contract for storing and reading back one opaque user object per directory enumeration.
 */
package quarolio.cbfs;

public interface ICbFsDirectoryEnumerationInfo {
    public void setUserContext(Object Value);

    public Object getUserContext();
}
