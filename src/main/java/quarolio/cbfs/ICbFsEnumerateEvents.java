package quarolio.cbfs;

/**
 * Callbacks for directory enumeration, emptiness checks, and closing enumerations. The
 * out-parameters are Ref holders, which the handler fills in.
 */
public interface ICbFsEnumerateEvents {
    /**
     * Fires when file system driver requests directory enumeration
     *
     * @param Volume          Reference to the callbackfilesystem object
     * @param DirectoryInfo   Directory information
     * @param Handle          Handle info
     * @param EnumerationInfo Enumeration info
     * @param Mask            Search mask
     * @param Index           File Index
     * @param RestartScan     Flag indicates if the enumeration is restarted
     * @param Found           If set as false by user, the enumeration ends
     * @param FileName        File name
     * @param ShortFileName   Short file name
     * @param CreationTime    Creation time
     * @param LastAccessTime  Last access time
     * @param LastWriteTime   Last write time
     * @param EndOfFile       End of file
     * @param AllocationSize  Allocation size
     * @param FileId          Unique ID
     * @param Attributes      File attributes
     */
    public void onEnumerateDirectory(CallbackFileSystem Volume, ICbFsFileInfo DirectoryInfo, ICbFsHandleInfo Handle, ICbFsDirectoryEnumerationInfo EnumerationInfo, String Mask, int Index, boolean RestartScan, boolRef Found, stringRef FileName, stringRef ShortFileName, dateRef CreationTime, dateRef LastAccessTime, dateRef LastWriteTime, longRef EndOfFile, longRef AllocationSize, longRef FileId, longRef Attributes) throws Exception;

    /**
     * Fires when directory information is closed
     *
     * @param Volume          Reference to the callbackfilesystem object
     * @param DirectoryInfo   Directory information
     * @param EnumerationInfo Enumeration info
     */
    public void onCloseDirectoryEnumeration(CallbackFileSystem Volume, ICbFsFileInfo DirectoryInfo, ICbFsDirectoryEnumerationInfo EnumerationInfo) throws Exception;

    /**
     * Fires when advanced file system driver requests is the directory empty
     *
     * @param Volume        Reference to the callbackfilesystem object
     * @param DirectoryInfo Directory information
     * @param FileName      File name
     * @param IsEmpty       IsEmpty information
     */
    public void onIsDirectoryEmpty(CallbackFileSystem Volume, ICbFsFileInfo DirectoryInfo, String FileName, boolRef IsEmpty) throws Exception;

    /**
     * Fires when named streams enumeration is closed
     *
     * @param Volume          Reference to the callbackfilesystem object
     * @param FileInfo        File information
     * @param EnumerationInfo Enumeration info
     */
    public void onCloseNamedStreamsEnumeration(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsNamedStreamsEnumerationInfo EnumerationInfo) throws Exception;
}
