/*
 * Stand-in for the Windows kernel-mode driver of this library and its native library jnicbfs,
 * which exist for Windows only; it is not the real driver. stubs/jnicbfs.c hands each native
 * method of CallbackFileSystem to the static method of the same name here, with the
 * CallbackFileSystem object first. Everything is kept in memory. Handlers are called through
 * CallbackFileSystem's private dispatchers, as the native layer does. Its public request
 * methods (getFileInfo, createFile, ...) play the operating system's part: a process that opens,
 * reads and lists files on a mounted drive, with paths such as Z:\docs\a.txt.
 */
package quarolio.cbfs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CbFsDriver {
	private static final class MountingPoint {
		String name;
		long flags;
		long lowPart;
		long highPart;
	}

	/** What the driver keeps for one CallbackFileSystem object. */
	private static final class State {
		boolean initialized;
		long storageId;
		boolean mounted;
		String icon;
		final List<MountingPoint> points = new ArrayList<MountingPoint>();
		final Map<String, OpenFile> files = new LinkedHashMap<String, OpenFile>();
		final List<ProcessEntry> granted = new ArrayList<ProcessEntry>();
		final List<ProcessEntry> denied = new ArrayList<ProcessEntry>();
		boolean restrictions;
		boolean metaDataCacheDisabled;
		boolean fileCacheDisabled;
		boolean iCacheDisabled;
		boolean nonexistentFilesCacheDisabled;
		long cacheSize;
		boolean purgeOnClose = true;
		boolean writeThrough;
		long maxFileSize;
	}

	/** An entry of the granted or denied process list. */
	private static final class ProcessEntry {
		String name;
		long id;
		boolean children;
		long access;

		boolean isThisProcess() {
			String path = processName();
			// Every request counts as coming from this JVM's own process, and the children flag is
			// never read. The real driver checks the process that made the request, and also its
			// child processes when asked.
			return id == ProcessHandle.current().pid()
					|| id == 0 && (name.equalsIgnoreCase(path) || name.equalsIgnoreCase(new File(path).getName()));
		}
	}

	/** An entry of an opened files snapshot. */
	private static final class Opened {
		String name;
		boolean handleClosed;

		Opened(String name, boolean handleClosed) {
			this.name = name;
			this.handleClosed = handleClosed;
		}
	}

	private static final class Snapshot {
		final List<Opened> entries = new ArrayList<Opened>();
		int next;
	}

	/** A file with open handles; its CbFsFileInfo is shared by them. */
	private static final class OpenFile {
		String name;
		CbFsFileInfo info;
		int handles;
		/** The last handle is closed, but onCloseFile waits (purge on close off, file cache on). */
		boolean deferred;
		CbFsHandleInfo lastHandle;
	}

	private static final class Handle {
		CallbackFileSystem fs;
		State st;
		OpenFile file;
		CbFsHandleInfo info;
	}

	/** A path resolved to the storage that holds it and its in-volume name. */
	private static final class Target {
		CallbackFileSystem fs;
		State st;
		String name;
	}

	/** A file or folder as a process sees it. */
	public static final class FileEntry {
		public String name;
		public String shortName;
		public long size;
		public long allocationSize;
		public long fileId;
		public long attributes;
		public Date creationTime;
		public Date lastAccessTime;
		public Date lastWriteTime;
	}

	/** The holders that onGetFileInfo and onEnumerateDirectory fill. */
	private static final class Info {
		final boolRef found = new boolRef();
		final stringRef name = new stringRef();
		final stringRef shortName = new stringRef();
		final doubleRef creationTime = new doubleRef();
		final doubleRef lastAccessTime = new doubleRef();
		final doubleRef lastWriteTime = new doubleRef();
		final longRef size = new longRef();
		final longRef allocationSize = new longRef();
		final longRef fileId = new longRef();
		final longRef attributes = new longRef();

		FileEntry entry(String name) {
			FileEntry e = new FileEntry();
			e.name = name;
			e.shortName = shortName.getValue();
			e.size = size.getValue();
			e.allocationSize = allocationSize.getValue();
			e.fileId = fileId.getValue();
			e.attributes = attributes.getValue();
			e.creationTime = new Date((long) creationTime.getValue());
			e.lastAccessTime = new Date((long) lastAccessTime.getValue());
			e.lastWriteTime = new Date((long) lastWriteTime.getValue());
			return e;
		}
	}

	/** What a process learns of a volume. */
	public static final class VolumeEntry {
		public String label;
		public int id;
		public long totalBytes;
		public long freeBytes;
		public String fileSystemName;
		public String iconId;
	}

	private interface Request<T> {
		T run() throws Exception;
	}

	private interface WithHandle {
		void run(Handle h) throws Exception;
	}

	private static final Map<CallbackFileSystem, State> states = new IdentityHashMap<CallbackFileSystem, State>();
	private static final Map<String, Integer> modules = new HashMap<String, Integer>();
	private static final Map<String, String> icons = new HashMap<String, String>();
	private static final Map<String, Method> dispatchers = new HashMap<String, Method>();
	private static final Map<Long, Handle> handles = new LinkedHashMap<Long, Handle>();
	private static final Map<Long, Snapshot> snapshots = new HashMap<Long, Snapshot>();
	private static final List<String> changes = new ArrayList<String>();
	private static long lastId;
	/** The number of the request that runs now, 0 outside a request. */
	private static long current;

	private static final long FILE_ATTRIBUTE_DIRECTORY = 0x10;
	private static final long SHARE_READ_WRITE = 3;
	private static final long READ = CallbackFileSystem.CbFsDesiredAccess.paRead.getValue();
	private static final long READ_WRITE = CallbackFileSystem.CbFsDesiredAccess.paReadWrite.getValue();

	static {
		for (Method m : CallbackFileSystem.class.getDeclaredMethods()) {
			if (m.getName().startsWith("on") || m.getName().equals("isEventsSupported")) {
				m.setAccessible(true);
				dispatchers.put(m.getName(), m);
			}
		}
	}

	private CbFsDriver() {
	}

	private static State of(CallbackFileSystem fs) {
		State st = states.get(fs);
		if (st == null) {
			st = new State();
			states.put(fs, st);
		}
		return st;
	}

	/** Calls a private dispatcher of fs with fs as the sender; a handler's exception comes out as it was thrown. */
	private static Object dispatch(CallbackFileSystem fs, String name, Object... args) throws Exception {
		Object[] all = new Object[args.length + 1];
		all[0] = fs;
		System.arraycopy(args, 0, all, 1, args.length);
		return invoke(fs, name, all);
	}

	private static Object invoke(CallbackFileSystem fs, String name, Object... args) throws Exception {
		try {
			return dispatchers.get(name).invoke(fs, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw (Exception) e.getCause();
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static String processName() {
		return ProcessHandle.current().info().command().orElse("");
	}

	// Driver modules and icons

	public static void Install(CallbackFileSystem fs, String cabFileName, String productName, String pathToInstall, boolean supportPnP, boolean temporaryInstall, int modulesToInstall, boolRef rebootNeeded) {
		// The cab file, install path, PnP flag and temporary flag are ignored, and a reboot is
		// never asked for. The real installer copies the driver from the cab and may report that a
		// reboot is needed.
		modules.put(productName, installed(productName) | modulesToInstall);
		rebootNeeded.setValue(false);
	}

	public static void Uninstall(CallbackFileSystem fs, String cabFileName, String productName, String installedPath, boolRef rebootNeeded) {
		modules.remove(productName);
		rebootNeeded.setValue(false);
	}

	private static int installed(String productName) {
		Integer bits = modules.get(productName);
		return bits == null ? 0 : bits;
	}

	public static void GetModuleStatus(CallbackFileSystem fs, String productName, int module, boolRef installed, longRef fileVersionHigh, longRef fileVersionLow, ServiceStatus serviceStatus) {
		boolean present = (installed(productName) & module) != 0;
		installed.setValue(present);
		// The version is fixed at 1.0 instead of the installed file's version. The state uses the
		// Windows service values 4 (running) and 1 (stopped).
		fileVersionHigh.setValue(present ? 1L << 16 : 0);
		fileVersionLow.setValue(0);
		serviceStatus.CurrentState = present ? 4 : 1;
	}

	public static void InstallIcon(CallbackFileSystem fs, String iconPath, String iconId, boolRef rebootNeeded) {
		icons.put(iconId, iconPath);
		rebootNeeded.setValue(false);
	}

	public static void UninstallIcon(CallbackFileSystem fs, String iconId, boolRef rebootNeeded) {
		icons.remove(iconId);
		rebootNeeded.setValue(false);
	}

	public static boolean IconInstalled(CallbackFileSystem fs, String iconId) {
		return icons.containsKey(iconId);
	}

	public static void SetIcon(CallbackFileSystem fs, String iconId) throws ECBFSError {
		if (!icons.containsKey(iconId))
			throw new ECBFSError("Icon " + iconId + " is not installed");
		of(fs).icon = iconId;
	}

	public static void ResetIcon(CallbackFileSystem fs) {
		of(fs).icon = null;
	}

	// Storage and media

	public static boolean Initialize(CallbackFileSystem fs, String productName) {
		State st = of(fs);
		st.initialized = (installed(productName) & CallbackFileSystem.CBFS_MODULE_DRIVER) != 0;
		return st.initialized;
	}

	public static long CreateStorage(CallbackFileSystem fs) throws Exception {
		State st = of(fs);
		if (!st.initialized)
			throw new ECBFSError("The driver is not initialized");
		String licenseKey = (String) field(CallbackFileSystem.class, "mLicenseKey").get(fs);
		// The stand-in accepts no registration key; an empty key runs as an unregistered copy.
		if (licenseKey != null && !licenseKey.isEmpty())
			throw new ECBFSError("The registration key is not valid");
		st.storageId = ++lastId;
		return st.storageId;
	}

	public static void DeleteStorage(CallbackFileSystem fs, boolean forceUnmount) throws Exception {
		State st = storage(fs);
		if (st.mounted) {
			if (!forceUnmount)
				throw new ECBFSError("The media is mounted");
			UnmountMedia(fs, true);
		}
		st.points.clear();
		st.storageId = 0;
	}

	private static State storage(CallbackFileSystem fs) throws ECBFSError {
		State st = of(fs);
		if (st.storageId == 0)
			throw new ECBFSError("No storage");
		return st;
	}

	public static void MountMedia(CallbackFileSystem fs, int timeout) throws Exception {
		State st = storage(fs);
		if (st.mounted)
			throw new ECBFSError("The media is mounted already");
		// The timeout argument is ignored here, so handlers never time out, unlike the real
		// driver, which uses it to bound callbacks.
		dispatch(fs, "onMount");
		st.mounted = true;
	}

	public static void UnmountMedia(CallbackFileSystem fs, boolean forceUnmount) throws Exception {
		State st = of(fs);
		if (!st.mounted)
			throw new ECBFSError("The media is not mounted");
		List<Long> open = new ArrayList<Long>();
		for (Map.Entry<Long, Handle> h : handles.entrySet())
			if (h.getValue().st == st)
				open.add(h.getKey());
		if (!open.isEmpty() && !forceUnmount)
			throw new ECBFSError("Files are open");
		for (long number : open)
			close(number);
		releaseDeferred(fs, st);
		st.mounted = false;
		dispatch(fs, "onUnmount");
	}

	public static boolean GetActive(CallbackFileSystem fs) {
		return of(fs).mounted;
	}

	// Mounting points

	public static void AddMountingPoint(CallbackFileSystem fs, String mountingPoint) throws ECBFSError {
		AddMountingPoint(fs, mountingPoint, 0, null);
	}

	public static void AddMountingPoint(CallbackFileSystem fs, String mountingPoint, int flags, LUID authenticationID) throws ECBFSError {
		State st = storage(fs);
		for (State other : states.values())
			if (find(other, mountingPoint) != null)
				throw new ECBFSError("Mounting point " + mountingPoint + " is in use");
		MountingPoint mp = new MountingPoint();
		mp.name = mountingPoint;
		mp.flags = flags;
		if (authenticationID != null) {
			mp.lowPart = authenticationID.mLowPart;
			mp.highPart = authenticationID.mHighPart;
		}
		st.points.add(mp);
	}

	private static MountingPoint find(State st, String name) {
		for (MountingPoint mp : st.points)
			if (mp.name.equals(name))
				return mp;
		return null;
	}

	private static MountingPoint point(CallbackFileSystem fs, long index) throws ECBFSError {
		State st = of(fs);
		if (index < 0 || index >= st.points.size())
			throw new ECBFSError("Mounting point index out of range");
		return st.points.get((int) index);
	}

	public static void DeleteMountingPoint(CallbackFileSystem fs, int index) throws ECBFSError {
		of(fs).points.remove(point(fs, index));
	}

	public static void DeleteMountingPointEx(CallbackFileSystem fs, String mountingPoint, int flags, LUID authenticationID) throws ECBFSError {
		State st = of(fs);
		if (!st.points.remove(find(st, mountingPoint)))
			throw new ECBFSError("No mounting point " + mountingPoint);
	}

	public static long GetMountingPointCount(CallbackFileSystem fs) {
		return of(fs).points.size();
	}

	public static String GetMountingPoint(CallbackFileSystem fs, long index) throws ECBFSError {
		return point(fs, index).name;
	}

	public static boolean GetMountingPointEx(CallbackFileSystem fs, int index, stringRef mountingPoint, longRef flags, LUID authenticationId) {
		List<MountingPoint> points = of(fs).points;
		if (index < 0 || index >= points.size())
			return false;
		MountingPoint mp = points.get(index);
		mountingPoint.setValue(mp.name);
		flags.setValue(mp.flags);
		authenticationId.mLowPart = mp.lowPart;
		authenticationId.mHighPart = mp.highPart;
		return true;
	}

	/**
	 * A case-sensitive prefix test, unlike Windows paths, which ignore case.
	 */
	public static boolean IsCBFSVolume(CallbackFileSystem fs, String volumePath) {
		for (State st : states.values())
			if (st.mounted)
				for (MountingPoint mp : st.points)
					if (volumePath.startsWith(mp.name))
						return true;
		return false;
	}

	// Requests: the operating system's part

	private static <T> T request(Request<T> r) throws Exception {
		long outer = current;
		current = ++lastId;
		try {
			return r.run();
		} finally {
			current = outer;
		}
	}

	private static Target resolve(String path) throws ECBFSError {
		for (Map.Entry<CallbackFileSystem, State> e : states.entrySet())
			for (MountingPoint mp : e.getValue().points)
				if (e.getValue().mounted && path.startsWith(mp.name)) {
					Target t = new Target();
					t.fs = e.getKey();
					t.st = e.getValue();
					t.name = path.length() == mp.name.length() ? "\\" : path.substring(mp.name.length());
					if (!t.name.startsWith("\\"))
						continue;
					if (t.name.length() > t.fs.getMaxFilePathLength())
						throw new ECBFSError("The path is too long: " + path);
					for (String part : t.name.split("\\\\"))
						if (part.length() > t.fs.getMaxFileNameLength())
							throw new ECBFSError("The name is too long: " + part);
					return t;
				}
		throw new ECBFSError("No mounted storage holds " + path);
	}

	private static Handle handle(long number) throws ECBFSError {
		Handle h = handles.get(number);
		if (h == null)
			throw new ECBFSError("Unknown handle " + number);
		return h;
	}

	private static FileEntry fileInfo(Target t) throws Exception {
		Info info = new Info();
		if (t.name.equals("\\")) {
			info.attributes.setValue(FILE_ATTRIBUTE_DIRECTORY);
			return info.entry(t.name);
		}
		dispatch(t.fs, "onGetFileInfo", t.name, info.found, info.creationTime, info.lastAccessTime, info.lastWriteTime,
				info.size, info.allocationSize, info.fileId, info.attributes, info.shortName, info.name);
		if (!info.found.getValue())
			return null;
		return info.entry(info.name.getValue().isEmpty() ? t.name.substring(t.name.lastIndexOf('\\') + 1) : info.name.getValue());
	}

	private static long addHandle(Target t, OpenFile f, CbFsHandleInfo info) {
		Handle h = new Handle();
		h.fs = t.fs;
		h.st = t.st;
		h.file = f;
		h.info = info;
		f.handles++;
		t.st.files.put(f.name, f);
		handles.put(++lastId, h);
		return lastId;
	}

	private static OpenFile openFile(Target t, long attributes) {
		OpenFile f = new OpenFile();
		f.name = t.name;
		f.info = new CbFsFileInfo(t.fs, t.name, attributes);
		return f;
	}

	private static long open(Target t, long desiredAccess) throws Exception {
		OpenFile f = t.st.files.get(t.name);
		CbFsHandleInfo info = new CbFsHandleInfo(t.fs.getMaxFileNameLength(), 0, null);
		boolean first = f == null;
		if (first) {
			FileEntry e = fileInfo(t);
			if (e == null)
				throw new ECBFSError("Not found: " + t.name);
			f = openFile(t, e.attributes);
		}
		if (f.deferred)
			f.deferred = false;
		else if (first || t.fs.getCallAllOpenCloseCallbacks())
			dispatch(t.fs, "onOpenFile", t.name, desiredAccess, SHARE_READ_WRITE, 0L, f.info, info);
		return addHandle(t, f, info);
	}

	private static void close(long number) throws Exception {
		Handle h = handles.remove(number);
		OpenFile f = h.file;
		f.handles--;
		dispatch(h.fs, "onCleanupFile", f.info, h.info);
		if (f.handles > 0) {
			if (h.fs.getCallAllOpenCloseCallbacks())
				dispatch(h.fs, "onCloseFile", f.info, h.info);
		} else if (!h.st.purgeOnClose && !h.st.iCacheDisabled) {
			f.deferred = true;
			f.lastHandle = h.info;
		} else {
			h.st.files.remove(f.name);
			dispatch(h.fs, "onCloseFile", f.info, h.info);
		}
	}

	private static boolean releaseDeferred(CallbackFileSystem fs, State st) throws Exception {
		boolean any = false;
		for (OpenFile f : new ArrayList<OpenFile>(st.files.values()))
			if (f.deferred) {
				st.files.remove(f.name);
				dispatch(fs, "onCloseFile", f.info, f.lastHandle);
				any = true;
			}
		return any;
	}

	/** With process restrictions on, this process needs every requested bit granted and none denied. */
	private static void checkAccess(State st, long desiredAccess) throws ECBFSError {
		if (!st.restrictions)
			return;
		boolean allowed = false;
		for (ProcessEntry p : st.granted)
			allowed |= p.isThisProcess() && (desiredAccess & ~p.access) == 0;
		for (ProcessEntry p : st.denied)
			allowed &= !(p.isThisProcess() && (desiredAccess & p.access) != 0);
		if (!allowed)
			throw new ECBFSError("Access denied to this process");
	}

	private static void checkSize(Handle h, long size) throws ECBFSError {
		if (h.st.maxFileSize > 0 && size > h.st.maxFileSize)
			throw new ECBFSError("Past the maximum file size: " + size);
	}

	/** Opens the file, runs the action on its handle and closes it. */
	private static void withHandle(Target t, long desiredAccess, WithHandle action) throws Exception {
		long number = open(t, desiredAccess);
		try {
			action.run(handles.get(number));
		} finally {
			close(number);
		}
	}

	public static FileEntry getFileInfo(String path) throws Exception {
		Target t = resolve(path);
		return request(() -> fileInfo(t));
	}

	public static long createFile(String path, long attributes) throws Exception {
		Target t = resolve(path);
		checkAccess(t.st, READ_WRITE);
		return request(() -> {
			if (fileInfo(t) != null)
				throw new ECBFSError("Already there: " + path);
			OpenFile f = openFile(t, attributes);
			CbFsHandleInfo info = new CbFsHandleInfo(t.fs.getMaxFileNameLength(), 0, null);
			dispatch(t.fs, "onCreateFile", t.name, READ_WRITE, attributes, SHARE_READ_WRITE, f.info, info);
			return addHandle(t, f, info);
		});
	}

	public static long openFile(String path, long desiredAccess) throws Exception {
		Target t = resolve(path);
		checkAccess(t.st, desiredAccess);
		return request(() -> open(t, desiredAccess));
	}

	public static void closeFile(long handle) throws Exception {
		handle(handle);
		request(() -> {
			close(handle);
			return null;
		});
	}

	/** Moves the bytes in blocks of at most getMaxReadWriteBlockSize(); a short block ends it. */
	private static int transfer(long handle, long position, byte[] bytes, boolean write) throws Exception {
		Handle h = handle(handle);
		if (write)
			checkSize(h, position + bytes.length);
		return request(() -> {
			long block = h.fs.getMaxReadWriteBlockSize();
			int done = 0;
			while (done < bytes.length) {
				int count = block > 0 ? (int) Math.min(block, bytes.length - done) : bytes.length - done;
				byteArrayRef buffer = new byteArrayRef(write ? Arrays.copyOfRange(bytes, done, done + count) : new byte[count]);
				intRef moved = new intRef();
				dispatch(h.fs, write ? "onWriteFile" : "onReadFile", h.file.info, position + done, buffer, count, moved);
				int n = Math.min(moved.getValue(), count);
				if (!write)
					System.arraycopy(buffer.getValue(), 0, bytes, done, n);
				done += n;
				if (n < count)
					break;
			}
			if (write && h.st.writeThrough)
				dispatch(h.fs, "onFlushFile", h.file.info);
			return done;
		});
	}

	public static int readFile(long handle, long position, byte[] buffer) throws Exception {
		return transfer(handle, position, buffer, false);
	}

	public static int writeFile(long handle, long position, byte[] data) throws Exception {
		return transfer(handle, position, data, true);
	}

	private static void onHandle(long handle, String event, Object... args) throws Exception {
		Handle h = handle(handle);
		Object[] all = new Object[args.length + 1];
		all[0] = h.file.info;
		System.arraycopy(args, 0, all, 1, args.length);
		request(() -> dispatch(h.fs, event, all));
	}

	public static void flushFile(long handle) throws Exception {
		onHandle(handle, "onFlushFile");
	}

	public static void setEndOfFile(long handle, long endOfFile) throws Exception {
		checkSize(handle(handle), endOfFile);
		onHandle(handle, "onSetEndOfFile", endOfFile);
	}

	public static void setAllocationSize(long handle, long allocationSize) throws Exception {
		checkSize(handle(handle), allocationSize);
		onHandle(handle, "onSetAllocationSize", allocationSize);
	}

	public static void setValidDataLength(long handle, long validDataLength) throws Exception {
		onHandle(handle, "onSetValidDataLength", validDataLength);
	}

	public static void setFileAttributes(long handle, Date creationTime, Date lastAccessTime, Date lastWriteTime, long attributes) throws Exception {
		onHandle(handle, "onSetFileAttributes", handle(handle).info, (double) creationTime.getTime(),
				(double) lastAccessTime.getTime(), (double) lastWriteTime.getTime(), attributes);
	}

	public static void deleteFile(String path) throws Exception {
		Target t = resolve(path);
		request(() -> {
			long number = open(t, READ_WRITE);
			Handle h = handles.get(number);
			boolRef allowed = new boolRef();
			dispatch(t.fs, "onCanFileBeDeleted", h.file.info, h.info, allowed);
			if (allowed.getValue() && (h.file.info.getAttributes() & FILE_ATTRIBUTE_DIRECTORY) != 0) {
				dispatch(t.fs, "onIsDirectoryEmpty", h.file.info, t.name, allowed);
			}
			if (!allowed.getValue()) {
				close(number);
				throw new ECBFSError("Cannot be deleted: " + path);
			}
			handles.remove(number);
			if (--h.file.handles == 0)
				t.st.files.remove(t.name);
			dispatch(t.fs, "onCleanupFile", h.file.info, h.info);
			dispatch(t.fs, "onDeleteFile", h.file.info);
			dispatch(t.fs, "onCloseFile", h.file.info, h.info);
			return null;
		});
	}

	public static void moveFile(String path, String newPath) throws Exception {
		Target from = resolve(path);
		Target to = resolve(newPath);
		if (from.st != to.st)
			throw new ECBFSError("Not on one storage: " + path + ", " + newPath);
		request(() -> {
			if (fileInfo(to) != null)
				throw new ECBFSError("Already there: " + newPath);
			withHandle(from, READ_WRITE, h -> dispatch(from.fs, "onRenameOrMove", h.file.info, to.name));
			return null;
		});
	}

	public static List<FileEntry> listDirectory(String path, String mask) throws Exception {
		Target t = resolve(path);
		return request(() -> {
			List<FileEntry> entries = new ArrayList<FileEntry>();
			withHandle(t, READ, h -> {
				CbFsDirectoryEnumerationInfo context = h.info.getEnumInfo().getDirectoryEnumerationContext();
				for (int index = 0;; index++) {
					Info info = new Info();
					dispatch(t.fs, "onEnumerateDirectory", h.file.info, h.info, context, mask, index, index == 0, info.found, info.name, info.shortName,
							info.creationTime, info.lastAccessTime, info.lastWriteTime, info.size, info.allocationSize, info.fileId, info.attributes);
					if (!info.found.getValue())
						break;
					entries.add(info.entry(info.name.getValue()));
				}
				dispatch(t.fs, "onCloseDirectoryEnumeration", h.file.info, context);
			});
			return entries;
		});
	}

	public static String getFileNameById(String mountingPoint, long fileId) throws Exception {
		Target t = resolve(mountingPoint);
		return request(() -> {
			stringRef name = new stringRef();
			dispatch(t.fs, "onGetFileNameByFileId", fileId, name);
			return name.getValue();
		});
	}

	public static List<FileEntry> listStreams(String path) throws Exception {
		Target t = resolve(path);
		return request(() -> {
			List<FileEntry> streams = new ArrayList<FileEntry>();
			if (!(Boolean) invoke(t.fs, "isEventsSupported", 5))
				return streams;
			withHandle(t, READ, h -> {
				CbFsEnumerationInfo enumInfo = h.info.getEnumInfo();
				if (enumInfo.getStreamEnumerationContext() == null)
					enumInfo.setStreamEnumerationContext(new CbFsNamedStreamsEnumerationInfo());
				CbFsNamedStreamsEnumerationInfo context = enumInfo.getStreamEnumerationContext();
				for (;;) {
					Info info = new Info();
					dispatch(t.fs, "onEnumerateNamedStreams", h.file.info, h.info, context, new byteArrayRef(), info.name, info.size, info.allocationSize, info.found);
					if (!info.found.getValue())
						break;
					streams.add(info.entry(info.name.getValue()));
				}
				dispatch(t.fs, "onCloseNamedStreamsEnumeration", h.file.info, context);
			});
			return streams;
		});
	}

	public static byte[] getFileSecurity(String path, int securityInformation) throws Exception {
		Target t = resolve(path);
		byteArrayRef descriptor = new byteArrayRef();
		request(() -> {
			withHandle(t, READ, h -> dispatch(t.fs, "onGetFileSecurity", h.file.info, h.info, securityInformation, descriptor));
			return null;
		});
		return descriptor.getValue();
	}

	public static void setFileSecurity(String path, int securityInformation, byte[] securityDescriptor) throws Exception {
		Target t = resolve(path);
		request(() -> {
			withHandle(t, READ_WRITE, h -> dispatch(t.fs, "onSetFileSecurity", h.file.info, h.info, securityInformation, securityDescriptor));
			return null;
		});
	}

	// Volume

	public static VolumeEntry getVolumeInformation(String mountingPoint) throws Exception {
		Target t = resolve(mountingPoint);
		return request(() -> {
			stringRef label = new stringRef();
			intRef id = new intRef();
			longRef total = new longRef();
			longRef free = new longRef();
			dispatch(t.fs, "onGetVolumeLabel", label);
			dispatch(t.fs, "onGetVolumeID", id);
			dispatch(t.fs, "onGetVolumeSize", total, free);
			VolumeEntry v = new VolumeEntry();
			v.label = label.getValue();
			v.id = id.getValue();
			v.totalBytes = total.getValue() * t.fs.getClusterSize();
			v.freeBytes = free.getValue() * t.fs.getClusterSize();
			v.fileSystemName = t.fs.getFileSystemName();
			v.iconId = t.st.icon;
			return v;
		});
	}

	public static void setVolumeLabel(String mountingPoint, String label) throws Exception {
		Target t = resolve(mountingPoint);
		request(() -> dispatch(t.fs, "onSetVolumeLabel", label));
	}

	public static void ejectStorage(String mountingPoint) throws Exception {
		Target t = resolve(mountingPoint);
		if ((t.fs.getStorageCharacteristics() & CallbackFileSystem.scRemovableMedia) == 0)
			throw new ECBFSError("The media is not removable");
		request(() -> {
			dispatch(t.fs, "onStorageEjected");
			UnmountMedia(t.fs, true);
			return null;
		});
	}

	public static List<String> directoryChanges() {
		return new ArrayList<String>(changes);
	}

	// Process access

	private static void addProcess(List<ProcessEntry> list, String name, long id, boolean children, long access) {
		ProcessEntry p = new ProcessEntry();
		p.name = name;
		p.id = id;
		p.children = children;
		p.access = access;
		list.add(p);
	}

	private static void deleteProcess(List<ProcessEntry> list, String name, long id) throws ECBFSError {
		for (ProcessEntry p : list)
			if (p.name.equalsIgnoreCase(name) && p.id == id) {
				list.remove(p);
				return;
			}
		throw new ECBFSError("No such process entry: " + name + " " + id);
	}

	private static void getProcess(List<ProcessEntry> list, int index, stringRef name, longRef id, boolRef children, longRef access) throws ECBFSError {
		if (index < 0 || index >= list.size())
			throw new ECBFSError("Process index out of range");
		ProcessEntry p = list.get(index);
		name.setValue(p.name);
		id.setValue(p.id);
		children.setValue(p.children);
		access.setValue(p.access);
	}

	public static void AddGrantedProcess(CallbackFileSystem fs, String processFileName, long processId, boolean childProcesses, long desiredAccess) {
		addProcess(of(fs).granted, processFileName, processId, childProcesses, desiredAccess);
	}

	public static void AddDeniedProcess(CallbackFileSystem fs, String processName, long processId, boolean includeChildren, long desiredAccess) {
		addProcess(of(fs).denied, processName, processId, includeChildren, desiredAccess);
	}

	public static void DeleteGrantedProcess(CallbackFileSystem fs, String processFileName, int processID) throws ECBFSError {
		deleteProcess(of(fs).granted, processFileName, processID);
	}

	public static void DeleteDeniedProcess(CallbackFileSystem fs, String processFileName, int processID) throws ECBFSError {
		deleteProcess(of(fs).denied, processFileName, processID);
	}

	public static int GetAccessGrantedProcessCount(CallbackFileSystem fs) {
		return of(fs).granted.size();
	}

	public static int GetAccessDeniedProcessCount(CallbackFileSystem fs) {
		return of(fs).denied.size();
	}

	public static void GetAccessGrantedProcess(CallbackFileSystem fs, int index, stringRef processName, longRef processId, boolRef includeChildren, longRef desiredAccess) throws ECBFSError {
		getProcess(of(fs).granted, index, processName, processId, includeChildren, desiredAccess);
	}

	public static void GetAccessDeniedProcess(CallbackFileSystem fs, int index, stringRef processName, longRef processId, boolRef includeChildren, longRef desiredAccess) throws ECBFSError {
		getProcess(of(fs).denied, index, processName, processId, includeChildren, desiredAccess);
	}

	public static boolean GetProcessRestrictionsEnabled(CallbackFileSystem fs) {
		return of(fs).restrictions;
	}

	public static void SetProcessRestrictionsEnabled(CallbackFileSystem fs, boolean value) {
		of(fs).restrictions = value;
	}

	// The originator of the current request

	public static boolean GetOriginatorProcessId(CallbackFileSystem fs, longRef processId) {
		// The pid reported is always this JVM's, not that of the process that made the request as
		// with the real driver.
		if (current != 0)
			processId.setValue(ProcessHandle.current().pid());
		return current != 0;
	}

	public static boolean GetOriginatorProcessName(CallbackFileSystem fs, stringRef processName) {
		if (current != 0)
			processName.setValue(processName());
		return current != 0;
	}

	public static long GetOriginatorToken(CallbackFileSystem fs) throws ECBFSError {
		if (current == 0)
			throw new ECBFSError("No request is running");
		return current;
	}

	/**
	 * Only reports whether a request is running; no timer is extended, unlike the real driver.
	 */
	public static boolean ResetTimeout(CallbackFileSystem fs, int timeout) {
		return current != 0;
	}

	// Caches, sizes and notifications

	public static void DisableMetaDataCache(CallbackFileSystem fs, boolean disable) {
		// The metadata, file and nonexistent-files cache switches and the cache size are only
		// stored here and change nothing. In the real driver they control caching.
		of(fs).metaDataCacheDisabled = disable;
	}

	public static void DisableFileCache(CallbackFileSystem fs, boolean disable) {
		of(fs).fileCacheDisabled = disable;
	}

	public static void DisableICache(CallbackFileSystem fs, boolean disable) {
		of(fs).iCacheDisabled = disable;
	}

	public static void DisableNonexistentFilesCache(CallbackFileSystem fs, boolean disable) {
		of(fs).nonexistentFilesCacheDisabled = disable;
	}

	public static void setCacheSize(CallbackFileSystem fs, long value) {
		of(fs).cacheSize = value;
	}

	public static boolean getCachePolicyPurgeOnClose(CallbackFileSystem fs) {
		return of(fs).purgeOnClose;
	}

	public static void setCachePolicyPurgeOnClose(CallbackFileSystem fs, boolean value) {
		of(fs).purgeOnClose = value;
	}

	public static boolean getCachePolicyWriteThrough(CallbackFileSystem fs) {
		return of(fs).writeThrough;
	}

	public static void setCachePolicyWriteThrough(CallbackFileSystem fs, boolean value) {
		of(fs).writeThrough = value;
	}

	public static void SetMaxFileSize(CallbackFileSystem fs, long maxFileSize) {
		of(fs).maxFileSize = maxFileSize;
	}

	/**
	 * The action and name are appended to a list that directoryChanges returns, and wait is
	 * ignored. Nothing is sent to watching processes as the real driver does.
	 */
	public static boolean NotifyDirectoryChange(CallbackFileSystem fs, String fileName, int action, boolean wait) {
		if (of(fs).mounted)
			changes.add(action + " " + fileName);
		return of(fs).mounted;
	}

	public static boolean ReleaseUnusedFiles(CallbackFileSystem fs) throws Exception {
		return releaseDeferred(fs, of(fs));
	}

	// Opened files snapshots

	public static long GetOpenedFilesSnapshot(CallbackFileSystem fs) {
		State st = of(fs);
		Snapshot snapshot = new Snapshot();
		for (Handle h : handles.values())
			if (h.st == st)
				snapshot.entries.add(new Opened(h.file.name, false));
		for (OpenFile f : st.files.values())
			if (f.deferred)
				snapshot.entries.add(new Opened(f.name, true));
		snapshots.put(++lastId, snapshot);
		return lastId;
	}

	private static Snapshot snapshot(long handle) throws ECBFSError {
		Snapshot snapshot = snapshots.get(handle);
		if (snapshot == null)
			throw new ECBFSError("Unknown snapshot handle " + handle);
		return snapshot;
	}

	public static long GetOpenedFileCount(CallbackFileSystem fs, long handle) throws ECBFSError {
		List<String> names = new ArrayList<String>();
		for (Opened o : snapshot(handle).entries)
			if (!names.contains(o.name))
				names.add(o.name);
		return names.size();
	}

	public static long GetOpenedHandleCount(CallbackFileSystem fs, long handle) throws ECBFSError {
		long count = 0;
		for (Opened o : snapshot(handle).entries)
			if (!o.handleClosed)
				count++;
		return count;
	}

	public static long GetOpenedOpenCount(CallbackFileSystem fs, long handle) throws ECBFSError {
		return snapshot(handle).entries.size();
	}

	public static boolean GetNextOpenedFile(CallbackFileSystem fs, CbFsOpenedFilesSnapshot target, long handle) throws Exception {
		Snapshot snapshot = snapshot(handle);
		if (snapshot.next == snapshot.entries.size())
			return false;
		Opened o = snapshot.entries.get(snapshot.next++);
		field(CbFsOpenedFilesSnapshot.class, "mFileName").set(target, o.name);
		field(CbFsOpenedFilesSnapshot.class, "mHandleClosed").set(target, o.handleClosed);
		// Every snapshot entry names this JVM's process, whichever opened the file.
		field(CbFsOpenedFilesSnapshot.class, "mProcessId").set(target, ProcessHandle.current().pid());
		field(CbFsOpenedFilesSnapshot.class, "mProcessName").set(target, processName());
		return true;
	}

	public static void CloseHandle(CallbackFileSystem fs, long handle) throws ECBFSError {
		if (snapshots.remove(handle) == null)
			throw new ECBFSError("Unknown snapshot handle " + handle);
	}
}
