/*
 * Tests the driver services that CallbackFileSystem offers beyond file requests: lists of granted
 * and denied processes, process restrictions, originator queries inside and outside a handler,
 * snapshots of opened files, deferred close under the file cache, change notifications, cache
 * settings and the largest file size. Each test mounts a fresh volume through Drive and checks the
 * results both through CbFsDriver and through the handler names recorded by Events.
 */
package quarolio.cbfs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import quarolio.cbfs.CallbackFileSystem.CbFsDesiredAccess;
import quarolio.cbfs.example.MemoryDisk;

class DriverServicesTest extends Drive {
	static final long PID = ProcessHandle.current().pid();
	/**
	 * The test JVM's own executable path, which the driver reports as the originator's name; get()
	 * throws if the platform gives no command.
	 */
	static final String EXE = ProcessHandle.current().info().command().get();

	@Test
	void grantedAndDeniedProcessesAreKept() throws Exception {
		mount();
		cbfs.addGrantedProcess("app.exe", 0, false, CbFsDesiredAccess.paReadWrite);
		cbfs.addDeniedProcess("bad.exe", 42, true, CbFsDesiredAccess.paWrite);
		assertEquals(1, cbfs.getAccessGrantedProcessCount());
		assertEquals(1, cbfs.getAccessDeniedProcessCount());
		stringRef name = new stringRef();
		longRef id = new longRef();
		boolRef children = new boolRef();
		CbFsDesiredAccessRef access = new CbFsDesiredAccessRef();
		cbfs.getAccessGrantedProcess(0, name, id, children, access);
		assertEquals("app.exe", name.getValue());
		assertEquals(CbFsDesiredAccess.paReadWrite, access.getValue());
		cbfs.getAccessDeniedProcess(0, name, id, children, access);
		assertEquals("bad.exe", name.getValue());
		assertEquals(42, id.getValue());
		assertTrue(children.getValue());
		assertEquals(CbFsDesiredAccess.paWrite, access.getValue());
		// Only one denied entry exists, so index 1 is out of range.
		assertThrows(ECBFSError.class, () -> cbfs.getAccessDeniedProcess(1, name, id, children, access));

		// Deletion must match the entry's id too, so id 7 fails, while the name matches regardless
		// of case.
		assertThrows(ECBFSError.class, () -> cbfs.deleteGrantedProcess("app.exe", 7));
		cbfs.deleteGrantedProcess("APP.EXE", 0);
		cbfs.deleteDeniedProcess("bad.exe", 42);
		assertEquals(0, cbfs.getAccessGrantedProcessCount());
		assertEquals(0, cbfs.getAccessDeniedProcessCount());
	}

	@Test
	void restrictionsLetOnlyGrantedProcessesOpen() throws Exception {
		mount();
		write("\\a.txt", "hello");
		cbfs.setProcessRestrictionsEnabled(true);
		assertTrue(cbfs.getProcessRestrictionsEnabled());
		// With restrictions on and no grant, even a read open is refused.
		assertThrows(ECBFSError.class, () -> CbFsDriver.openFile(path("\\a.txt"), READ), "not granted");

		// Granted by the executable's file name with read access only, so write opens and creates
		// below stay refused.
		cbfs.addGrantedProcess(new File(EXE).getName(), 0, false, CbFsDesiredAccess.paRead);
		CbFsDriver.closeFile(CbFsDriver.openFile(path("\\a.txt"), READ));
		assertThrows(ECBFSError.class, () -> CbFsDriver.openFile(path("\\a.txt"), CbFsDesiredAccess.paReadWrite.getValue()), "write not granted");
		assertThrows(ECBFSError.class, () -> CbFsDriver.createFile(path("\\b.txt"), 0x80));

		// A denial by this process's id wins over the grant by name.
		cbfs.addDeniedProcess("other", PID, false, CbFsDesiredAccess.paRead);
		events.take();
		assertThrows(ECBFSError.class, () -> CbFsDriver.openFile(path("\\a.txt"), READ), "denied by id");
		// The denial happens before any handler is called.
		assertEquals(List.of(), events.take());
		cbfs.setProcessRestrictionsEnabled(false);
		CbFsDriver.closeFile(CbFsDriver.openFile(path("\\a.txt"), READ));
	}

