package quarolio.cbfs;

/**
 * Callback that enumerates a file's named streams one at a time, keeping the position in
 * EnumerationInfo.
 */
public interface ICbFsNamedStreamsEvents {

    /**
     * Fires when the advanced file system request Named Streams enumeration
     *
     * @param Volume               Reference to the callbackfilesystem object
     * @param FileInfo             File information
     * @param Handle               Handle info
     * @param EnumerationInfo      Enumeration info
     * @param Mask                 Search string
     * @param StreamName           Stream Name
     * @param StreamSize           Stream size
     * @param StreamAllocationSize Stream allocation size
     * @param Found                Flag indicating whether stream found
     */
    void onEnumerateNamedStreams(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle,
                                 ICbFsNamedStreamsEnumerationInfo EnumerationInfo, byteArrayRef Mask, stringRef StreamName,
                                 longRef StreamSize, longRef StreamAllocationSize, boolRef Found)
            throws Exception;
}
