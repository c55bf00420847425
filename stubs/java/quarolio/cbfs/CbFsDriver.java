/*
 * Stand-in for the Windows kernel-mode driver of this library and its native library jnicbfs,
 * which exist for Windows only; it is not the real driver. stubs/jnicbfs.c hands each native
 * method of CallbackFileSystem to the static method of the same name here, with the
 * CallbackFileSystem object first. Everything is kept in memory. Handlers are called through
 * CallbackFileSystem's private dispatchers, as the native layer does.
 */
package quarolio.cbfs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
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
	}

	private static final Map<CallbackFileSystem, State> states = new IdentityHashMap<CallbackFileSystem, State>();
	private static final Map<String, Integer> modules = new HashMap<String, Integer>();
	private static final Map<String, String> icons = new HashMap<String, String>();
	private static final Map<String, Method> dispatchers = new HashMap<String, Method>();
	private static long lastId;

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

	// Driver modules and icons

	public static void Install(CallbackFileSystem fs, String cabFileName, String productName, String pathToInstall, boolean supportPnP, boolean temporaryInstall, int modulesToInstall, boolRef rebootNeeded) {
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
		Field key = CallbackFileSystem.class.getDeclaredField("mLicenseKey");
		key.setAccessible(true);
		String licenseKey = (String) key.get(fs);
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
		dispatch(fs, "onMount");
		st.mounted = true;
	}

	public static void UnmountMedia(CallbackFileSystem fs, boolean forceUnmount) throws Exception {
		State st = of(fs);
		if (!st.mounted)
			throw new ECBFSError("The media is not mounted");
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

	public static boolean IsCBFSVolume(CallbackFileSystem fs, String volumePath) {
		for (State st : states.values())
			if (st.mounted)
				for (MountingPoint mp : st.points)
					if (volumePath.startsWith(mp.name))
						return true;
		return false;
	}
}
