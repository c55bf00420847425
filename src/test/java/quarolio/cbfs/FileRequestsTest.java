/*
 * Tests file requests from CbFsDriver against a mounted MemoryDisk, checking both the results a
 * process sees and the exact order of handler calls recorded by Events. The cases cover create,
 * write and read, block splitting, short reads, sizes, attributes and times, the cleanup and close
 * order for several handles, delete, move, listing with a mask, limits on names and paths, and
 * unmount with files still open. Some tests subclass MemoryDisk to change one handler's answer.
 */
package quarolio.cbfs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import quarolio.cbfs.example.MemoryDisk;

class FileRequestsTest extends Drive {
	@Test
	void fileIsCreatedWrittenAndReadBack() throws Exception {
		mount();
		write("\\a.txt", "hello");
		assertEquals("hello", read("\\a.txt"));
		// A create first looks the name up with onGetFileInfo; each close calls onCleanupFile,
		// then onCloseFile.
		assertEquals(List.of("onGetFileInfo", "onCreateFile", "onWriteFile", "onCleanupFile", "onCloseFile",
				"onGetFileInfo", "onOpenFile", "onReadFile", "onCleanupFile", "onCloseFile"), events.take());
		CbFsDriver.FileEntry entry = CbFsDriver.getFileInfo(path("\\a.txt"));
		assertEquals("a.txt", entry.name);
		assertEquals(5, entry.size);
	}

	@Test
	void readAndWriteGoInBlocks() throws Exception {
		mount(cbfs -> cbfs.setMaxReadWriteBlockSize(4));
		write("\\a.txt", "0123456789");
		assertEquals("0123456789", read("\\a.txt"));
		// With blocks of 4, ten bytes go as 4, 4 and 2, so three writes.
		assertEquals(3, Collections.frequency(events.calls, "onWriteFile"));
		assertEquals(3, Collections.frequency(events.calls, "onReadFile"), "two blocks, then a short one that ends it");
	}

	@Test
	void shortReadEndsTheRequest() throws Exception {
		mount();
		write("\\a.txt", "abc");
		long file = CbFsDriver.openFile(path("\\a.txt"), READ);
		// Reading from 1 in "abc" gives 2 bytes; reading from 5, past the end, gives 0.
		assertEquals(2, CbFsDriver.readFile(file, 1, new byte[10]));
		assertEquals(0, CbFsDriver.readFile(file, 5, new byte[10]));
	}

	@Test
	void sizesAndFlushReachTheHandlers() throws Exception {
		mount();
		write("\\a.txt", "hello");
		long file = CbFsDriver.openFile(path("\\a.txt"), READ);
		events.take();
		CbFsDriver.flushFile(file);
		CbFsDriver.setEndOfFile(file, 2);
		CbFsDriver.setAllocationSize(file, 4096);
		CbFsDriver.setValidDataLength(file, 2);
		assertEquals(List.of("onFlushFile", "onSetEndOfFile", "onSetAllocationSize", "onSetValidDataLength"), events.take());
		CbFsDriver.FileEntry entry = CbFsDriver.getFileInfo(path("\\a.txt"));
		assertEquals(2, entry.size);
		// The end of file and the allocation size are reported apart, as MemoryDisk keeps them.
		assertEquals(4096, entry.allocationSize);
	}

	@Test
	void attributesAndTimesComeBackAsSet() throws Exception {
		mount();
		write("\\a.txt", "hello");
		Date created = new Date(1000000000000L), accessed = new Date(1100000000000L), written = new Date(1200000000123L);
		long file = CbFsDriver.openFile(path("\\a.txt"), READ);
		CbFsDriver.setFileAttributes(file, created, accessed, written, 0x21);
		CbFsDriver.closeFile(file);
		CbFsDriver.FileEntry entry = CbFsDriver.getFileInfo(path("\\a.txt"));
		assertEquals(created, entry.creationTime);
		assertEquals(accessed, entry.lastAccessTime);
		assertEquals(written, entry.lastWriteTime);
		// A nonzero value replaces the attributes, and the milliseconds in the write time survive.
		assertEquals(0x21, entry.attributes);
	}

