/*
 * Exposes a native library, loaded as "jnicbfs" through JNI, as a Java object. Most public methods
 * forward to a private native method of nearly the same name, and some of them check arguments
 * first or cache the result in a field. Configuration fields can only be changed by setters that
 * call checkInactive, and only while mStorageID holds the -1 sentinel. createStorage sets that ID
 * and deleteStorage resets it, so all such configuration must come before createStorage. The
 * private on* methods forward each event to mEvents after an instanceof check, and throw
 * ECBFSError naming the method and the interface when the check fails.
 */
package quarolio.cbfs;

import java.util.Date;
import java.util.UUID;

/** Base class for user-mode virtual file system driver
 *
 * Implements some base functionality needed to create virtual file systems, though it does not perform
 * any virtualization. Callbacks coming from the driver are dispatched to the events object passed to the
 * constructor. Before mounting, that object must implement ICbFsStorageEvents, ICbFsVolumeEvents,
 * ICbFsEnumerateEvents and ICbFsFileEvents; ICbFsFileSecurityEvents and ICbFsNamedStreamsEvents are optional.
 *
 * Also one must initialize the file system and create storage using initialize() and createStorage() methods and mount it's virtual drive using
 * mountMedia method
 */
public class CallbackFileSystem {

	// Modules
	public static final int CBFS_MODULE_PNP_BUS = 1;
	public static final int CBFS_MODULE_DRIVER = 2;
	/**
	 * Each module constant is a distinct bit (1, 2, 0x10000 and 0x20000), so any set of modules
	 * fits in one int such as install's modulesToInstall.
	 */
	public static final int CBFS_MODULE_NET_REDIRECTOR_DLL = 0x00010000;
	public static final int CBFS_MODULE_MOUNT_NOTIFIER_DLL = 0x00020000;

	// Symlink types
	public static final int CBFS_SYMLINK_LOCAL = 0x10000000;
	/**
	 * The three symlink types are distinct bits, and none of them overlaps CBFS_SYMLINK_SIMPLE
	 * (0x00010000), so a type and that flag can share one int.
	 */
	public static final int CBFS_SYMLINK_MOUNT_MANAGER = 0x00020000;
	public static final int CBFS_SYMLINK_NETWORK = 0x00040000;


	// Network symlink flags
	public static final int CBFS_SYMLINK_NETWORK_ALLOW_MAP_AS_DRIVE = 0x00000001;
	/**
	 * The network flags use only the low four bits, so they never collide with the symlink type
	 * bits when they are ORed together.
	 */
	public static final int CBFS_SYMLINK_NETWORK_HIDDEN_SHARE = 0x00000002;
	public static final int CBFS_SYMLINK_NETWORK_READ_NETWORK_ACCESS = 0x00000004;
	public static final int CBFS_SYMLINK_NETWORK_WRITE_NETWORK_ACCESS = 0x00000008;

	// Generic symlink flags
	public static final int CBFS_SYMLINK_SIMPLE = 0x00010000;

	// Notification actions
	public static final int CBFS_FILE_ACTION_ADDED = 1;
	/**
	 * notifyDirectoryChange accepts only these three action codes and throws on any other value
	 * before it reaches the native call.
	 */
	public static final int CBFS_FILE_ACTION_REMOVED = 2;
	public static final int CBFS_FILE_ACTION_MODIFIED = 3;

	public static final int MAX_int_NAME_LENGTH = 12;

	// Storage characteristics
	public static final int scFloppyDiskette = 0x0001;
	/**
	 * Each characteristic is a distinct bit. setStorageCharacteristics stores whatever int it is
	 * given, with no check against this set, and the default is scRemovableMedia alone.
	 */
	public static final int scReadOnlyDevice = 0x0002;
	public static final int scRemovableMedia = 0x0010;
	public static final int scWriteOnceMedia = 0x0008;
	public static final int scAutoCreateDriveLetter = 0x00002000;
	public static final int scShowInEjectionTray = 0x00004000;
	public static final int scAllowEjection = 0x00008000;

	/////////////////////////////////////////////////////////////////////
	// Private members
	/////////////////////////////////////////////////////////////////////
	private static final int MAX_PATH = 260;

	/**
	 * Sentinel kept in mStorageID while no storage exists; checkInactive and getStoragePresent
	 * both compare against it.
	 */
	private static final int CBFS_INVALID_STORAGE_ID = -1;
	private static final int CBFS_ICACHE_DEFAULT_UMCACHE_SIZE = 1024 * 1024 * 300;
    
	// Methods of interface to native lib
	private native void AddGrantedProcess(String processFileName, long processId, boolean childProcesses, long desiredAccess) throws ECBFSError;
	private native void AddDeniedProcess(String processName, long processId, boolean includeChildren, long desiredAccess) throws ECBFSError;
	private native void AddMountingPoint(String mountingPoint) throws ECBFSError;
	/**
	 * Overload that also carries flags and a LUID; the public addMountingPoint overloads forward
	 * to the matching form.
	 */
	private native void AddMountingPoint(String mountingPoint, int flags, LUID authenticationID) throws ECBFSError;
	private native boolean Initialize(String productName) throws ECBFSError;
	private native long CreateStorage() throws ECBFSError;
	private native void DeleteGrantedProcess(String processFileName, int processID) throws ECBFSError;
	private native void DeleteDeniedProcess(String processFileName, int processID) throws ECBFSError;
	/**
	 * The index form removes by position; DeleteMountingPointEx, on the next line, removes by
	 * name, flags and LUID.
	 */
	private native void DeleteMountingPoint(int index) throws ECBFSError;
	private native void DeleteMountingPointEx(String mountingPoint, int flags, LUID authenticationID) throws ECBFSError;
	private native void DeleteStorage(boolean forceUnmount) throws ECBFSError;
	private native void DisableMetaDataCache(boolean disable) throws ECBFSError;
	/**
	 * Results come back through the mutable holders (stringRef, longRef, boolRef); the public
	 * wrapper reads the longRef after the call to rebuild an enum value.
	 */
	private native void GetAccessGrantedProcess(int index, stringRef processName, longRef processId, boolRef includeChildren, longRef desiredAccess) throws ECBFSError;
	private native void GetAccessDeniedProcess(int index, stringRef processName, longRef processId, boolRef includeChildren, longRef desiredAccess) throws ECBFSError;
	private native int GetAccessGrantedProcessCount() throws ECBFSError;
	private native int GetAccessDeniedProcessCount() throws ECBFSError;
	private native void GetModuleStatus(String productName, int module, boolRef installed, longRef fileVersionHigh, longRef fileVersionLow, ServiceStatus serviceStatus) throws ECBFSError;
	private native boolean GetMountingPointEx(int index, stringRef mountingPoint, longRef flags, LUID authenticationId) throws ECBFSError;
	private native boolean GetOriginatorProcessId(longRef processId) throws ECBFSError;
	private native boolean GetOriginatorProcessName(stringRef processName) throws ECBFSError;
	private native long GetOriginatorToken() throws ECBFSError;
	private native void Install(String cabFileName, String productName, String pathToInstall, boolean supportPnP, boolean temporaryInstall, int modulesToInstall, boolRef rebootNeeded) throws ECBFSError;
	private native void InstallIcon(String iconPath, String iconId, boolRef rebootNeeded) throws ECBFSError;
	private native void MountMedia(int timeout) throws ECBFSError;
	private native boolean NotifyDirectoryChange(String fileName, int action, boolean wait) throws ECBFSError;
	private native boolean ReleaseUnusedFiles() throws ECBFSError;
	private native void ResetIcon() throws ECBFSError;
	private native boolean ResetTimeout(int timeout) throws ECBFSError;
	private native void SetIcon(String iconId) throws ECBFSError;
	private native void Uninstall(String cabFileName, String productName, String installedPath, boolRef rebootNeeded) throws ECBFSError;
	private native void UninstallIcon(String iconId, boolRef rebootNeeded) throws ECBFSError;
	private native void UnmountMedia(boolean forceUnmount) throws ECBFSError;

