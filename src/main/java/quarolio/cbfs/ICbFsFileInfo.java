package quarolio.cbfs;

/**
 * File view given to callbacks. There is no attribute setter here, although the implementing class
 * does provide one.
 */
public interface ICbFsFileInfo {
    /**
     * Returns the associated Callbackfilesystem object
     */
    public CallbackFileSystem getVolume();

    /**
     * Get a file name
     */
    public String getFileName();

    /**
     * Set a file name
     */
    public void setFileName(String value);

    /**
     * Get attributes
     */
    public long getAttributes();

    /**
     * Get user context
     */
    public Object getUserContext();

    /**
     * Set user context
     */
    public void setUserContext(Object Value);
}