	@Test
	void closeCallsCleanupThenCloseForTheLastHandle() throws Exception {
		mount();
		write("\\a.txt", "hello");
		long first = CbFsDriver.openFile(path("\\a.txt"), READ);
		long second = CbFsDriver.openFile(path("\\a.txt"), READ);
		// Two handles on one file cause a single onOpenFile.
		assertEquals(1, Collections.frequency(events.take(), "onOpenFile"));
		CbFsDriver.closeFile(first);
		// Only the last handle to close brings onCloseFile.
		assertEquals(List.of("onCleanupFile"), events.take());
		CbFsDriver.closeFile(second);
		assertEquals(List.of("onCleanupFile", "onCloseFile"), events.take());
		// A handle cannot be closed twice.
		assertThrows(ECBFSError.class, () -> CbFsDriver.closeFile(second));
	}

	@Test
	void everyHandleIsOpenedAndClosedWithCallAllOpenCloseCallbacks() throws Exception {
		mount(cbfs -> cbfs.setCallAllOpenCloseCallbacks(true));
		write("\\a.txt", "hello");
		events.take();
		long first = CbFsDriver.openFile(path("\\a.txt"), READ);
		long second = CbFsDriver.openFile(path("\\a.txt"), READ);
		// With this setting each handle has its own open and close.
		assertEquals(2, Collections.frequency(events.take(), "onOpenFile"));
		CbFsDriver.closeFile(first);
		CbFsDriver.closeFile(second);
		assertEquals(List.of("onCleanupFile", "onCloseFile", "onCleanupFile", "onCloseFile"), events.take());
	}

	@Test
	void fileIsDeletedUnlessTheHandlerRefuses() throws Exception {
		mount(new MemoryDisk() {
			@Override
			public void onCanFileBeDeleted(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle, boolRef CanBeDeleted) {
				CanBeDeleted.setValue(!FileInfo.getFileName().equals("\\keep.txt"));
			}
		}, cbfs -> { }, Events.REQUIRED);
		write("\\a.txt", "hello");
		write("\\keep.txt", "hello");
		events.take();
		CbFsDriver.deleteFile(path("\\a.txt"));
		// onDeleteFile runs between cleanup and close of the handle the delete opened.
		assertEquals(List.of("onGetFileInfo", "onOpenFile", "onCanFileBeDeleted", "onCleanupFile", "onDeleteFile", "onCloseFile"), events.take());
		assertNull(CbFsDriver.getFileInfo(path("\\a.txt")));
		// The subclass refuses deletion of keep.txt, so onDeleteFile is never called for it.
		assertThrows(ECBFSError.class, () -> CbFsDriver.deleteFile(path("\\keep.txt")));
		assertNotNull(CbFsDriver.getFileInfo(path("\\keep.txt")));
		assertFalse(events.take().contains("onDeleteFile"));
		cbfs.unmountMedia(false);
	}

	@Test
	void fileIsMovedAndFoundByItsId() throws Exception {
		mount();
		CbFsDriver.closeFile(CbFsDriver.createFile(path("\\docs"), DIRECTORY));
		write("\\a.txt", "hello");
		long id = CbFsDriver.getFileInfo(path("\\a.txt")).fileId;
		CbFsDriver.moveFile(path("\\a.txt"), path("\\docs\\b.txt"));
		assertNull(CbFsDriver.getFileInfo(path("\\a.txt")));
		assertEquals("hello", read("\\docs\\b.txt"));
		// The id is kept through the move and now gives the new path.
		assertEquals("\\docs\\b.txt", CbFsDriver.getFileNameById(drive, id));
	}

	@Test
	void moveAndCreateRefuseAnExistingName() throws Exception {
		mount();
		write("\\a.txt", "a");
		write("\\b.txt", "b");
		events.take();
		assertThrows(ECBFSError.class, () -> CbFsDriver.moveFile(path("\\a.txt"), path("\\b.txt")));
		assertThrows(ECBFSError.class, () -> CbFsDriver.createFile(path("\\b.txt"), 0x80));
		// The driver refuses an existing name after its onGetFileInfo lookup, before any create or
		// rename handler.
		assertEquals(List.of("onGetFileInfo", "onGetFileInfo"), events.take());
		assertEquals("b", read("\\b.txt"));
	}