	/**
	 * The three Disable* calls take an inverted flag, and the public setEnabled methods pass
	 * !enable to them.
	 */
	private native void DisableFileCache(boolean disable) throws ECBFSError;
	private native void DisableICache(boolean disable) throws ECBFSError;
	private native void DisableNonexistentFilesCache(boolean disable) throws ECBFSError;

	private native boolean IconInstalled(String iconId) throws ECBFSError;
	private native boolean IsCBFSVolume(String volumePath) throws ECBFSError;
	private native void SetMaxFileSize(long maxFileSize) throws ECBFSError;

	/**
	 * Returns a raw snapshot handle that createOpenedFilesSnapshot wraps, together with this
	 * instance, in a CbFsOpenedFilesSnapshot.
	 */
	private native long GetOpenedFilesSnapshot() throws ECBFSError;
	/**
	 * These snapshot methods are protected rather than private, so other classes in the package
	 * can call them with a snapshot handle.
	 */
	protected native long GetOpenedFileCount(long Snapshot) throws ECBFSError;
	protected native long GetOpenedHandleCount(long Snapshot) throws ECBFSError;
	protected native long GetOpenedOpenCount(long Snapshot) throws ECBFSError;
	protected native boolean GetNextOpenedFile(CbFsOpenedFilesSnapshot snapshot, long handle) throws ECBFSError;
	protected native void CloseHandle(long handle) throws ECBFSError;

	/**
	 * No field mirrors the active state; getActive queries the native side on every call.
	 */
	private native boolean GetActive() throws ECBFSError;
	private native long GetMountingPointCount() throws ECBFSError;
	private native String GetMountingPoint(long index) throws ECBFSError;
	private native boolean GetProcessRestrictionsEnabled() throws ECBFSError;
	private native void SetProcessRestrictionsEnabled(boolean Value) throws ECBFSError;

	// Cache
	public native void setCacheSize(long value) throws ECBFSError;
	public native boolean getCachePolicyPurgeOnClose() throws ECBFSError;
	public native void setCachePolicyPurgeOnClose(boolean value) throws ECBFSError;
	public native boolean getCachePolicyWriteThrough() throws ECBFSError;
	public native void setCachePolicyWriteThrough(boolean value) throws ECBFSError;

	/////////////////////////////////////////////////////////////////////

	
	/**
	 * Desired access flags
	 *
	 */
	public enum CbFsDesiredAccess {
		/**
		 * The values are bit flags, and paReadWrite is their OR, 0x0003; getDesiredAccess maps a
		 * raw number back to one of these constants.
		 */
		paRead(0x0001),
		paWrite(0x0002),
		paReadWrite((0x0001 | 0x0002));

		/**
		 * Held as a long because the natives exchange desired access as long values.
		 */
		private long type;

		private CbFsDesiredAccess(long tag){
			type = tag;
		}

		public long getValue(){
			return type;
		}
	}
	
	/**
	 * Basic storage type enumeration
	 *
	 */
	public enum CbFsStorageType {
		/**
		 * These numeric codes are what mStorageType stores, and getStorageType maps the stored
		 * code back to a constant.
		 */
		stDisk(0),
		stCDROM(1),
		stVirtualDisk(2),
		stDiskPnP(3);

		private int type;

		private CbFsStorageType(int tag){
			type = tag;
		}

		public int getValue(){
			return type;
		}
	}

	/////////////////////////////////////////////
	///// Properties
	/////////////////////////////////////////////
	public boolean getActive() throws ECBFSError {
		// Reads the live state from the native side on each call, with no caching.
		return GetActive();
	}

	public boolean getCallAllOpenCloseCallbacks() throws ECBFSError { return mCallAllOpenCloseCallbacks; }
	/**
	 * Like the other setters that call checkInactive, this throws "Storage is Active" from
	 * createStorage until deleteStorage succeeds.
	 */
	public void setCallAllOpenCloseCallbacks(boolean value) throws ECBFSError { checkInactive(); mCallAllOpenCloseCallbacks = value; }

	public long getMaxFileNameLength() throws ECBFSError { return mMaxFileNameLength; }
	/**
	 * Default 260 (MAX_PATH), set in initProperties.
	 */
	public void setMaxFileNameLength(long value) throws ECBFSError{ checkInactive(); mMaxFileNameLength = value; }

	public long getMaxFilePathLength() throws ECBFSError { return mMaxFilePathLength; }
	/**
	 * Default 32767, set in initProperties.
	 */
	public void setMaxFilePathLength(long value) throws ECBFSError{ checkInactive(); mMaxFilePathLength = value; }

	public long getMountingPointCount() throws ECBFSError {
		// Count comes from the native side; getMountingPoint(long) indexes into the same list.
		return GetMountingPointCount();
	}
	public String getMountingPoint(long index) throws ECBFSError {
		return GetMountingPoint(index);
	}

	/**
	 * Refreshes the cached mProcessRestrictions from the native side before returning it, so the
	 * field tracks the last value read.
	 */
	public boolean getProcessRestrictionsEnabled() throws ECBFSError { mProcessRestrictions = GetProcessRestrictionsEnabled(); return mProcessRestrictions; }
	/**
	 * The field is assigned before the native call, so if SetProcessRestrictionsEnabled throws,
	 * the field already holds the new value while the native side may not.
	 */
	public void setProcessRestrictionsEnabled(boolean value) throws ECBFSError { mProcessRestrictions = value; SetProcessRestrictionsEnabled(value); }

	/**
	 * Zero means "same as sector size". With the defaults (sector 512, cluster 0) this returns
	 * 512.
	 */
	public int getClusterSize() throws ECBFSError { return mClusterSize == 0? mSectorSize : mClusterSize; }
	/**
	 * Not guarded by the active check in getClusterSize, but this setter is. It validates against
	 * the current sector size, so set the sector size first: a later setSectorSize does not
	 * recheck the stored cluster size.
	 */
	public void setClusterSize(int value) throws ECBFSError { 
		checkInactive();
		// Accepts 0 (follow sector size) or a multiple of the sector. With sector 512, 4096 passes
		// and 1000 fails, and the failure reuses the sector-size error message.
		if (value == 0 || value % mSectorSize == 0) 
			mClusterSize = value;
		else
			throw new ECBFSError(errInvalidSectorSize);
	}

