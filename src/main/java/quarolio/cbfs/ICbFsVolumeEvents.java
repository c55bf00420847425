package quarolio.cbfs;

/**
 * Volume-level queries and changes. Values are returned through Ref holders.
 */
public interface ICbFsVolumeEvents {
    /**
     * Occurs when Volume ID is requested
     *
     * @param Volume   Reference to the callbackfilesystem object
     * @param VolumeID Volume identifier
     */
    public void onGetVolumeID(CallbackFileSystem Volume, intRef VolumeID) throws Exception;

    /**
     * Occurs when Volume Label is requested
     *
     * @param Volume      Reference to the callbackfilesystem object
     * @param VolumeLabel Volume label
     */
    public void onGetVolumeLabel(CallbackFileSystem Volume, stringRef VolumeLabel) throws Exception;

    /**
     * Occurs when Volume Size is requested
     *
     * @param Volume    Reference to the callbackfilesystem object
     * @param TotalSize Total volume size
     * @param FreeSize  Free volume size
     */
    public void onGetVolumeSize(CallbackFileSystem Volume, longRef TotalSize, longRef FreeSize) throws Exception;

    /**
     * Occurs when Volume Label is set
     *
     * @param Volume      Reference to the callbackfilesystem object
     * @param VolumeLabel Volume label
     */
    public void onSetVolumeLabel(CallbackFileSystem Volume, String VolumeLabel) throws Exception;
}
