/*
 * Holds the state an enumeration carries between successive calls: the search mask, flags and
 * index, the name, short name, times, sizes, file id and attributes of the prior entry, and the
 * matching prior name and sizes for a named-stream enumeration. No logic links the fields, so each
 * getter returns whatever its setter last stored, and callers decide the order of calls.
 * CbFsHandleInfo builds one per handle and passes in its maximum file name length. The getters
 * that take a stringRef write the string into it and return the string's length.
 */
package quarolio.cbfs;

class CbFsEnumerationInfo {
	/**
	 * Created eagerly, so getDirectoryEnumerationContext is non-null until
	 * setDirectoryEnumerationContext replaces it, and that setter accepts null.
	 */
	CbFsDirectoryEnumerationInfo mDirectoryEnumerationContext = new CbFsDirectoryEnumerationInfo();

	private boolean mPriorGetFileInfo;

	private long mEnumerationFound;

	private boolean mPriorBufferSmall;

	private String mPriorMask;

	private long mPriorFlags;

	private long mPriorIndex;

	private String mPriorFileName;

	private String mPriorShortFileName;

	private long mPriorBufferLength;

	/**
	 * Times are kept as doubles, not Date; the constructor does not set these three, so they start
	 * at Java's default 0.0.
	 */
	private double mPriorCreationTime;

	private double mPriorLastAccessTime;

	private double mPriorLastWriteTime;

	/**
	 * End of file, allocation size and file id are also left unset by the constructor and start at
	 * 0.
	 */
	private long mPriorEndOfFile;

	private long mPriorAllocationSize;

	private long mPriorFileId;

	private long mPriorFileAttributes;

	private boolean mEnumerationInProgress;

	/**
	 * Unlike the directory context, no stream context is created here; it stays null until
	 * setStreamEnumerationContext supplies one.
	 */
	private CbFsNamedStreamsEnumerationInfo mStreamEnumerationContext = null;

	private String mPriorFileStreamName;

	private boolean mPriorStreamNameBufferSmall;

	private long mPriorStreamSize;

	private long mPriorStreamAllocationSize;

	private boolean mAnyStreamFound;

	private boolean mStreamEnumerationInProgress;

	private long mDesiredAccess;

	private long mShareMode;

	private long mMaxFileNameLength;


	public CbFsEnumerationInfo(long MaxFileNameLength) {
		// The mask, file name and stream name start empty rather than null, so getPriorMask and
		// getPriorFileStreamName return 0 on a fresh object; the short file name is not set here.
		mPriorFileName = "";
		mPriorFileStreamName = "";
		mPriorMask = "";
		mPriorGetFileInfo = false;
		mEnumerationFound = 0;
		mPriorBufferSmall = false;
		mPriorStreamNameBufferSmall = false;
		mPriorFlags = 0;
		// The index starts at -1 while the other numeric fields start at 0, so a stored index of 0
		// or more differs from the initial state.
		mPriorIndex = -1;
		mPriorBufferLength = 0;
		mPriorFileAttributes = 0;
		mEnumerationInProgress = false;
		mPriorStreamSize = 0;
		mPriorStreamAllocationSize = 0;
		mAnyStreamFound = false;
		mDesiredAccess = 0;
		mShareMode = 0;
		mStreamEnumerationInProgress = false;
		// Stored here; this class has no getter for it.
		mMaxFileNameLength = MaxFileNameLength;
	}

	public CbFsDirectoryEnumerationInfo getDirectoryEnumerationContext() {
		return mDirectoryEnumerationContext;
	}

	public void setDirectoryEnumerationContext(CbFsDirectoryEnumerationInfo value) {
		mDirectoryEnumerationContext = value;
	}


	public boolean getPriorGetFileInfo() {
		return mPriorGetFileInfo;
	}

	public void setPriorGetFileInfo(boolean value) {
		mPriorGetFileInfo = value;
	}


	public boolean getPriorBufferSmall() {
		return mPriorBufferSmall;
	}

	public void setPriorBufferSmall(boolean value) {
		mPriorBufferSmall = value;
	}


	/**
	 * Writes the stored mask into OutBuf and returns its length in UTF-16 chars; a mask of "*.txt"
	 * returns 5, and the initial empty mask returns 0.
	 */
	public long getPriorMask(stringRef OutBuf) {
		OutBuf.setValue(mPriorMask);
		return mPriorMask.length();
	}

	public void setPriorMask(String value) {
		mPriorMask = value;
	}


	public long getPriorFlags() {
		return mPriorFlags;
	}