	@Test
	void originatorIsKnownOnlyInsideARequest() throws Exception {
		List<Object> seen = new ArrayList<Object>();
		mount(new MemoryDisk() {
			@Override
			public void onOpenFile(CallbackFileSystem Volume, String FileName, long DesiredAccess, long ShareMode, long FileOpenFlags, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle) throws ECBFSError {
				super.onOpenFile(Volume, FileName, DesiredAccess, ShareMode, FileOpenFlags, FileInfo, Handle);
				longRef id = new longRef();
				stringRef name = new stringRef();
				seen.add(Volume.getOriginatorProcessId(id));
				seen.add(id.getValue());
				seen.add(Volume.getOriginatorProcessName(name));
				seen.add(name.getValue());
				seen.add(Volume.getOriginatorToken() != 0);
				seen.add(Volume.resetTimeout(1000));
			}
		}, cbfs -> { }, Events.REQUIRED);
		write("\\a.txt", "hello");
		CbFsDriver.openFile(path("\\a.txt"), READ);
		// Inside a handler every originator query succeeds and reports this process.
		assertEquals(List.of(true, PID, true, EXE, true, true), seen);

		// Outside a request there is no originator: the queries return false and the token query
		// throws.
		assertFalse(cbfs.getOriginatorProcessId(new longRef()));
		assertFalse(cbfs.getOriginatorProcessName(new stringRef()));
		assertThrows(ECBFSError.class, cbfs::getOriginatorToken);
		assertFalse(cbfs.resetTimeout(1000));
	}

	@Test
	void snapshotListsOpenedFiles() throws Throwable {
		mount();
		write("\\a.txt", "a");
		write("\\b.txt", "b");
		CbFsDriver.openFile(path("\\a.txt"), READ);
		CbFsDriver.openFile(path("\\a.txt"), READ);
		CbFsDriver.openFile(path("\\b.txt"), READ);
		CbFsOpenedFilesSnapshot snapshot = cbfs.createOpenedFilesSnapshot();
		List<String> names = new ArrayList<String>();
		while (snapshot.getNextOpenedFile()) {
			names.add(snapshot.getFileName());
			assertFalse(snapshot.getHandleClosed());
			assertEquals(PID, snapshot.getProcessId());
			assertEquals(EXE, snapshot.getProcessName());
		}
		assertEquals(List.of("\\a.txt", "\\a.txt", "\\b.txt"), names);
		// Two opens of a.txt count as separate handles, giving three in all.
		assertEquals(3, snapshot.getHandleCount());
		assertEquals(3, snapshot.getOpenCount());
		snapshot.close();
		// A second close is allowed, but the snapshot can no longer be walked.
		snapshot.close();
		assertThrows(ECBFSError.class, snapshot::getNextOpenedFile);
	}

	@Test
	void closeIsDeferredUntilUnusedFilesAreReleased() throws Throwable {
		mount();
		// With purge on close off, closing the last handle keeps the file open in the cache.
		cbfs.setCachePolicyPurgeOnClose(false);
		assertFalse(cbfs.getCachePolicyPurgeOnClose());
		write("\\a.txt", "a");
		assertFalse(events.take().contains("onCloseFile"));
		CbFsOpenedFilesSnapshot snapshot = cbfs.createOpenedFilesSnapshot();
		assertTrue(snapshot.getNextOpenedFile());
		assertEquals("\\a.txt", snapshot.getFileName());
		// The handle is closed but the file is still open once, waiting for release.
		assertTrue(snapshot.getHandleClosed());
		assertEquals(0, snapshot.getHandleCount());
		assertEquals(1, snapshot.getOpenCount());
		snapshot.close();

		CbFsDriver.closeFile(CbFsDriver.openFile(path("\\a.txt"), READ));
		assertEquals(List.of("onCleanupFile"), events.take(), "the deferred file is taken back without onOpenFile");
		// Returns true while it has a deferred file to close, then false once none is left.
		assertTrue(cbfs.releaseUnusedFiles());
		assertEquals(List.of("onCloseFile"), events.take());
		assertFalse(cbfs.releaseUnusedFiles());

		write("\\b.txt", "b");
		events.take();
		cbfs.unmountMedia(false);
		assertEquals(List.of("onCloseFile", "onUnmount"), events.take(), "unmount carries out deferred closes");
	}