	public int getSectorSize() throws ECBFSError { return mSectorSize; }
	public void setSectorSize(int value) throws ECBFSError {
		checkInactive();
		// Allows only multiples of 512 from 512 to 4096, eight values in all. For example, 1536 is
		// accepted and 768 or 8192 are rejected.
		if (value >= 512 && value <= 4096 && value % 512 == 0)
			mSectorSize = value;
		else
			throw new ECBFSError(errInvalidSectorSize);
	}


	//private const
	private final String errStorageIsActive = "Storage is Active";	
	/**
	 * Message used by both size setters when validation fails.
	 */
	private final String errInvalidSectorSize = "Invalid sector size";
	/**
	 * Format with the dispatcher method name and then the interface name, as every on* method
	 * does.
	 */
	private final String strEventImplement = "You must implement %s event (%s).";
	/**
	 * Format with the interface name only; checkEventsImplementation fills it in.
	 */
	private final String strEventInterfaceImplement = "%s interface is not implemented.";

	/////////////////////////////////////////////
	/////// Private members
	/////////////////////////////////////////////
	private boolean mInitialized;
	/**
	 * -1 by default; setMaxReadWriteBlockSize stores any value, unchecked, while storage is
	 * inactive.
	 */
	private long mMaxReadWriteBlockSize;
	private int mSectorSize;
	private int mClusterSize;

	/**
	 * Stores the int code from CbFsStorageType rather than the enum itself; getStorageType
	 * converts it back.
	 */
	private int mStorageType;
	private int mStorageCharacteristics;
	/**
	 * Holds the value returned by CreateStorage, or CBFS_INVALID_STORAGE_ID when no storage
	 * exists; it is the sole state checkInactive looks at.
	 */
	private long mStorageID;

	/**
	 * The GUID is kept both as a UUID and as its two 64-bit halves, and setStorageGUID updates all
	 * three together.
	 */
	private UUID mStorageGUID;
	private long mStorageGUIDLo;
	private long mStorageGUIDHi;

	private long mMaxFileNameLength;
	private long mMaxFilePathLength;
 
	/**
	 * Both worker thread counts default to 0 and are stored unchecked; nothing here enforces min
	 * <= max.
	 */
	private long mMinWorkerThreadCount;
	private long mMaxWorkerThreadCount;

	private boolean mCallAllOpenCloseCallbacks;
	private boolean mMetaDataCacheEnabled;
	private boolean mProcessRestrictions;
	private boolean mSerializeCallbacks;
	private boolean mShortFileNameSupport;
	private boolean mFileCacheEnabled;
	private boolean mUseFileCreationFlags;
	private boolean mAllowParallelProcessing;
	private boolean mCaseSensitiveFileNames;
	private boolean mNonexistentFilesCacheEnabled;
	/**
	 * Updated only after the native SetMaxFileSize call returns, so it reflects the last value the
	 * native side accepted.
	 */
	private long mMaxFileSize;
	private String mFileSystemName;
	private String mLicenseKey;

	/**
	 * Initially 0 and replaced by setVCB with no active check.
	 */
	private long mVcb;
	private long mStorageDestroyedEvent;

	/**
	 * Custom user data
	 */
	private Object mTag;

	public long getMinWorkerThreadCount() throws ECBFSError { return mMinWorkerThreadCount; }
	/**
	 * Stored only while inactive, like the other checkInactive setters.
	 */
	public void setMinWorkerThreadCount(long value) throws ECBFSError { checkInactive(); mMinWorkerThreadCount = value; }

	public long getMaxWorkerThreadCount() throws ECBFSError { return mMaxWorkerThreadCount; }
	public void setMaxWorkerThreadCount(long value) throws ECBFSError { checkInactive(); mMaxWorkerThreadCount = value; }

	/**
	 * Returns the canonical string form of the stored UUID.
	 */
	public String getStorageGUID() throws ECBFSError { return mStorageGUID.toString(); }
	public void setStorageGUID(String value) throws ECBFSError { 
		checkInactive();
		// UUID.fromString throws IllegalArgumentException on a malformed string before any field
		// changes, so the UUID and its halves stay consistent.
		mStorageGUID = UUID.fromString(value);
		// The low and high halves mirror the UUID's least and most significant 64 bits.
		mStorageGUIDLo = mStorageGUID.getLeastSignificantBits();
		mStorageGUIDHi = mStorageGUID.getMostSignificantBits();
	}

	public String getFileSystemName() throws ECBFSError { return mFileSystemName; }
	public void setFileSystemName(String value) throws ECBFSError { 
		checkInactive();
		mFileSystemName = value; 
	}
	
	public long getMaxFileSize() throws ECBFSError { return mMaxFileSize; }
	/**
	 * There is no active check here. The native call runs first, so the cached field changes only
	 * if SetMaxFileSize does not throw.
	 */
	public void setMaxFileSize(long value) throws ECBFSError { 
		SetMaxFileSize(value); mMaxFileSize = value; 
	}
	
	/////////////////////////////////////////////
	/////// Public methods
	/////////////////////////////////////////////
	public void addGrantedProcess(String processFileName, long processId, boolean childProcesses, CbFsDesiredAccess desiredAccess) throws ECBFSError{
		// Sends the enum's numeric value, for example paReadWrite as 3. A null desiredAccess
		// throws NullPointerException before any native call.
		AddGrantedProcess(processFileName, processId, childProcesses, desiredAccess.getValue());
	}

	public void addDeniedProcess(String processName, long processId, boolean includeChildren, CbFsDesiredAccess desiredAccess) throws ECBFSError {
		AddDeniedProcess(processName, processId, includeChildren, desiredAccess.getValue());
	}

	public void addMountingPoint(String mountingPoint) throws ECBFSError{
		AddMountingPoint(mountingPoint);
	}
	public void addMountingPoint(String mountingPoint, int flags, LUID authenticationID) throws ECBFSError{
		AddMountingPoint(mountingPoint, flags, authenticationID);
	}

	public boolean initialize(String productName) throws ECBFSError{
        // Caches the native result in mInitialized and returns the same value.
        mInitialized = Initialize(productName);
		return mInitialized;
	}

	public void createStorage() throws ECBFSError {
		// Storing a valid ID locks every checkInactive setter. If CreateStorage throws, mStorageID
		// keeps its old value.
		mStorageID = CreateStorage();
	}

	public void deleteGrantedProcess(String processFileName, int processID) throws ECBFSError {
		DeleteGrantedProcess(processFileName, processID);
	}

	public void deleteDeniedProcess(String processFileName, int processID) throws ECBFSError {
		DeleteDeniedProcess(processFileName, processID);
	}
	
	public void deleteMountingPoint(int index) throws ECBFSError {
		DeleteMountingPoint(index);
	}
	public void deleteMountingPoint( String mountingPoint, int flags, LUID authenticationID ) throws ECBFSError {
		DeleteMountingPointEx(mountingPoint, flags, authenticationID);
	}

