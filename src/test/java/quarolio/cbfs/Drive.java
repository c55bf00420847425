/*
 * Mounts a volume for each test: an Events proxy records handler names and passes calls on to the
 * disk, and CallbackFileSystem is initialized, given the test's settings, created, given a
 * mounting point and mounted. Handler calls made during mount are discarded, so each test's events
 * start empty. The helpers write and read whole files through CbFsDriver, and the storage is
 * deleted after each test.
 */
package quarolio.cbfs;

import org.junit.jupiter.api.AfterEach;

import quarolio.cbfs.example.MemoryDisk;

/** Test helper: a memory disk mounted through CallbackFileSystem and the stand-in driver. */
abstract class Drive {
	interface Settings {
		void apply(CallbackFileSystem cbfs) throws ECBFSError;
	}

	/**
	 * Counter that gives each test instance its own mounting point, "D1:", "D2:" and so on.
	 */
	private static int drives;
	/** A mounting point of its own for each test. */
	final String drive = "D" + (++drives) + ":";
	static final long READ = CallbackFileSystem.CbFsDesiredAccess.paRead.getValue();
	static final long DIRECTORY = 0x10;
	Events events;
	CallbackFileSystem cbfs;

	/**
	 * Settings run after initialize and before createStorage, which is when the tests expect them
	 * to take effect.
	 */
	CallbackFileSystem mount(Object disk, Settings settings, Class<?>... interfaces) throws Exception {
		events = new Events(disk, interfaces);
		cbfs = new CallbackFileSystem(events.events);
		StorageTest.installDriver(cbfs, "drive");
		cbfs.initialize("drive");
		settings.apply(cbfs);
		cbfs.createStorage();
		cbfs.addMountingPoint(drive);
		cbfs.mountMedia(0);
		// Drops mount-time calls such as onMount so assertions see only the test's own requests.
		events.take();
		return cbfs;
	}

	CallbackFileSystem mount(Settings settings) throws Exception {
		return mount(new MemoryDisk(), settings, Events.REQUIRED);
	}

	CallbackFileSystem mount() throws Exception {
		return mount(cbfs -> { });
	}

	@AfterEach
	void deleteStorage() throws ECBFSError {
		if (cbfs != null && cbfs.getStoragePresent())
			cbfs.deleteStorage(true);
	}

	String path(String name) {
		return drive + name;
	}

	/** Creates a file that holds the text, and closes it. */
	void write(String name, String text) throws Exception {
		long file = CbFsDriver.createFile(path(name), 0x80);
		CbFsDriver.writeFile(file, 0, text.getBytes());
		CbFsDriver.closeFile(file);
	}

	String read(String name) throws Exception {
		long file = CbFsDriver.openFile(path(name), READ);
		// Texts longer than 100 bytes are cut at 100.
		byte[] buffer = new byte[100];
		int count = CbFsDriver.readFile(file, 0, buffer);
		CbFsDriver.closeFile(file);
		return new String(buffer, 0, count);
	}
}
