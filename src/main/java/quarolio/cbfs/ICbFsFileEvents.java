package quarolio.cbfs;

import java.util.Date;

/**
 * Callbacks for the lifecycle of a file and for its data and metadata. Any exception thrown by a
 * handler escapes to the caller.
 */
public interface ICbFsFileEvents {
    /**
     * Fires when a file is created
     *
     * @param Volume
     * @param FileName
     * @param DesiredAccess
     * @param FileAttributes
     * @param ShareMode
     * @param FileInfo
     * @param Handle
     */
    public void onCreateFile(CallbackFileSystem Volume, String FileName, long DesiredAccess, long FileAttributes, long ShareMode, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle) throws Exception;

    /**
     * Fires when a file is opened
     *
     * @param Volume
     * @param FileName
     * @param DesiredAccess
     * @param ShareMode
     * @param FileOpenFlags
     * @param FileInfo
     * @param Handle
     */
    public void onOpenFile(CallbackFileSystem Volume, String FileName, long DesiredAccess, long ShareMode, long FileOpenFlags, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle) throws Exception;

    /**
     * Fires when the file is open for writing
     *
     * @param Volume
     * @param FileInfo
     * @param Position
     * @param Buffer
     * @param NumberOfBytesToWrite
     * @param NumberOfBytesWritten
     */
    public void onWriteFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, long Position, byteArrayRef Buffer, int NumberOfBytesToWrite, intRef NumberOfBytesWritten) throws Exception;

    /**
     * Fires when the file is open for reading
     *
     * @param Volume
     * @param FileInfo
     * @param Position
     * @param Buffer
     * @param NumberOfBytesToRead
     * @param NumberOfBytesRead
     */
    public void onReadFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, long Position, byteArrayRef Buffer, int NumberOfBytesToRead, intRef NumberOfBytesRead) throws Exception;

    /**
     * Fires when file is closing
     *
     * @param Volume
     * @param FileInfo
     * @param Handle
     */
    public void onCloseFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle) throws Exception;

    /**
     * Fires when file is flushing
     *
     * @param Volume
     * @param FileInfo
     */
    public void onFlushFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo) throws Exception;

    /**
     * Fires when the file must be deleted (if supported)
     *
     * @param Volume
     * @param FileInfo
     */
    public void onDeleteFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo) throws Exception;

    /**
     * Fires to determine if the file can be deleted (if supported)
     *
     * @param Volume
     * @param FileInfo
     * @param Handle
     * @param CanBeDeleted
     */
    public void onCanFileBeDeleted(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle, boolRef CanBeDeleted) throws Exception;

    /**
     * Fires when the file is being renamed
     *
     * @param Volume
     * @param FileInfo
     * @param NewFileName
     */
    public void onRenameOrMove(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, String NewFileName) throws Exception;

    /**
     * Fires when allocation size is changing
     *
     * @param Volume
     * @param FileInfo
     * @param AllocationSize
     */
    public void onSetAllocationSize(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, long AllocationSize) throws Exception;

    /**
     * Fires when the end of file is changing
     *
     * @param Volume
     * @param FileInfo
     * @param EndOfFile
     */
    public void onSetEndOfFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, long EndOfFile) throws Exception;

    /**
     * Fires when the valid data length is changing
     *
     * @param Volume
     * @param FileInfo
     * @param ValidDataLength
     */
    public void onSetValidDataLength(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, long ValidDataLength) throws Exception;

    /**
     * Fires when file attributes and dates are changing
     *
     * @param Volume
     * @param FileInfo
     * @param Handle
     * @param CreationTime
     * @param LastAccessTime
     * @param LastWriteTime
     * @param FileAttributes
     */
    public void onSetFileAttributes(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle, Date CreationTime, Date LastAccessTime, Date LastWriteTime, long FileAttributes) throws Exception;

    /**
     * Fires when file information is requested
     *
     * @param Volume
     * @param FileName
     * @param Found
     * @param CreationTime
     * @param LastAccessTime
     * @param LastWriteTime
     * @param EndOfFile
     * @param AllocationSize
     * @param FileId
     * @param FileAttributes
     * @param ShortFileName
     * @param FileNameBuffer
     */
    public void onGetFileInfo(CallbackFileSystem Volume, String FileName, boolRef Found, dateRef CreationTime, dateRef LastAccessTime, dateRef LastWriteTime, longRef EndOfFile, longRef AllocationSize, longRef FileId, longRef FileAttributes, stringRef ShortFileName, stringRef FileNameBuffer) throws Exception;

    /**
     * Fires when filename is requested for file ID
     *
     * @param Volume
     * @param FileID
     * @param FileName
     */
    public void onGetFileNameByFileId(CallbackFileSystem Volume, long FileID, stringRef FileName) throws Exception;

    /**
     * Fires when file is closed and all handles are released.
     *
     * @param Volume
     * @param FileInfo
     * @param Handle
     */
    public void onCleanupFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle) throws Exception;
}