	public void deleteStorage(boolean forceUnmount) throws ECBFSError {
		// If the native delete throws, the next line is skipped: the ID stays set and the guarded
		// setters remain locked.
		DeleteStorage(forceUnmount);
		// Restoring the sentinel unlocks configuration and makes getStoragePresent return false.
		mStorageID = CBFS_INVALID_STORAGE_ID;
	}

	public boolean getMetaDataCacheEnabled() { return mMetaDataCacheEnabled; }
	/**
	 * Passes the inverse to the native side (enable=true becomes DisableMetaDataCache(false)); the
	 * field changes only after the call succeeds.
	 */
	public void setMetaDataCacheEnabled(boolean enable) throws ECBFSError { DisableMetaDataCache(!enable); mMetaDataCacheEnabled = enable; }

	public boolean getFileCacheEnabled() { return mFileCacheEnabled; }
	/**
	 * The file cache switch maps to the native DisableICache call, again with the flag inverted
	 * and the field updated afterwards.
	 */
	public void setFileCacheEnabled(boolean enable) throws ECBFSError {  DisableICache(!enable); mFileCacheEnabled = enable; }

	public boolean getNonexistentFilesCacheEnabled() { return mNonexistentFilesCacheEnabled; }
	/**
	 * Same inverted pattern, through DisableNonexistentFilesCache; the default is disabled.
	 */
	public void setNonexistentFilesCacheEnabled(boolean enable) throws ECBFSError { DisableNonexistentFilesCache(!enable); mNonexistentFilesCacheEnabled = enable; }

	public void getAccessGrantedProcess(int index, stringRef processName, longRef processId, boolRef includeChildren, CbFsDesiredAccessRef desiredAccess) throws ECBFSError {
		// Seeds a longRef with the caller's current enum value, so desiredAccess and its value
		// must be non-null, or a NullPointerException is thrown.
		longRef dAccess = new longRef(desiredAccess.getValue().getValue());
		GetAccessGrantedProcess(index, processName, processId, includeChildren, dAccess);
		// Converts the returned number back through getDesiredAccess. A result of 2 gives paWrite,
		// while 0 or any value other than 1 or 2 gives paReadWrite.
		desiredAccess.setValue(getDesiredAccess(dAccess.getValue()));
	}

	public void getAccessDeniedProcess(int index, stringRef processName, longRef processId, boolRef includeChildren, CbFsDesiredAccessRef desiredAccess) throws ECBFSError {
		// Same conversion as getAccessGrantedProcess, applied to the denied-process list.
		longRef dAccess = new longRef(desiredAccess.getValue().getValue());
		GetAccessDeniedProcess(index, processName, processId, includeChildren, dAccess);
		desiredAccess.setValue(getDesiredAccess(dAccess.getValue()));
	}

	public int getAccessGrantedProcessCount() throws ECBFSError {
		return GetAccessGrantedProcessCount();
	}

	public int getAccessDeniedProcessCount() throws ECBFSError {
		return GetAccessDeniedProcessCount();
	}



	public void getModuleStatus(String productName, int module, boolRef installed, longRef fileVersionHigh, longRef fileVersionLow, ServiceStatus serviceStatus) throws ECBFSError {
			// The installed flag and the version halves come back through the holders passed in.
			GetModuleStatus(productName, module, installed, fileVersionHigh, fileVersionLow, serviceStatus);
	}
	public boolean getMountingPoint(int index, stringRef mountingPoint, longRef flags, LUID authenticationId) throws ECBFSError {
		// Extended form: the mounting point text and flags come back through holders, and the
		// boolean is returned as the native side gives it.
		return GetMountingPointEx(index, mountingPoint, flags, authenticationId);
	}


	public boolean getOriginatorProcessId(longRef processId) throws ECBFSError {
		// Passes the holder straight through and returns the native boolean.
		return GetOriginatorProcessId(processId);
	}


	public boolean getOriginatorProcessName(stringRef processName) throws ECBFSError {
		return GetOriginatorProcessName(processName);
	}

	public long getOriginatorToken() throws ECBFSError {
		return GetOriginatorToken();
	}

	public void install(String cabFileName, String productName, String pathToInstall, boolean supportPnP, boolean temporaryInstall, int modulesToInstall, boolRef rebootNeeded) throws ECBFSError {
		// Forwards every argument unchanged; rebootNeeded is the holder for the native result.
		Install(cabFileName, productName, pathToInstall,  supportPnP, temporaryInstall, modulesToInstall, rebootNeeded);
	}

	public void installIcon(String iconPath, String iconId, boolRef rebootNeeded) throws ECBFSError{
		InstallIcon(iconPath, iconId, rebootNeeded);
	}

	public void mountMedia(int timeout) throws ECBFSError{
		// The interface check runs first, so a missing required interface stops the mount before
		// MountMedia is reached.
		checkEventsImplementation();
		MountMedia(timeout);
	}
	
	/**
	 * Checks four interfaces in a fixed order and reports only the first one missing. While
	 * mEvents is null, the first check already fails. Security and named-stream events are not
	 * required here.
	 */
	private void checkEventsImplementation () throws ECBFSError {
		if (!(mEvents instanceof ICbFsStorageEvents))
			throw new ECBFSError(String.format(strEventInterfaceImplement, "ICbFsStorageEvents"));
		if (!(mEvents instanceof ICbFsVolumeEvents))
			throw new ECBFSError(String.format(strEventInterfaceImplement, "ICbFsVolumeEvents"));
		if (!(mEvents instanceof ICbFsEnumerateEvents))
			throw new ECBFSError(String.format(strEventInterfaceImplement, "ICbFsEnumerateEvents"));
		if (!(mEvents instanceof ICbFsFileEvents))
			throw new ECBFSError(String.format(strEventInterfaceImplement, "ICbFsFileEvents"));
	}


	public boolean notifyDirectoryChange(String fileName, int action, boolean wait) throws ECBFSError{
		// Only codes 1, 2 and 3 pass. For example, action 4 throws and NotifyDirectoryChange is
		// never called.
		boolean isActionAllowed  = (action == CBFS_FILE_ACTION_ADDED) || (action == CBFS_FILE_ACTION_REMOVED) || (action == CBFS_FILE_ACTION_MODIFIED);
		if (!isActionAllowed)
			throw new ECBFSError("This kind of notification action is not allowed");
		return NotifyDirectoryChange(fileName, action, wait);
	}

	public boolean releaseUnusedFiles() throws ECBFSError{
		return ReleaseUnusedFiles();
	}

	public CbFsOpenedFilesSnapshot createOpenedFilesSnapshot() throws ECBFSError{
		// The handle goes to the snapshot object together with this instance, which owns the
		// protected native accessors for it.
		long handle =  GetOpenedFilesSnapshot();
		return new CbFsOpenedFilesSnapshot( this, handle);
	}

	public void resetIcon() throws ECBFSError{
		ResetIcon();
	}

	public boolean iconInstalled(String iconId) throws ECBFSError{
		return IconInstalled(iconId);
	}

	public boolean isCBFSVolume(String volumePath) throws ECBFSError{
		return IsCBFSVolume(volumePath);
	}

