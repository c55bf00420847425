/*
 * Per-file record exposed through ICbFsFileInfo, holding the owning volume, the file name, the
 * attribute bits and one opaque user object. The two public constructors take the volume and name,
 * and the attributes default to 128 unless they are passed in. The package-private constructor
 * instead creates its own volume and starts from zeroed state.
 */
package quarolio.cbfs;

import java.util.ArrayList;
import java.util.List;

public class CbFsFileInfo implements ICbFsFileInfo {
    /**
     * An instance field, not static, so each object carries its own copy; the two-argument
     * constructor uses it as the default attributes.
     */
    public final long FILE_ATTRIBUTE_NORMAL = 128;
    private CallbackFileSystem mVolume;
    private String mFileName;
    private long mAttributes;
    // Object to store userdata
    private Object mFileContext;
    private List<CbFsHandleInfo> mList;
    private long mCount;

    public CbFsFileInfo(CallbackFileSystem Volume, String FileName) {
        mVolume = Volume;
        mFileName = FileName;
        mAttributes = FILE_ATTRIBUTE_NORMAL;
    }

    public CbFsFileInfo(CallbackFileSystem Volume, String FileName, long Attributes) {
        mVolume = Volume;
        mFileName = FileName;
        mAttributes = Attributes;
    }

    // ICbFsFileInfo

    public CallbackFileSystem getVolume() {
        return mVolume;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String Value) {
        mFileName = Value;
    }

    public long getAttributes() {
        return mAttributes;
    }

    public void setAttributes(long Value) {
        mAttributes = Value;
    }

    public Object getUserContext() {
        return mFileContext;
    }

    public void setUserContext(Object Value) {
        mFileContext = Value;
    }


    public long getCount() {
        return mCount;
    }

    /**
     * Builds a fresh CallbackFileSystem instead of receiving one, and sets the attributes to 0
     * rather than 128, with an empty name.
     */
    CbFsFileInfo() {
        mFileContext = null;
        mAttributes = 0;
        mVolume = new CallbackFileSystem();
        mFileName = "";
        mCount = 0;
        mList = new ArrayList<CbFsHandleInfo>();
    }
}
