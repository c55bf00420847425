package quarolio.cbfs;

/**
 * Callbacks for security descriptors. On set, the descriptor comes in as a plain byte array; on
 * get, it goes out through a byteArrayRef.
 */
public interface ICbFsFileSecurityEvents {

    /**
     * Fires when file security info must be applied
     *
     * @param Volume                  Reference to the callbackfilesystem object
     * @param FileInfo                File information
     * @param Handle                  Handle info
     * @param SecurityInformation     Security info
     * @param SecurityDescriptor      Security descriptor
     */
    public void onSetFileSecurity(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle, int SecurityInformation, byte[] SecurityDescriptor) throws Exception;

    /**
     * Fires when file security info must be queried
     *
     * @param Volume                  Reference to the callbackfilesystem object
     * @param FileInfo                File information
     * @param Handle                  Handle info
     * @param SecurityInformation     Security info
     * @param SecurityDescriptor      Security descriptor
     */
    public void onGetFileSecurity(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle, int SecurityInformation, byteArrayRef SecurityDescriptor) throws Exception;
}