	public boolean resetTimeout(int timeout) throws ECBFSError {
		return ResetTimeout(timeout);
	}

	public void setIcon(String iconId) throws ECBFSError{
		SetIcon(iconId);
	}

	public void setRegistrationKey(String licenseKey){
		// Stores the key in a field only, with no native call and no active check.
		mLicenseKey = licenseKey;
	}

	public void uninstall(String cabFileName, String productName, String installedPath, boolRef rebootNeeded) throws ECBFSError{
		Uninstall(cabFileName, productName, installedPath, rebootNeeded);
	}

	public void uninstallIcon(String iconId, boolRef rebootNeeded) throws ECBFSError {
		UninstallIcon(iconId, rebootNeeded);
	}

	public void unmountMedia(boolean forceUnmount) throws ECBFSError{
		// No change to mStorageID happens here, so unmounting alone does not unlock the guarded
		// setters; deleteStorage does.
		UnmountMedia(forceUnmount);
	}
	


	/**
	 * CallbackFileSystem class constructor
	 *
	 */
	public CallbackFileSystem() {
		// System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found. Repeat
		// calls from later instances are ignored once the same class loader has loaded it.
		System.loadLibrary("jnicbfs");
		// Defaults are applied before mEvents is set, and mStorageID becomes -1, so the guarded
		// setters work straight after construction.
		initProperties();
	}

	public CallbackFileSystem(Object events) {
		System.loadLibrary("jnicbfs");
		initProperties();
		// Only this constructor sets the events receiver that checkEventsImplementation and the
		// on* dispatchers test.
		mEvents = events;
	}

	/**
	 * Inits properties
	 */
	private void initProperties() {
		// Starting from the sentinel is what lets setters run before createStorage.
		mStorageID = CBFS_INVALID_STORAGE_ID;
		mStorageGUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
		mStorageGUIDLo = 0;
		mStorageGUIDHi = 0;
		mLicenseKey = "";

		mSerializeCallbacks = false;

		mVcb = 0;
		// Storage type starts as stDisk, code 0.
		mStorageType = CbFsStorageType.stDisk.getValue();
		// Default characteristics are removable media only (0x0010).
		mStorageCharacteristics = scRemovableMedia;

		mCallAllOpenCloseCallbacks = false;

		mMetaDataCacheEnabled = true;
		mFileCacheEnabled = true;
		mUseFileCreationFlags = false;
		mAllowParallelProcessing = false;
		mCaseSensitiveFileNames = false;
		mNonexistentFilesCacheEnabled = false;
		mMinWorkerThreadCount = 0;
		mMaxWorkerThreadCount = 0;
		
		mProcessRestrictions = false;
		mShortFileNameSupport = false;

		// File name length starts at MAX_PATH, 260, and path length at 32767.
		mMaxFileNameLength = MAX_PATH;
		mMaxFilePathLength = 32767;
		// A cluster size of 0 makes getClusterSize report the sector size, so the effective
		// cluster size starts at 512.
		mSectorSize = 512;
		mClusterSize = 0;
		// -1 is the initial block-size value; the setter stores any value unchecked.
		mMaxReadWriteBlockSize = -1;
		mFileSystemName = "";
		mMaxFileSize = 0;
	}

	/**
	 * Receiver of the file system callbacks
	 */
	private Object mEvents;

	/**
	 * Stores the value with no active check, unlike most other setters.
	 */
	public void setVCB(long value) throws ECBFSError { mVcb = value; }

	public int getStorageCharacteristics() throws ECBFSError { return mStorageCharacteristics; }
	/**
	 * Any int is accepted while inactive; see the sc* bit constants.
	 */
	public void setStorageCharacteristics(int value) throws ECBFSError { checkInactive(); mStorageCharacteristics = value; }

	/**
	 * True from a successful createStorage until a successful deleteStorage.
	 */
	public boolean getStoragePresent() throws ECBFSError{ return mStorageID != CBFS_INVALID_STORAGE_ID; }

	public CbFsStorageType getStorageType() throws ECBFSError { 
		// Maps the stored code back: 2, 0 and 3 match directly, and every other code, including
		// stCDROM's 1, falls to stCDROM.
		if(mStorageType == CbFsStorageType.stVirtualDisk.getValue()){
			return CbFsStorageType.stVirtualDisk;
		}
		else if(mStorageType == CbFsStorageType.stDisk.getValue()){
			return CbFsStorageType.stDisk;
		} else if(mStorageType == CbFsStorageType.stDiskPnP.getValue()){
			return CbFsStorageType.stDiskPnP;
		}
		else{
			return CbFsStorageType.stCDROM;
		}
	}
	/**
	 * A null type throws NullPointerException after the active check has passed.
	 */
	public void setStorageType(CbFsStorageType type) throws ECBFSError { checkInactive(); mStorageType = type.getValue(); }

	public Object getTag() throws ECBFSError {
		return mTag;
	}

	/**
	 * Not guarded, so the tag can change at any time.
	 */
	public void setTag(Object value) throws ECBFSError { mTag = value; }

	public boolean getSerializeCallbacks() throws ECBFSError { return mSerializeCallbacks; }
	public void setSerializeCallbacks(boolean value) throws ECBFSError { checkInactive(); mSerializeCallbacks = value; }

	public boolean getShortFileNameSupport() throws ECBFSError { return mShortFileNameSupport; }
	public void setShortFileNameSupport(boolean value) throws ECBFSError { checkInactive(); mShortFileNameSupport = value; }

	public boolean getUseFileCreationFlags () { return mUseFileCreationFlags; }
	public void setUseFileCreationFlags(boolean value) throws ECBFSError { checkInactive(); mUseFileCreationFlags = value; }


	/**
	 * This pair and getAllowParallelProcessing/setAllowParallelProcessing read and write the same
	 * mAllowParallelProcessing field.
	 */
	public boolean getParalleledProcessingAllowed() { return mAllowParallelProcessing; }
	public void setParalleledProcessingAllowed(boolean value) throws ECBFSError { checkInactive(); mAllowParallelProcessing = value; }

	public void setCaseSensitiveFileNames(boolean value) throws ECBFSError { checkInactive(); mCaseSensitiveFileNames = value; }
	public boolean getCaseSensitiveFileNames() { return mCaseSensitiveFileNames;  }

	/**
	 * The value is stored unchecked; the default is -1.
	 */
	public void setMaxReadWriteBlockSize (long value) throws ECBFSError { checkInactive(); mMaxReadWriteBlockSize = value; }
	public long getMaxReadWriteBlockSize () { return mMaxReadWriteBlockSize; }

	public boolean getAllowParallelProcessing() { return mAllowParallelProcessing;  }
	public void setAllowParallelProcessing (boolean value) throws ECBFSError { checkInactive();	mAllowParallelProcessing = value; }
	
	/**
	 * Private class methods
	 */

	private void checkInactive() throws ECBFSError {
		// The only condition is that mStorageID differs from the sentinel, so mounting state plays
		// no part in it.
		if (CBFS_INVALID_STORAGE_ID != mStorageID)
			throw new ECBFSError(errStorageIsActive);
	}