	public void setPriorFlags(long value) {
		mPriorFlags = value;
	}


	public long getPriorIndex() {
		return mPriorIndex;
	}

	public void setPriorIndex(long value) {
		mPriorIndex = value;
	}


	public long getPriorBufferLength() {
		return mPriorBufferLength;
	}

	public void setPriorBufferLength(long value) {
		mPriorBufferLength = value;
	}


	public double getPriorCreationTime() {
		return mPriorCreationTime;
	}

	public void setPriorCreationTime(double value) {
		mPriorCreationTime = value;
	}


	public double getPriorLastAccessTime() {
		return mPriorLastAccessTime;
	}

	public void setPriorLastAccessTime(double value) {
		mPriorLastAccessTime = value;
	}


	public double getPriorLastWriteTime() {
		return mPriorLastWriteTime;
	}

	public void setPriorLastWriteTime(double value) {
		mPriorLastWriteTime = value;
	}


	public long getPriorEndOfFile() {
		return mPriorEndOfFile;
	}

	public void setPriorEndOfFile(long value) {
		mPriorEndOfFile = value;
	}


	public long getPriorAllocationSize() {
		return mPriorAllocationSize;
	}

	public void setPriorAllocationSize(long value) {
		mPriorAllocationSize = value;
	}


	public long getPriorFileId() {
		return mPriorFileId;
	}

	public void setPriorFileId(long value) {
		mPriorFileId = value;
	}


	public long getPriorFileAttributes() {
		return mPriorFileAttributes;
	}

	public void setPriorFileAttributes(long value) {
		mPriorFileAttributes = value;
	}

	/**
	 * Unlike the other name getters, this one returns the string directly, with no stringRef and
	 * no length.
	 */
	public String getPriorFileNameBuffer() {
		return mPriorFileName;
	}

	public void setPriorFileName(String value) {
		mPriorFileName = value;
	}


	/**
	 * setPriorShortFileName must be called first, because the field starts null and length() is
	 * called on it here.
	 */
	public long getPriorShortFileName(stringRef OutBuf) {
		OutBuf.setValue(mPriorShortFileName);
		return mPriorShortFileName.length();
	}


	public void setPriorShortFileName(String  value) {
		mPriorShortFileName = value;
	}

	public long getEnumerationFound() {
		return mEnumerationFound;
	}

	public void setEnumerationFound(long value) {
		mEnumerationFound = value;
	}

	public boolean getEnumerationInProgress() {
		return mEnumerationInProgress;
	}

	public void setEnumerationInProgress(boolean value) {
		mEnumerationInProgress = value;
	}

	public CbFsNamedStreamsEnumerationInfo getStreamEnumerationContext() {
		return mStreamEnumerationContext;
	}

	public void setStreamEnumerationContext(CbFsNamedStreamsEnumerationInfo value) {
		mStreamEnumerationContext = value;
	}

	public boolean getPriorStreamBufferSmall() {
		return mPriorStreamNameBufferSmall;
	}

	public void setPriorStreamBufferSmall(boolean value) {
		mPriorStreamNameBufferSmall = value;
	}

	/**
	 * Follows the same pattern as getPriorMask: the stream name goes into OutBuf and its char
	 * count is returned, which is 0 for the initial empty name.
	 */
	public long getPriorFileStreamName(stringRef OutBuf) {
		OutBuf.setValue(mPriorFileStreamName);
		return mPriorFileStreamName.length();
	}

	public void setPriorFileStreamName(String value) {
		mPriorFileStreamName = value;
	}

	public long getPriorStreamSize() {
		return mPriorStreamSize;
	}

	public void setPriorStreamSize(long value) {
		mPriorStreamSize = value;
	}

	public long getPriorStreamAllocationSize() {
		return mPriorStreamAllocationSize;
	}

	public void setPriorStreamAllocationSize(long value) {
		mPriorStreamAllocationSize = value;
	}

	public boolean getAnyStreamFound() {
		return mAnyStreamFound;
	}

	public void setAnyStreamFound(boolean value) {
		mAnyStreamFound = value;
	}

	public boolean getStreamEnumerationInProgress() {
		return mStreamEnumerationInProgress;
	}

	public void setStreamEnumerationInProgress(boolean value) {
		mStreamEnumerationInProgress = value;
	}

	public long getDesiredAccess() {
		return mDesiredAccess;
	}

	public void setDesiredAcccess(long value) {
		mDesiredAccess = value;
	}


	public long getShareMode() {
		return mShareMode;
	}

	public void setShareMode(long value) {
		mShareMode = value;
	}
}
