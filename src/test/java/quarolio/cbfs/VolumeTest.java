/*
 * Mounts a memory disk and queries it the way a process would, through the driver's request
 * methods. The tests cover volume information and label, ejection, file security and named
 * streams. ALL adds the security and named-streams interfaces to the required ones. Passing
 * Events.REQUIRED instead shows what the driver does when those two are missing.
 */
package quarolio.cbfs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import quarolio.cbfs.example.MemoryDisk;

class VolumeTest extends Drive {
	/** A memory disk that keeps security descriptors and shows two named streams on every file. */
	static class SecureDisk extends MemoryDisk implements ICbFsFileSecurityEvents, ICbFsNamedStreamsEvents {
		/**
		 * The key is the file name followed by the SecurityInformation number, for example
		 * "\a.txt4". A read with another number finds no entry.
		 */
		final Map<String, byte[]> descriptors = new HashMap<String, byte[]>();

		public void onSetFileSecurity(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle, int SecurityInformation, byte[] SecurityDescriptor) {
			descriptors.put(FileInfo.getFileName() + SecurityInformation, SecurityDescriptor);
		}

		public void onGetFileSecurity(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle, int SecurityInformation, byteArrayRef SecurityDescriptor) {
			SecurityDescriptor.setValue(descriptors.get(FileInfo.getFileName() + SecurityInformation));
		}

		public void onEnumerateNamedStreams(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle, ICbFsNamedStreamsEnumerationInfo EnumerationInfo,
				byteArrayRef Mask, stringRef StreamName, longRef StreamSize, longRef StreamAllocationSize, boolRef Found) {
			// The enumeration's user context carries the next index; it is null on the first call,
			// which gives 0. Found is true for indexes 0 and 1, so the driver's loop collects two
			// streams of sizes 10 and 11 and stops at index 2.
			int index = EnumerationInfo.getUserContext() == null ? 0 : (Integer) EnumerationInfo.getUserContext();
			Found.setValue(index < 2);
			StreamName.setValue(index == 0 ? "::$DATA" : ":author:$DATA");
			StreamSize.setValue(10 + index);
			StreamAllocationSize.setValue(512);
			EnumerationInfo.setUserContext(index + 1);
		}
	}

	/**
	 * The required interfaces plus file security and named streams, the set that turns on the
	 * optional requests.
	 */
	static final Class<?>[] ALL = { ICbFsStorageEvents.class, ICbFsVolumeEvents.class, ICbFsEnumerateEvents.class, ICbFsFileEvents.class,
			ICbFsFileSecurityEvents.class, ICbFsNamedStreamsEvents.class };

	@Test
	void volumeInformationAndLabel() throws Exception {
		mount(cbfs -> {
			cbfs.setFileSystemName("MEMFS");
			cbfs.setClusterSize(4096);
		});
		cbfs.installIcon("disk.ico", "disk", new boolRef());
		cbfs.setIcon("disk");
		write("\\a.txt", "hello");
		CbFsDriver.setVolumeLabel(drive, "DATA");
		CbFsDriver.VolumeEntry volume = CbFsDriver.getVolumeInformation(drive);
		assertEquals("DATA", volume.label);
		assertEquals(0x4D454D31, volume.id);
		// The driver multiplies the cluster counts from onGetVolumeSize by getClusterSize, which
		// is 4096 here.
		assertEquals(64 * 1024 * 1024, volume.totalBytes);
		assertEquals(64 * 1024 * 1024 - 4096, volume.freeBytes, "5 bytes used take the last cluster");
		assertEquals("MEMFS", volume.fileSystemName);
		assertEquals("disk", volume.iconId);
		cbfs.resetIcon();
		// resetIcon clears the icon in the driver's state, so the volume reports none.
		assertNull(CbFsDriver.getVolumeInformation(drive).iconId);
	}

	@Test
	void ejectedMediaIsUnmounted() throws Exception {
		mount();
		// The driver fires onStorageEjected and then a forced unmount, which gives the two names
		// in that order.
		CbFsDriver.ejectStorage(drive);
		assertEquals(List.of("onStorageEjected", "onUnmount"), events.take());
		assertFalse(cbfs.getActive());
	}

	@Test
	void ejectIsRefusedForMediaThatIsNotRemovable() throws Exception {
		// Allowing ejection does not set the removable-media bit. The driver therefore refuses
		// before any request runs, so no handler fires and the media stays mounted.
		mount(cbfs -> cbfs.setStorageCharacteristics(CallbackFileSystem.scAllowEjection));
		assertThrows(ECBFSError.class, () -> CbFsDriver.ejectStorage(drive));
		assertEquals(List.of(), events.take());
		assertTrue(cbfs.getActive());
	}

	@Test
	void securityDescriptorIsSetAndReadBack() throws Exception {
		mount(new SecureDisk(), cbfs -> { }, ALL);
		write("\\a.txt", "hello");
		CbFsDriver.setFileSecurity(path("\\a.txt"), 4, new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, CbFsDriver.getFileSecurity(path("\\a.txt"), 4));
		// Id 1 was never set, unlike 4 above.
		assertArrayEquals(new byte[0], CbFsDriver.getFileSecurity(path("\\a.txt"), 1));
	}

	@Test
	void securityFailsWithoutItsInterfaceAndClosesTheFile() throws Exception {
		mount(new SecureDisk(), cbfs -> { }, Events.REQUIRED);
		write("\\a.txt", "hello");
		// The file is opened for the request and closed in a finally block even when the handler
		// is refused. Unmounting without force at the end succeeds only if no handle is left open.
		ECBFSError e = assertThrows(ECBFSError.class, () -> CbFsDriver.getFileSecurity(path("\\a.txt"), 4));
		assertEquals("You must implement onGetFileSecurity event (ICbFsFileSecurityEvents).", e.getMessage());
		e = assertThrows(ECBFSError.class, () -> CbFsDriver.setFileSecurity(path("\\a.txt"), 4, new byte[1]));
		assertEquals("You must implement onSetFileSecurity event (ICbFsFileSecurityEvents).", e.getMessage());
		cbfs.unmountMedia(false);
	}

	@Test
	void namedStreamsAreListed() throws Exception {
		mount(new SecureDisk(), cbfs -> { }, ALL);
		write("\\a.txt", "hello");
		// Taken here so the later check covers only the events of the listing.
		events.take();
		List<CbFsDriver.FileEntry> streams = CbFsDriver.listStreams(path("\\a.txt"));
		assertEquals(2, streams.size());
		assertEquals(":author:$DATA", streams.get(1).name);
		assertEquals(11, streams.get(1).size);
		assertEquals(512, streams.get(1).allocationSize);
		// The driver ends each stream enumeration with this call.
		assertTrue(events.take().contains("onCloseNamedStreamsEnumeration"));
	}

	@Test
	void fileHasNoNamedStreamsWithoutTheirInterface() throws Exception {
		mount(new SecureDisk(), cbfs -> { }, Events.REQUIRED);
		write("\\a.txt", "hello");
		events.take();
		// The driver returns an empty list before opening the file when named streams are not
		// supported, so no handler fires at all.
		assertEquals(List.of(), CbFsDriver.listStreams(path("\\a.txt")));
		assertEquals(List.of(), events.take());
	}
}
