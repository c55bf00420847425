/*
 * Wraps a handle obtained from the parent CallbackFileSystem for walking opened files.
 * getNextOpenedFile, getHandleCount and getOpenCount each pass that handle to the parent, and
 * getNextOpenedFile also passes this snapshot. close releases the handle through the parent, and
 * finalize calls close.
 */
package quarolio.cbfs;

public class CbFsOpenedFilesSnapshot {
    private CallbackFileSystem mParent;

    private long mHandle;

    private String mFileName;

    private boolean mHandleClosed;

    private long mProcessId;

    private String mProcessName;


    protected CbFsOpenedFilesSnapshot(CallbackFileSystem parent, long inpHandle) {
        mParent = parent;
        mHandle = inpHandle;
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }

    public void close() throws Throwable {
        // The guard and the reset make repeated close calls harmless, since CloseHandle runs only
        // while the handle is non-zero; if CloseHandle throws, mHandle stays set and a later close
        // tries again.
        if (mHandle != 0) {
            mParent.CloseHandle(mHandle);
        }
        mHandle = 0;
    }

    public boolean getNextOpenedFile() throws ECBFSError {
        return mParent.GetNextOpenedFile(this, mHandle);
    }

    public long getHandleCount() throws ECBFSError {
        return mParent.GetOpenedHandleCount(mHandle);
    }

    public long getOpenCount() throws ECBFSError {
        return mParent.GetOpenedOpenCount(mHandle);
    }

    public String getFileName() {
        return mFileName;
    }


    public boolean getHandleClosed() {
        return mHandleClosed;
    }

    public long getProcessId() {
        return mProcessId;
    }

    public String getProcessName() {

        return mProcessName;
    }
}
