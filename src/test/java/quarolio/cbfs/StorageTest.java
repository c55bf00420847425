/*
 * Runs CallbackFileSystem against the in-memory driver and checks the storage lifecycle. It covers
 * module and icon installation, initialize, creating and deleting storage, mounting points,
 * mounting and unmounting media, and the size settings that may change only while no storage
 * exists. The driver keeps mounting points, modules and icons in static maps that outlive each
 * test object. A storage left behind would therefore keep names such as P: in use for later tests.
 * The order the driver enforces is install, initialize, createStorage and then mountMedia;
 * skipping a step makes the next one throw ECBFSError.
 */
package quarolio.cbfs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StorageTest {
	/**
	 * A recorder that implements every interface in Events.REQUIRED; take() later returns the
	 * handler names it recorded, such as onMount.
	 */
	private final Events events = new Events(null, Events.REQUIRED);
	private final CallbackFileSystem cbfs = new CallbackFileSystem(events.events);

	@AfterEach
	void deleteStorage() throws ECBFSError {
		// The driver's DeleteStorage throws "No storage" when no storage id is set, so tests that
		// never created one are skipped. Force true also unmounts media a test left mounted and
		// clears its mounting points.
		if (cbfs.getStoragePresent())
			cbfs.deleteStorage(true);
	}

	static void installDriver(CallbackFileSystem cbfs, String product) throws ECBFSError {
		// The driver ORs the module bits into the entry for this product name. Initialize with the
		// same product then finds CBFS_MODULE_DRIVER and returns true.
		cbfs.install("cbfs.cab", product, null, false, false, CallbackFileSystem.CBFS_MODULE_DRIVER, new boolRef());
	}

	private void createStorage(String product) throws ECBFSError {
		installDriver(cbfs, product);
		// Initialize is true only when the driver module bit is installed for this product;
		// createStorage throws without it.
		assertTrue(cbfs.initialize(product));
		cbfs.createStorage();
	}

	@Test
	void driverModuleIsInstalledAndUninstalled() throws ECBFSError {
		boolRef installed = new boolRef();
		longRef high = new longRef();
		ServiceStatus status = new ServiceStatus();
		installDriver(cbfs, "modules");
		cbfs.getModuleStatus("modules", CallbackFileSystem.CBFS_MODULE_DRIVER, installed, high, new longRef(), status);
		assertTrue(installed.getValue());
		// The driver reports 1 << 16, which is 0x10000, as the high version word while the module
		// is present, and CurrentState 4. An absent module gets 0 and state 1.
		assertEquals(0x10000, high.getValue());
		assertEquals(4, status.CurrentState);

		// Only the driver bit was installed, so the PnP bus module reads as absent for the same
		// product.
		cbfs.getModuleStatus("modules", CallbackFileSystem.CBFS_MODULE_PNP_BUS, installed, high, new longRef(), status);
		assertFalse(installed.getValue());

		// The holder starts at true, so the assertion shows that uninstall really wrote false into
		// it.
		boolRef reboot = new boolRef(true);
		cbfs.uninstall("cbfs.cab", "modules", null, reboot);
		assertFalse(reboot.getValue());
		// Uninstall drops every module bit of the product, so the driver module now reads as
		// absent with state 1.
		cbfs.getModuleStatus("modules", CallbackFileSystem.CBFS_MODULE_DRIVER, installed, high, new longRef(), status);
		assertFalse(installed.getValue());
		assertEquals(1, status.CurrentState);
	}

	@Test
	void iconsAreInstalledSetAndUninstalled() throws ECBFSError {
		// setIcon refuses an id that has not been installed; after installIcon the same id is
		// accepted.
		assertThrows(ECBFSError.class, () -> cbfs.setIcon("disk"));
		cbfs.installIcon("disk.ico", "disk", new boolRef());
		assertTrue(cbfs.iconInstalled("disk"));
		cbfs.setIcon("disk");
		cbfs.resetIcon();
		cbfs.uninstallIcon("disk", new boolRef());
		assertFalse(cbfs.iconInstalled("disk"));
	}

	@Test
	void storageIsCreatedAfterInitializeAndDeleted() throws ECBFSError {
		// No module is installed yet for "storage", so initialize is false and createStorage fails
		// with "The driver is not initialized".
		assertFalse(cbfs.initialize("storage"));
		assertThrows(ECBFSError.class, cbfs::createStorage);
		installDriver(cbfs, "storage");
		assertTrue(cbfs.initialize("storage"));
		cbfs.setStorageType(CallbackFileSystem.CbFsStorageType.stVirtualDisk);
		cbfs.setStorageGUID("12345678-1234-1234-1234-123456789abc");
		cbfs.createStorage();
		assertTrue(cbfs.getStoragePresent());
		assertEquals(CallbackFileSystem.CbFsStorageType.stVirtualDisk, cbfs.getStorageType());
		assertEquals("12345678-1234-1234-1234-123456789abc", cbfs.getStorageGUID());
		cbfs.deleteStorage(false);
		assertFalse(cbfs.getStoragePresent());
	}

	@Test
	void registrationKeyIsRefused() throws ECBFSError {
		installDriver(cbfs, "keyed");
		assertTrue(cbfs.initialize("keyed"));
		// The driver refuses any non-empty key at createStorage, so no storage is created.
		cbfs.setRegistrationKey("ANY-KEY");
		assertThrows(ECBFSError.class, cbfs::createStorage);
		assertFalse(cbfs.getStoragePresent());
	}

	@Test
	void mountingPointsAreAddedReadAndDeleted() throws ECBFSError {
		// The driver needs a storage id before it accepts a mounting point.
		assertThrows(ECBFSError.class, () -> cbfs.addMountingPoint("P:"));
		createStorage("points");
		LUID luid = new LUID();
		luid.mLowPart = 7;
		luid.mHighPart = 9;
		cbfs.addMountingPoint("P:");
		// The flags and both LUID parts are stored with the point; the four-argument
		// getMountingPoint reads them back below.
		cbfs.addMountingPoint("Q:", CallbackFileSystem.CBFS_SYMLINK_NETWORK, luid);
		assertEquals(2, cbfs.getMountingPointCount());
		assertEquals("P:", cbfs.getMountingPoint(0));

		stringRef name = new stringRef();
		longRef flags = new longRef();
		LUID read = new LUID();
		assertTrue(cbfs.getMountingPoint(1, name, flags, read));
		assertEquals("Q:", name.getValue());
		assertEquals(CallbackFileSystem.CBFS_SYMLINK_NETWORK, flags.getValue());
		assertEquals(7, read.mLowPart);
		assertEquals(9, read.mHighPart);
		// Index 2 is past the two points. This variant returns false, while
		// getMountingPoint(index) throws for the same index.
		assertFalse(cbfs.getMountingPoint(2, name, flags, read));

		// The driver matches a path by prefix, here "P:" against "P:\a.txt", but only on storages
		// whose media is mounted.
		assertFalse(cbfs.isCBFSVolume("P:\\a.txt"));
		cbfs.mountMedia(0);
		assertTrue(cbfs.isCBFSVolume("P:\\a.txt"));
		assertFalse(cbfs.isCBFSVolume("R:\\a.txt"));

		// Deleting by name a second time finds no point and throws. The index form then removes
		// Q:, which was left at index 0.
		cbfs.deleteMountingPoint("P:", 0, null);
		assertThrows(ECBFSError.class, () -> cbfs.deleteMountingPoint("P:", 0, null));
		cbfs.deleteMountingPoint(0);
		assertEquals(0, cbfs.getMountingPointCount());
	}

	@Test
	void mountingPointIndexOutOfRangeAndNameInUseAreRefused() throws ECBFSError {
		createStorage("taken");
		cbfs.addMountingPoint("T:");
		// Only index 0 exists, so both 1 and -1 fall outside 0 to size-1.
		assertThrows(ECBFSError.class, () -> cbfs.getMountingPoint(1));
		assertThrows(ECBFSError.class, () -> cbfs.deleteMountingPoint(-1));

		// Same product, but a separate driver state. AddMountingPoint scans every state, so T:,
		// held by cbfs, is refused. The after-each hook cleans only cbfs, so this storage is
		// deleted by hand.
		CallbackFileSystem other = new CallbackFileSystem(events.events);
		installDriver(other, "taken");
		other.initialize("taken");
		other.createStorage();
		assertThrows(ECBFSError.class, () -> other.addMountingPoint("T:"));
		other.deleteStorage(false);
	}

	@Test
	void mediaIsMountedAndUnmounted() throws ECBFSError {
		createStorage("media");
		cbfs.mountMedia(0);
		assertTrue(cbfs.getActive());
		cbfs.unmountMedia(false);
		assertFalse(cbfs.getActive());
		// One mount and one unmount give exactly these two handler names, in call order.
		assertEquals(List.of("onMount", "onUnmount"), events.take());
	}

	@Test
	void mountMediaRefusesEventsWithoutARequiredInterface() throws ECBFSError {
		// Each pass leaves out one required interface. Mounting must then fail with a message
		// naming it, and the storage is deleted so the next pass starts clean.
		for (int missing = 0; missing < Events.REQUIRED.length; missing++) {
			List<Class<?>> some = new java.util.ArrayList<Class<?>>(List.of(Events.REQUIRED));
			some.remove(missing);
			CallbackFileSystem partial = new CallbackFileSystem(new Events(null, some.toArray(new Class<?>[0])).events);
			installDriver(partial, "partial");
			partial.initialize("partial");
			partial.createStorage();
			ECBFSError e = assertThrows(ECBFSError.class, () -> partial.mountMedia(0));
			assertTrue(e.getMessage().contains(Events.REQUIRED[missing].getSimpleName()), e.getMessage());
			assertFalse(partial.getActive());
			partial.deleteStorage(false);
		}
	}

	@Test
	void mediaRefusesASecondMountAndAnUnmountWhenNotMounted() throws ECBFSError {
		// Three failures in turn: mounting without storage, unmounting media that is not mounted,
		// and mounting twice.
		assertThrows(ECBFSError.class, () -> cbfs.mountMedia(0));
		createStorage("twice");
		assertThrows(ECBFSError.class, () -> cbfs.unmountMedia(true));
		cbfs.mountMedia(0);
		assertThrows(ECBFSError.class, () -> cbfs.mountMedia(0));
	}

	@Test
	void onMountFailureLeavesTheMediaUnmounted() throws ECBFSError {
		// The driver unwraps the handler's exception, so the IOException reaches the caller
		// unchanged. It sets the mounted flag only after onMount returns, so the media stays
		// inactive.
		ICbFsStorageEvents refusing = new ICbFsStorageEvents() {
			public void onMount(CallbackFileSystem Volume) throws Exception { throw new java.io.IOException("no media"); }
			public void onUnmount(CallbackFileSystem Volume) { }
			public void onStorageEjected(CallbackFileSystem Volume) { }
		};
		CallbackFileSystem failing = new CallbackFileSystem(new Events(refusing, Events.REQUIRED).events);
		installDriver(failing, "failing");
		failing.initialize("failing");
		failing.createStorage();
		assertEquals("no media", assertThrows(java.io.IOException.class, () -> failing.mountMedia(0)).getMessage());
		assertFalse(failing.getActive());
		failing.deleteStorage(false);
	}

	@Test
	void deleteStorageWhileMountedNeedsForce() throws ECBFSError {
		createStorage("mounted");
		cbfs.addMountingPoint("M:");
		cbfs.mountMedia(0);
		// Without force the driver refuses while mounted. With force it unmounts first, which
		// fires onUnmount, and then clears the mounting points, so the count below is 0.
		assertThrows(ECBFSError.class, () -> cbfs.deleteStorage(false));
		assertTrue(cbfs.getStoragePresent());
		cbfs.deleteStorage(true);
		assertFalse(cbfs.getActive());
		assertFalse(cbfs.getStoragePresent());
		assertEquals(List.of("onMount", "onUnmount"), events.take());
		assertEquals(0, cbfs.getMountingPointCount());
	}

	@Test
	void sectorAndClusterSizes() throws ECBFSError {
		// The cluster size follows the sector size when none is set: 512 at first, 1024 after
		// setSectorSize(1024). Setting 0 returns to the sector size again.
		assertEquals(512, cbfs.getClusterSize());
		for (int bad : new int[] { 256, 1000, 4608 })
			assertThrows(ECBFSError.class, () -> cbfs.setSectorSize(bad));
		cbfs.setSectorSize(1024);
		assertEquals(1024, cbfs.getClusterSize());
		assertThrows(ECBFSError.class, () -> cbfs.setClusterSize(1536));
		cbfs.setClusterSize(4096);
		assertEquals(4096, cbfs.getClusterSize());
		cbfs.setClusterSize(0);
		assertEquals(1024, cbfs.getClusterSize());
	}

	@Test
	void settingsAreLockedWhileTheStorageExists() throws ECBFSError {
		createStorage("locked");
		// Each setter must fail with the same message while a storage exists, and the sector size
		// keeps its default of 512. After deleteStorage(false) every setter goes through.
		List<org.junit.jupiter.api.function.Executable> setters = List.of(
				() -> cbfs.setSectorSize(1024), () -> cbfs.setClusterSize(0), () -> cbfs.setStorageGUID("12345678-1234-1234-1234-123456789abc"),
				() -> cbfs.setStorageType(CallbackFileSystem.CbFsStorageType.stCDROM), () -> cbfs.setStorageCharacteristics(0),
				() -> cbfs.setMaxFileNameLength(20), () -> cbfs.setFileSystemName("MEMFS"), () -> cbfs.setCallAllOpenCloseCallbacks(true),
				() -> cbfs.setMaxReadWriteBlockSize(16));
		for (org.junit.jupiter.api.function.Executable setter : setters)
			assertEquals("Storage is Active", assertThrows(ECBFSError.class, setter).getMessage());
		assertEquals(512, cbfs.getSectorSize());
		cbfs.deleteStorage(false);
		for (org.junit.jupiter.api.function.Executable setter : setters)
			assertDoesNotThrow(setter);
	}
}