	@Test
	void folderIsListedWithAMask() throws Exception {
		mount();
		CbFsDriver.closeFile(CbFsDriver.createFile(path("\\docs"), DIRECTORY));
		write("\\docs\\a.txt", "hello");
		write("\\docs\\b.log", "log");
		write("\\docs\\c.txt", "hi");
		Date written = CbFsDriver.getFileInfo(path("\\docs\\c.txt")).lastWriteTime;
		events.take();
		List<CbFsDriver.FileEntry> entries = CbFsDriver.listDirectory(path("\\docs"), "*.txt");
		assertEquals(2, entries.size());
		assertEquals("a.txt", entries.get(0).name);
		assertEquals(5, entries.get(0).size);
		assertEquals("c.txt", entries.get(1).name);
		assertEquals(2, entries.get(1).size);
		assertEquals(written, entries.get(1).lastWriteTime);
		// Three enumeration calls: two entries found, then one that finds none and ends the
		// listing.
		assertEquals(List.of("onGetFileInfo", "onOpenFile", "onEnumerateDirectory", "onEnumerateDirectory", "onEnumerateDirectory",
				"onCloseDirectoryEnumeration", "onCleanupFile", "onCloseFile"), events.take());
	}

	@Test
	void folderIsDeletedOnlyWhenEmpty() throws Exception {
		mount();
		CbFsDriver.closeFile(CbFsDriver.createFile(path("\\docs"), DIRECTORY));
		write("\\docs\\a.txt", "hello");
		// The folder still holds a.txt, so onIsDirectoryEmpty answers false and the delete fails.
		assertThrows(ECBFSError.class, () -> CbFsDriver.deleteFile(path("\\docs")));
		assertTrue(events.take().contains("onIsDirectoryEmpty"));
		CbFsDriver.deleteFile(path("\\docs\\a.txt"));
		CbFsDriver.deleteFile(path("\\docs"));
		assertNull(CbFsDriver.getFileInfo(path("\\docs")));
	}

	@Test
	void nameOrPathTooLongIsRefused() throws Exception {
		mount(cbfs -> {
			cbfs.setMaxFileNameLength(8);
			cbfs.setMaxFilePathLength(12);
		});
		// "long-name.txt" is 13 characters, past the name limit of 8.
		assertThrows(ECBFSError.class, () -> CbFsDriver.createFile(path("\\long-name.txt"), 0x80));
		// Every name here is short, but the path is 15 characters, past the limit of 12.
		assertThrows(ECBFSError.class, () -> CbFsDriver.createFile(path("\\docs\\abc\\a.txt"), 0x80));
		assertEquals(List.of(), events.take());
		// "abcd.txt" is 8 characters, exactly the name limit.
		write("\\abcd.txt", "ok");
	}

	@Test
	void pathsOutsideAMountedStorageAreRefused() throws Exception {
		mount();
		write("\\a.txt", "a");
		// No storage is mounted at "Y9:".
		assertThrows(ECBFSError.class, () -> CbFsDriver.openFile("Y9:\\a.txt", READ));
		assertThrows(ECBFSError.class, () -> CbFsDriver.openFile(path("\\b.txt"), READ));
		cbfs.unmountMedia(false);
		assertThrows(ECBFSError.class, () -> CbFsDriver.openFile(path("\\a.txt"), READ));
	}

	@Test
	void rootIsAFolderWithoutAHandler() throws Exception {
		mount();
		// The driver answers for the root itself, so no handler is called.
		assertEquals(DIRECTORY, CbFsDriver.getFileInfo(drive).attributes);
		assertEquals(DIRECTORY, CbFsDriver.getFileInfo(path("\\")).attributes);
		assertEquals(List.of(), events.take());
	}

	@Test
	void unmountWithOpenFilesNeedsForceAndClosesThem() throws Exception {
		mount();
		write("\\a.txt", "a");
		long file = CbFsDriver.openFile(path("\\a.txt"), READ);
		events.take();
		// Without force, unmounting with a handle open fails and the volume stays active.
		assertThrows(ECBFSError.class, () -> cbfs.unmountMedia(false));
		assertTrue(cbfs.getActive());
		cbfs.unmountMedia(true);
		// Forcing it closes the open handle before onUnmount, and the handle is no longer valid
		// afterwards.
		assertEquals(List.of("onCleanupFile", "onCloseFile", "onUnmount"), events.take());
		assertThrows(ECBFSError.class, () -> CbFsDriver.readFile(file, 0, new byte[1]));
	}

	@Test
	void handlerExceptionEndsTheRequestAsThrown() throws Exception {
		mount();
		ECBFSError e = assertThrows(ECBFSError.class, () -> CbFsDriver.createFile(path("\\none\\a.txt"), 0x80));
		// The message from MemoryDisk's get() for the missing parent reaches the caller unchanged.
		assertEquals("File not found: \\none", e.getMessage());
	}
}