	@Test
	void closeIsAtOnceWithoutTheFileCache() throws Exception {
		mount();
		cbfs.setCachePolicyPurgeOnClose(false);
		// Without the file cache nothing is kept, so the close reaches the handler at once.
		cbfs.setFileCacheEnabled(false);
		write("\\a.txt", "a");
		assertTrue(events.take().contains("onCloseFile"));
		assertFalse(cbfs.releaseUnusedFiles());
	}

	@Test
	void directoryChangesAreNotifiedWhileMounted() throws Exception {
		mount();
		assertTrue(cbfs.notifyDirectoryChange("\\notified.txt", CallbackFileSystem.CBFS_FILE_ACTION_ADDED, false));
		List<String> changes = CbFsDriver.directoryChanges();
		// The recorded entry is the action code followed by the name.
		assertEquals("1 \\notified.txt", changes.get(changes.size() - 1));
		// Action 4 is not accepted.
		assertThrows(ECBFSError.class, () -> cbfs.notifyDirectoryChange("\\notified.txt", 4, false));
		cbfs.unmountMedia(false);
		// After unmount nothing is sent and the list of changes stays as it was.
		assertFalse(cbfs.notifyDirectoryChange("\\unmounted.txt", CallbackFileSystem.CBFS_FILE_ACTION_REMOVED, false));
		assertEquals(changes, CbFsDriver.directoryChanges());
	}

	@Test
	void cacheSettingsAreTakenAndWriteThroughFlushes() throws Exception {
		mount();
		cbfs.setMetaDataCacheEnabled(false);
		cbfs.setNonexistentFilesCacheEnabled(true);
		cbfs.setCacheSize(1 << 20);
		assertFalse(cbfs.getMetaDataCacheEnabled());
		assertTrue(cbfs.getNonexistentFilesCacheEnabled());
		cbfs.setCachePolicyWriteThrough(true);
		assertTrue(cbfs.getCachePolicyWriteThrough());
		write("\\a.txt", "a");
		// Write-through adds onFlushFile straight after the write.
		assertEquals(List.of("onGetFileInfo", "onCreateFile", "onWriteFile", "onFlushFile", "onCleanupFile", "onCloseFile"), events.take());
	}

	@Test
	void maxFileSizeRefusesWritesAndSizesPastIt() throws Exception {
		mount();
		cbfs.setMaxFileSize(8);
		long file = CbFsDriver.createFile(path("\\a.txt"), 0x80);
		events.take();
		// Writing 5 bytes at 4 would end at 9, past the limit of 8; sizes of 9 are refused the
		// same way, all before any handler is called.
		assertThrows(ECBFSError.class, () -> CbFsDriver.writeFile(file, 4, new byte[5]));
		assertThrows(ECBFSError.class, () -> CbFsDriver.setEndOfFile(file, 9));
		assertThrows(ECBFSError.class, () -> CbFsDriver.setAllocationSize(file, 9));
		assertEquals(List.of(), events.take());
		// Exactly 8 bytes is still within the limit.
		assertEquals(8, CbFsDriver.writeFile(file, 0, new byte[8]));
		assertEquals(8, cbfs.getMaxFileSize());
	}
}