  /**
   * Treats the double as milliseconds since the epoch and truncates it toward zero, so 1500.9
   * becomes 1500.
   */
  private Date toDate( double value ){
    return new Date((long)value);
  }
  
  private CbFsDesiredAccess getDesiredAccess(long value){
	  // 1 maps to paRead and 2 to paWrite; every other value, including 0, falls through to
	  // paReadWrite.
	  if (value == CbFsDesiredAccess.paRead.getValue()) 
		  return CbFsDesiredAccess.paRead;
	  else if (value == CbFsDesiredAccess.paWrite.getValue()) { return CbFsDesiredAccess.paWrite; }
      return CbFsDesiredAccess.paReadWrite;
  }

	/**
	 * Called when storage in mounted
	 *
	 * @throws Exception
	 */

	private void onMount(CallbackFileSystem sender) throws Exception {
		// Each dispatcher follows this pattern: forward to the handler if mEvents implements the
		// interface, otherwise throw ECBFSError built from strEventImplement.
		if(mEvents instanceof ICbFsStorageEvents)
			((ICbFsStorageEvents) mEvents).onMount(sender);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onMount", "ICbFsStorageEvents"));
		}
	}

	/**
	 * Is called when storage in unmounted
	 *
	 * @throws Exception
	 */
	private void onUnmount(CallbackFileSystem sender) throws Exception {
		// Same storage-interface check as onMount.
		if(mEvents instanceof ICbFsStorageEvents)
			((ICbFsStorageEvents) mEvents).onUnmount(sender);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onUnmount", "ICbFsStorageEvents"));
		}
	}

	/**
	 * Is called when storage is ejected by CD/DVD user
	 *
	 * @throws Exception
	 */
	private void onStorageEjected(CallbackFileSystem sender) throws Exception {
		// Same storage-interface check as onMount.
		if(mEvents instanceof ICbFsStorageEvents)
			((ICbFsStorageEvents) mEvents).onStorageEjected(sender);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onStorageEjected", "ICbFsStorageEvents"));
		}
	}

	/**
	 * Is called when system want to known about volume size (in clusters)
	 *
	 * @param [in,out] totalAllocationUnits Total number of disk allocation units (clusters) for this disk/CD
	 * @param [in,out] availableAllocationUnits Available disk clusters (allocation units)
	 * @throws Exception
	 */
	private void onGetVolumeSize(CallbackFileSystem sender, longRef totalAllocationUnits, longRef availableAllocationUnits) throws Exception {
		// The two holders are passed through unchanged, so the handler writes the cluster counts
		// directly into them.
		if(mEvents instanceof ICbFsVolumeEvents)
			((ICbFsVolumeEvents) mEvents).onGetVolumeSize(sender, totalAllocationUnits, availableAllocationUnits);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onGetVolumeSize", "ICbFsVolumeEvents"));
		}
	}

	/**
	 * Is called when system want to know volume label
	 *
	 * @param [in,out] volumeLabel the label of the volume
	 * @throws Exception
	 */
	private void onGetVolumeLabel(CallbackFileSystem sender, stringRef volumeLabel) throws Exception {
		// The handler sets the label through the stringRef.
		if(mEvents instanceof ICbFsVolumeEvents)
			((ICbFsVolumeEvents) mEvents).onGetVolumeLabel(sender, volumeLabel);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onGetVolumeLabel", "ICbFsVolumeEvents"));
		}
	}

	/**
	 * Is called when volume label is set
	 *
	 * @param volumeLabel the actual volume label
	 * @throws Exception
	 */
	private void onSetVolumeLabel(CallbackFileSystem sender, String volumeLabel) throws Exception {
		// The new label arrives as a plain String, with nothing to return.
		if(mEvents instanceof ICbFsVolumeEvents)
			((ICbFsVolumeEvents) mEvents).onSetVolumeLabel(sender, volumeLabel);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onSetVolumeLabel", "ICbFsVolumeEvents"));
		}
	}

	/**
	 * Is called when system wants to know volume ID
	 *
	 * @throws Exception
	 */
	private void onGetVolumeID(CallbackFileSystem sender, intRef volumeID) throws Exception{
		// The handler writes the ID into the intRef.
		if(mEvents instanceof ICbFsVolumeEvents)
			((ICbFsVolumeEvents) mEvents).onGetVolumeID(sender, volumeID);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onGetVolumeID", "ICbFsVolumeEvents"));
		}
	}

	/**
	 * Is called on attempts to create file
	 *
	 * @param fileName the name of the file being created
	 * @throws Exception
	 */
	private void onCreateFile(CallbackFileSystem sender, String fileName, long desiredAccess, long fileAttributes, long shareMode, CbFsFileInfo fileInfo, CbFsHandleInfo handleInfo) throws Exception {
		// Passes every argument through unchanged; fileInfo and handleInfo go to the handler as
		// they are.
		if(mEvents instanceof ICbFsFileEvents){
			((ICbFsFileEvents) mEvents).onCreateFile(sender, fileName, desiredAccess, fileAttributes, shareMode, fileInfo, handleInfo);
		}
		else{
			throw new ECBFSError(String.format(strEventImplement, "onCreateFile", "ICbFsFileEvents"));
		}
	}

	/**
	 * Called on attemps to flush file
	 *
	 * @throws Exception
	 */
	private void onFlushFile(CallbackFileSystem sender, CbFsFileInfo fileInfo) throws Exception {
		// Forwards to ICbFsFileEvents or throws, like the other file dispatchers.
		if(mEvents instanceof ICbFsFileEvents){
			((ICbFsFileEvents) mEvents).onFlushFile(sender, fileInfo);
		}
		else{
			throw new ECBFSError(String.format(strEventImplement, "onFlushFile", "ICbFsFileEvents"));
		}
	}

	/**
	 * Is called on attemps to open file
	 *
	 * @throws Exception
	 */
	private void onOpenFile(CallbackFileSystem sender, String fileName, long desiredAccess, long shareMode, long flags, CbFsFileInfo fileInfo, CbFsHandleInfo handleInfo) throws Exception {
		// Same check and forwarding as onCreateFile, with open flags in place of attributes.
		if(mEvents instanceof ICbFsFileEvents){
			((ICbFsFileEvents) mEvents).onOpenFile(sender, fileName, desiredAccess, shareMode, flags, fileInfo, handleInfo);
		}
		else{
			throw new ECBFSError(String.format(strEventImplement, "onOpenFile", "ICbFsFileEvents"));
		}
	}

	/**
	 * Called when Windows wants to close file
	 *
	 * @throws Exception
	 */
	private void onCloseFile(CallbackFileSystem sender, CbFsFileInfo fileInfo, CbFsHandleInfo handleInfo) throws Exception {
		// Forwards to ICbFsFileEvents or throws, like the other file dispatchers.
		if(mEvents instanceof ICbFsFileEvents){
			((ICbFsFileEvents) mEvents).onCloseFile(sender, fileInfo, handleInfo);

		}
		else{
			throw new ECBFSError(String.format(strEventImplement, "onCloseFile", "ICbFsFileEvents"));
		}
	}

	/**
	 * Is called when Windows wants to perform file cleanup
	 *
	 * @throws Exception
	 */
	private void onCleanupFile(CallbackFileSystem sender, CbFsFileInfo fileInfo, CbFsHandleInfo handleInfo) throws Exception {
		// Forwards to ICbFsFileEvents or throws, like the other file dispatchers.
		if(mEvents instanceof ICbFsFileEvents){
			((ICbFsFileEvents) mEvents).onCleanupFile(sender, fileInfo, handleInfo);

		}
		else{
			throw new ECBFSError(String.format(strEventImplement, "onCleanupFile", "ICbFsFileEvents"));
		}
	}

	/**
	 * The method is called upon delete file request made by the operating system
	 *
	 * @param fileInfo Provides information about the file that will be deleted
	 * @throws Exception
	 */
	private void onDeleteFile(CallbackFileSystem sender, CbFsFileInfo fileInfo) throws Exception {
		// Forwards to ICbFsFileEvents or throws, like the other file dispatchers.
		if(mEvents instanceof ICbFsFileEvents){
			((ICbFsFileEvents) mEvents).onDeleteFile(sender, fileInfo);
		}
		else{
			throw new ECBFSError(String.format(strEventImplement, "onDeleteFile", "ICbFsFileEvents"));
		}		
	}

	/**
	 * The method is called when file is to be extended/truncated
	 *
	 * @throws Exception
	 */
	private void onSetAllocationSize(CallbackFileSystem sender, CbFsFileInfo fileInfo, long allocationSize) throws Exception {
		// The new size arrives as a long and passes through as is.
		if(mEvents instanceof ICbFsFileEvents)
			((ICbFsFileEvents) mEvents).onSetAllocationSize(sender, fileInfo, allocationSize);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onSetAllocationSize", "ICbFsFileEvents"));
		}
	}

	/**
	 * Is called on attemps to set file's end of file offset
	 *
	 * @throws Exception
	 */
	private void onSetEndOfFile(CallbackFileSystem sender, CbFsFileInfo fileInfo, long endOfFile) throws Exception {
		// The new end-of-file offset passes through as a long.
		if(mEvents instanceof ICbFsFileEvents)
			((ICbFsFileEvents) mEvents).onSetEndOfFile(sender, fileInfo, endOfFile);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onSetEndOfFile", "ICbFsFileEvents"));
		}
	}

	/**
	 * Is called on attempts to set file's valid data length
	 *
	 * @throws Exception
	 */
	private void onSetValidDataLength(CallbackFileSystem sender, CbFsFileInfo fileInfo, long validDataLength) throws Exception {
		// The valid data length passes through as a long.
		if(mEvents instanceof ICbFsFileEvents)
			((ICbFsFileEvents) mEvents).onSetValidDataLength(sender, fileInfo, validDataLength);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onSetValidDataLength", "ICbFsFileEvents"));
		}
	}

	private void onSetFileAttributes(CallbackFileSystem sender, CbFsFileInfo fileInfo, CbFsHandleInfo handleInfo, double creationTime, double lastAccessTime, double lastWriteTime, long attributes) throws Exception {
		// The three timestamps arrive as doubles and each is turned into a Date by toDate, so any
		// fractional milliseconds are dropped.
		if (mEvents instanceof ICbFsFileEvents)
			((ICbFsFileEvents) mEvents).onSetFileAttributes(sender, fileInfo, handleInfo, toDate(creationTime), toDate(lastAccessTime), toDate(lastWriteTime), attributes);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onSetFileAttributes", "ICbFsFileEvents"));
		}
	}

	private void onCanFileBeDeleted(CallbackFileSystem sender, CbFsFileInfo fileInfo, CbFsHandleInfo handleInfo, boolRef canBeDeleted) throws Exception{
		// The handler answers through the canBeDeleted holder.
		if(mEvents instanceof ICbFsFileEvents)
			((ICbFsFileEvents) mEvents).onCanFileBeDeleted(sender, fileInfo, handleInfo, canBeDeleted);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onCanFileBeDeleted", "ICbFsFileEvents"));
		}
	}

	private void onRenameOrMove(CallbackFileSystem sender, CbFsFileInfo fileInfo, String newFileName) throws Exception {
		// The new name is passed through as a String.
		if(mEvents instanceof ICbFsFileEvents)
			((ICbFsFileEvents) mEvents).onRenameOrMove(sender, fileInfo, newFileName);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onRenameOrMove", "ICbFsFileEvents"));
		}
	}

	/**
	 * Is called on attemps to read from file
	 *
	 * @throws Exception
	 */
	private void onReadFile(CallbackFileSystem sender, CbFsFileInfo fileInfo, long position, byteArrayRef buffer, int bytesToRead, intRef bytesRead) throws Exception {
		// The handler fills the byteArrayRef and reports the actual count through bytesRead.
		if(mEvents instanceof ICbFsFileEvents){
			((ICbFsFileEvents) mEvents).onReadFile(sender, fileInfo, position, buffer, bytesToRead, bytesRead);
		}
		else{
			throw new ECBFSError(String.format(strEventImplement, "onReadFile", "ICbFsFileEvents"));
		}

	}

	/**
	 * Is called on attemps to write to file
	 *
	 * @throws Exception
	 */
	private void onWriteFile(CallbackFileSystem sender, CbFsFileInfo fileInfo, long position, byteArrayRef buffer, int bytesToWrite, intRef bytesWritten) throws Exception {
		// The handler reports how much it wrote through bytesWritten.
		if(mEvents instanceof ICbFsFileEvents){
			((ICbFsFileEvents) mEvents).onWriteFile(sender, fileInfo, position, buffer, bytesToWrite, bytesWritten);
		}
		else{
			throw new ECBFSError(String.format(strEventImplement, "onWriteFile", "ICbFsFileEvents"));
		}
	}

	public void onGetFileNameByFileId(CallbackFileSystem sender, long fileId, stringRef fileName) throws Exception {
		// Unlike the other dispatchers this one is public; it forwards the ID and fills fileName
		// through its holder.
		if(mEvents instanceof ICbFsFileEvents){
			((ICbFsFileEvents) mEvents).onGetFileNameByFileId(sender, fileId, fileName);
		}
		else{
			throw new ECBFSError(String.format(strEventImplement, "onGetFileNameByFileId", "ICbFsFileEvents"));
		}
	}

	/**
	 * Is called when explorer tries to learn about file (name, size, etc)
	 *
	 * @throws Exception
	 */
	
	private void onGetFileInfo(CallbackFileSystem sender, String fileName, boolRef fileExists, doubleRef creationTime, doubleRef lastAccessTime, doubleRef lastWriteTime,
			longRef endOfFile, longRef allocationSize, longRef fileId, longRef fileAttributes, stringRef shortFileName, stringRef realFileName) throws Exception {

		if(mEvents instanceof ICbFsFileEvents){

			// Wraps each double timestamp in a dateRef so the handler works with Date values.
			dateRef refCreationTime = new dateRef(creationTime);
			dateRef refLastAccessTime = new dateRef(lastAccessTime);
			dateRef refLastWriteTime = new dateRef(lastWriteTime);

			((ICbFsFileEvents) mEvents).onGetFileInfo(sender, fileName ,fileExists ,refCreationTime ,refLastAccessTime ,refLastWriteTime ,endOfFile, allocationSize, fileId, fileAttributes, shortFileName, realFileName);

			// Writes back getTime() in milliseconds. The handler must leave a non-null Date in
			// each dateRef, or getTime() throws NullPointerException.
			creationTime.setValue(refCreationTime.getValue().getTime());
			lastAccessTime.setValue(refLastAccessTime.getValue().getTime());
			lastWriteTime.setValue(refLastWriteTime.getValue().getTime());

		}
		else{
			throw new ECBFSError(String.format(strEventImplement, "onGetFileInfo", "ICbFsFileEvents"));
		}
	}

	private void onEnumerateDirectory(CallbackFileSystem sender, CbFsFileInfo directoryInfo, CbFsHandleInfo handleInfo, CbFsDirectoryEnumerationInfo directoryEnumerationInfo, 
			String mask, int index, boolean restart, boolRef fileFound, stringRef fileName, stringRef shortFileName, doubleRef creationTime, doubleRef lastAccessTime, doubleRef lastWriteTime, longRef endOfFile, longRef allocationSize, longRef fileId, longRef fileAttributes) throws Exception{
		// Same Date round trip as onGetFileInfo: wrap the three double timestamps, call the
		// handler, then write the milliseconds back.
		if(mEvents instanceof ICbFsEnumerateEvents){

			dateRef refCreationTime = new dateRef(creationTime);
			dateRef refLastAccessTime = new dateRef(lastAccessTime);
			dateRef refLastWriteTime = new dateRef(lastWriteTime);

			((ICbFsEnumerateEvents) mEvents).onEnumerateDirectory(sender, directoryInfo, handleInfo, directoryEnumerationInfo, mask, index, restart, fileFound, fileName, shortFileName, refCreationTime, refLastAccessTime, refLastWriteTime, endOfFile, allocationSize, fileId, fileAttributes);

			// A handler that leaves a dateRef without a Date makes this line throw
			// NullPointerException.
			creationTime.setValue(refCreationTime.getValue().getTime());
			lastAccessTime.setValue(refLastAccessTime.getValue().getTime());
			lastWriteTime.setValue(refLastWriteTime.getValue().getTime());

		}
		else{
			throw new ECBFSError(String.format(strEventImplement, "onEnumerateDirectory", "ICbFsEnumerateEvents"));
		}
	}

	private void onEnumerateNamedStreams(CallbackFileSystem sender, CbFsFileInfo fileInfo, CbFsHandleInfo handleInfo, CbFsNamedStreamsEnumerationInfo nsInfo,
			byteArrayRef namedStreamContext, stringRef streamName, longRef streamSize, longRef streamAllocationSize, boolRef namedStreamFound) throws Exception{
		// Named-stream events are optional at mount time, but the interface is still required
		// here, or the dispatcher throws.
		if(mEvents instanceof ICbFsNamedStreamsEvents)
			((ICbFsNamedStreamsEvents) mEvents).onEnumerateNamedStreams(sender, fileInfo, handleInfo, nsInfo, namedStreamContext, streamName, streamSize, streamAllocationSize, namedStreamFound);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onEnumerateNamedStreams", "ICbFsNamedStreamsEvents"));
		}
	}

	private void onCloseDirectoryEnumeration(CallbackFileSystem sender, CbFsFileInfo directoryInfo, CbFsDirectoryEnumerationInfo directoryContext) throws Exception{
		// Forwards to ICbFsEnumerateEvents or throws, like onEnumerateDirectory.
		if(mEvents instanceof ICbFsEnumerateEvents)
			((ICbFsEnumerateEvents) mEvents).onCloseDirectoryEnumeration(sender, directoryInfo, directoryContext);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onCloseDirectoryEnumeration", "ICbFsEnumerateEvents"));
		}
	}

	private void onCloseNamedStreamsEnumeration(CallbackFileSystem sender, CbFsFileInfo directoryInfo, CbFsNamedStreamsEnumerationInfo namedStreamsContext) throws Exception{
		// Named-stream enumeration close is dispatched to ICbFsEnumerateEvents, not
		// ICbFsNamedStreamsEvents, so that is the interface a handler must implement for it.
		if(mEvents instanceof ICbFsEnumerateEvents)
			((ICbFsEnumerateEvents) mEvents).onCloseNamedStreamsEnumeration(sender, directoryInfo, namedStreamsContext);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onCloseNamedStreamsEnumeration", "ICbFsEnumerateEvents"));
		}
	}

	private void onIsDirectoryEmpty(CallbackFileSystem sender, CbFsFileInfo fileInfo, String fileName, boolRef isEmpty) throws Exception{
		// The handler reports through the isEmpty holder.
		if(mEvents instanceof ICbFsEnumerateEvents)
			((ICbFsEnumerateEvents) mEvents).onIsDirectoryEmpty(sender, fileInfo, fileName, isEmpty);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onIsDirectoryEmpty", "ICbFsEnumerateEvents"));
		}
	}


	private void onSetFileSecurity(CallbackFileSystem sender, CbFsFileInfo fileInfo, CbFsHandleInfo handleInfo, int securityInformation, byte securityDescriptor[]) throws Exception{
		// The descriptor arrives as a plain byte array and is passed to the handler as is.
		if(mEvents instanceof ICbFsFileSecurityEvents)
			((ICbFsFileSecurityEvents) mEvents).onSetFileSecurity(sender, fileInfo, handleInfo, securityInformation, securityDescriptor);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onSetFileSecurity", "ICbFsFileSecurityEvents"));
		}
	}

	private void onGetFileSecurity(CallbackFileSystem sender, CbFsFileInfo fileInfo, CbFsHandleInfo handleInfo, int securityInformation, byteArrayRef securityDescriptor) throws Exception{
		// The handler returns the descriptor through the byteArrayRef.
		if(mEvents instanceof ICbFsFileSecurityEvents)
			((ICbFsFileSecurityEvents) mEvents).onGetFileSecurity(sender, fileInfo, handleInfo, securityInformation, securityDescriptor);
		else{
			throw new ECBFSError(String.format(strEventImplement, "onGetFileSecurity", "ICbFsFileSecurityEvents"));
		}
	}


	private boolean isEventsSupported(int eventKind){
		// With no events object, every kind reports unsupported.
		if (mEvents == null)
			return false;
		// Kind codes: 0 file security, 1 storage, 2 enumerate, 3 file, 4 volume, 5 named streams.
		// Any other code, such as 6, returns false.
		switch (eventKind) {
			case 0: {return (mEvents instanceof ICbFsFileSecurityEvents); }
			case 1: {return (mEvents instanceof ICbFsStorageEvents); }
			case 2: {return (mEvents instanceof ICbFsEnumerateEvents); }
			case 3: {return (mEvents instanceof ICbFsFileEvents); }
			case 4: {return (mEvents instanceof ICbFsVolumeEvents); }
			case 5: {return (mEvents instanceof ICbFsNamedStreamsEvents); }
		}
		return false;
	}
}
