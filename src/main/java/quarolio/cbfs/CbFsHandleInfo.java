package quarolio.cbfs;

/**
 * State for a single open handle: its open flags, a user object, and its own enumeration state.
 */
public class CbFsHandleInfo implements ICbFsHandleInfo {
    private CbFsEnumerationInfo pEnumInfo;

    // The open flags the file is opened with
    private long mFileOpenFlags;

    // Object to store userdata
    private Object HandleContext;

    private boolean mOnCloseCallbackCalled;

    private boolean mOnCleanupCallbackCalled;


    /**
     * MaxFileNameLength is passed through to the enumeration state; each handle gets its own
     * enumeration state object.
     */
    public CbFsHandleInfo(long MaxFileNameLength, long FileOpenFlags, Object uContext) {
        // Store the user context
        this.HandleContext = uContext;

        // Open Flags from OnOpen/OnCreate
        mFileOpenFlags = FileOpenFlags;

        // Create the Enumerationinfo
        pEnumInfo = new CbFsEnumerationInfo(MaxFileNameLength);

        mOnCloseCallbackCalled = false;
        mOnCleanupCallbackCalled = false;
    }

    //Destructor
    @Override
    protected void finalize() {
        // Only drops the reference. The finalizer releases nothing else.
        pEnumInfo = null;
    }

    CbFsEnumerationInfo getEnumInfo() {
        return pEnumInfo;
    }

    long getFileOpenFlags() {
        return mFileOpenFlags;
    }


    public Object getUserContext() {
        return HandleContext;
    }

    public void setUserContext(Object Value) {
        this.HandleContext = Value;
    }
}
