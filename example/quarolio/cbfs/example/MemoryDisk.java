/*
 * Serves a volume from a TreeMap of nodes keyed by full volume path, answering CbFs callback
 * requests with in-memory data. Paths use backslashes with "\" as the root, and parent() and
 * children() work out the folder tree from the keys alone. Create, rename and delete edit the map,
 * while write, read and size requests work on each node's byte array. main() installs and mounts
 * the volume at Z:, runs a create, write, read and list sequence through CbFsDriver, then unmounts
 * and deletes the storage.
 */
package quarolio.cbfs.example;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import quarolio.cbfs.*;

/**
 * Example: a drive whose folders and files are held in memory. main() mounts it and then, through
 * the stand-in driver's requests, uses it as a process would.
 */
public class MemoryDisk implements ICbFsStorageEvents, ICbFsVolumeEvents, ICbFsEnumerateEvents, ICbFsFileEvents {
	/**
	 * Attribute bit that onCreateFile tests on the parent to tell a folder from a file; the root
	 * is created with it.
	 */
	private static final long FILE_ATTRIBUTE_DIRECTORY = 0x10;
	/**
	 * 64 * 1024 * 1024 = 67,108,864 bytes; onGetVolumeSize reports it in clusters, not bytes.
	 */
	private static final long CAPACITY = 64 * 1024 * 1024;

	/** A folder or a file; a folder holds no data. */
	private static class Node {
		/**
		 * Taken from lastId in add(), so no two nodes of one disk share an id; a rename moves the
		 * same Node, so the id survives it.
		 */
		long id;
		long attributes;
		/**
		 * The array's length is the file's end of file; writes and onSetEndOfFile replace the
		 * array rather than resize it.
		 */
		byte[] data = new byte[0];
		/**
		 * Kept apart from the data length: writes only raise it to that length, while
		 * onSetAllocationSize sets any value.
		 */
		long allocationSize;
		Date creationTime = new Date();
		/**
		 * All three times start as one Date object; handlers replace the references and never
		 * mutate the object, so changing one leaves the others as they were.
		 */
		Date lastAccessTime = creationTime;
		Date lastWriteTime = creationTime;
	}

	/** Keyed by the name in the volume; "\" is the root. */
	private final Map<String, Node> nodes = new TreeMap<String, Node>();
	/**
	 * Returned by onGetVolumeLabel and replaced by onSetVolumeLabel.
	 */
	private String label = "MEMDISK";
	/**
	 * Last id given out; the root, made in the constructor, takes 1.
	 */
	private long lastId;

	public MemoryDisk() {
		// The root must be a folder node, or onCreateFile would refuse every top-level name.
		add("\\", FILE_ATTRIBUTE_DIRECTORY);
	}

	/**
	 * Gives the node the next id and stores it under the name; the parent is checked by callers,
	 * not here.
	 */
	private Node add(String name, long attributes) {
		Node node = new Node();
		node.id = ++lastId;
		node.attributes = attributes;
		nodes.put(name, node);
		return node;
	}

	/**
	 * The ECBFSError ends the driver request with this message, as
	 * handlerExceptionEndsTheRequestAsThrown expects.
	 */
	private Node get(String name) throws ECBFSError {
		Node node = nodes.get(name);
		if (node == null)
			throw new ECBFSError("File not found: " + name);
		return node;
	}

	/**
	 * Cuts at the last backslash: "\docs\a.txt" gives "\docs", while "\a.txt" and "\" itself give
	 * "\" because the backslash sits at index 0.
	 */
	private static String parent(String name) {
		int last = name.lastIndexOf('\\');
		return last == 0 ? "\\" : name.substring(0, last);
	}

	/**
	 * Turns the mask into a case-insensitive regex by quoting it and opening the quote around each
	 * wildcard: "*.txt" becomes "(?i)\Q\E.*\Q.txt\E", which matches "a.txt" and "C.TXT"; "?"
	 * matches one character, and a null or empty mask means "*".
	 */
	private List<String> children(String folder, String mask) {
		String pattern = "\\Q" + (mask == null || mask.isEmpty() ? "*" : mask) + "\\E";
		pattern = "(?i)" + pattern.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
		List<String> names = new ArrayList<String>();
		// The root is skipped because parent("\") is "\", which would list it inside itself;
		// TreeMap order keeps the names sorted, so an Index means the same entry on each call
		// while the map is unchanged.
		for (String name : nodes.keySet())
			if (!name.equals("\\") && parent(name).equals(folder) && name.substring(name.lastIndexOf('\\') + 1).matches(pattern))
				names.add(name);
		return names;
	}

	/**
	 * Fills the driver's out-parameters from one node; EndOfFile is the data array's length.
	 */
	private static void describe(Node node, dateRef CreationTime, dateRef LastAccessTime, dateRef LastWriteTime, longRef EndOfFile, longRef AllocationSize, longRef FileId, longRef Attributes) {
		CreationTime.setValue(node.creationTime);
		LastAccessTime.setValue(node.lastAccessTime);
		LastWriteTime.setValue(node.lastWriteTime);
		EndOfFile.setValue(node.data.length);
		AllocationSize.setValue(node.allocationSize);
		FileId.setValue(node.id);
		Attributes.setValue(node.attributes);
	}

	// ICbFsStorageEvents

	public void onMount(CallbackFileSystem Volume) {
	}

	public void onUnmount(CallbackFileSystem Volume) {
	}

	public void onStorageEjected(CallbackFileSystem Volume) {
	}

	// ICbFsVolumeEvents

	public void onGetVolumeID(CallbackFileSystem Volume, intRef VolumeID) {
		VolumeID.setValue(0x4D454D31);
	}

	public void onGetVolumeLabel(CallbackFileSystem Volume, stringRef VolumeLabel) {
		VolumeLabel.setValue(label);
	}

	public void onGetVolumeSize(CallbackFileSystem Volume, longRef TotalSize, longRef FreeSize) throws ECBFSError {
		// Sizes are in clusters: with a cluster size of 4096 and 5 bytes used, total is 67,108,864
		// / 4096 = 16384 and free is 67,108,859 / 4096 = 16383, the integer division rounding
		// down.
		long used = 0;
		for (Node node : nodes.values())
			used += node.data.length;
		TotalSize.setValue(CAPACITY / Volume.getClusterSize());
		FreeSize.setValue((CAPACITY - used) / Volume.getClusterSize());
	}

	public void onSetVolumeLabel(CallbackFileSystem Volume, String VolumeLabel) {
		label = VolumeLabel;
	}

	// ICbFsEnumerateEvents

	public void onEnumerateDirectory(CallbackFileSystem Volume, ICbFsFileInfo DirectoryInfo, ICbFsHandleInfo Handle, ICbFsDirectoryEnumerationInfo EnumerationInfo, String Mask, int Index, boolean RestartScan, boolRef Found, stringRef FileName, stringRef ShortFileName, dateRef CreationTime, dateRef LastAccessTime, dateRef LastWriteTime, longRef EndOfFile, longRef AllocationSize, longRef FileId, longRef Attributes) {
		// The child list is rebuilt on every call and Index picks from it, so each call costs a
		// full scan of the map.
		List<String> names = children(DirectoryInfo.getFileName(), Mask);
		// An Index past the end reports not found, which ends the listing; FileName then gets only
		// the last path segment.
		Found.setValue(Index < names.size());
		if (Found.getValue()) {
			String name = names.get(Index);
			FileName.setValue(name.substring(name.lastIndexOf('\\') + 1));
			describe(nodes.get(name), CreationTime, LastAccessTime, LastWriteTime, EndOfFile, AllocationSize, FileId, Attributes);
		}
	}

	public void onCloseDirectoryEnumeration(CallbackFileSystem Volume, ICbFsFileInfo DirectoryInfo, ICbFsDirectoryEnumerationInfo EnumerationInfo) {
	}

	public void onIsDirectoryEmpty(CallbackFileSystem Volume, ICbFsFileInfo DirectoryInfo, String FileName, boolRef IsEmpty) {
		// Uses FileName rather than DirectoryInfo, and the mask "*" so that any child makes the
		// folder non-empty.
		IsEmpty.setValue(children(FileName, "*").isEmpty());
	}

	public void onCloseNamedStreamsEnumeration(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsNamedStreamsEnumerationInfo EnumerationInfo) {
	}

	// ICbFsFileEvents

	public void onCreateFile(CallbackFileSystem Volume, String FileName, long DesiredAccess, long FileAttributes, long ShareMode, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle) throws ECBFSError {
		// get() throws if the parent is missing, for example "\none" when creating "\none\a.txt".
		if ((get(parent(FileName)).attributes & FILE_ATTRIBUTE_DIRECTORY) == 0)
			throw new ECBFSError("Not a folder: " + parent(FileName));
		// The attributes come from FileInfo, not from the FileAttributes parameter.
		add(FileName, FileInfo.getAttributes());
	}

	/**
	 * Only refreshes the access time; get() throws if no node has this name.
	 */
	public void onOpenFile(CallbackFileSystem Volume, String FileName, long DesiredAccess, long ShareMode, long FileOpenFlags, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle) throws ECBFSError {
		get(FileName).lastAccessTime = new Date();
	}

	public void onWriteFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, long Position, byteArrayRef Buffer, int NumberOfBytesToWrite, intRef NumberOfBytesWritten) throws ECBFSError {
		Node node = get(FileInfo.getFileName());
		// Grows the array to end at the write, zero-filling any gap: data of 3 bytes with 4
		// written at 5 becomes 9 bytes, with bytes 3 and 4 zero.
		if (Position + NumberOfBytesToWrite > node.data.length)
			node.data = Arrays.copyOf(node.data, (int) Position + NumberOfBytesToWrite);
		System.arraycopy(Buffer.getValue(), 0, node.data, (int) Position, NumberOfBytesToWrite);
		// Allocation size only rises here, never falls.
		node.allocationSize = Math.max(node.allocationSize, node.data.length);
		node.lastWriteTime = new Date();
		NumberOfBytesWritten.setValue(NumberOfBytesToWrite);
	}

	public void onReadFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, long Position, byteArrayRef Buffer, int NumberOfBytesToRead, intRef NumberOfBytesRead) throws ECBFSError {
		Node node = get(FileInfo.getFileName());
		// Clamps to the bytes left and to zero: with "abc", a 10-byte read at 1 gives min(10, 2) =
		// 2, and at 5 gives max(0, -2) = 0.
		int count = (int) Math.max(0, Math.min(NumberOfBytesToRead, node.data.length - Position));
		if (count > 0)
			System.arraycopy(node.data, (int) Position, Buffer.getValue(), 0, count);
		NumberOfBytesRead.setValue(count);
	}

	public void onCloseFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle) {
	}

	public void onFlushFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo) {
		// Memory is where the data lives; there is nothing to flush.
	}

	public void onDeleteFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo) {
		// Removes only this key; the driver asks onIsDirectoryEmpty before deleting a folder, as
		// folderIsDeletedOnlyWhenEmpty shows.
		nodes.remove(FileInfo.getFileName());
	}

	public void onCanFileBeDeleted(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle, boolRef CanBeDeleted) {
		CanBeDeleted.setValue(true);
	}

	public void onRenameOrMove(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, String NewFileName) {
		String old = FileInfo.getFileName();
		// Iterates a copy of the keys because the loop removes and puts entries; the node and each
		// descendant move to the new prefix, so "\docs" to "\papers" turns "\docs\a.txt" into
		// "\papers\a.txt", and the "\" suffix keeps "\docsX" out.
		for (String name : new ArrayList<String>(nodes.keySet()))
			if (name.equals(old) || name.startsWith(old + "\\"))
				nodes.put(NewFileName + name.substring(old.length()), nodes.remove(name));
		// The handle's name must follow the move, since later requests look the node up by
		// FileInfo.getFileName().
		FileInfo.setFileName(NewFileName);
	}

	public void onSetAllocationSize(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, long AllocationSize) throws ECBFSError {
		get(FileInfo.getFileName()).allocationSize = AllocationSize;
	}

	public void onSetEndOfFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, long EndOfFile) throws ECBFSError {
		Node node = get(FileInfo.getFileName());
		// Truncates or zero-extends: 5 bytes set to 2 keep the first 2.
		node.data = Arrays.copyOf(node.data, (int) EndOfFile);
	}

	public void onSetValidDataLength(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, long ValidDataLength) {
		// Every byte held in memory is valid data.
	}

	public void onSetFileAttributes(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle, Date CreationTime, Date LastAccessTime, Date LastWriteTime, long FileAttributes) throws ECBFSError {
		Node node = get(FileInfo.getFileName());
		node.creationTime = CreationTime;
		node.lastAccessTime = LastAccessTime;
		node.lastWriteTime = LastWriteTime;
		// An attribute value of zero keeps the node's current attributes; the times are always
		// replaced.
		if (FileAttributes != 0)
			node.attributes = FileAttributes;
	}

	public void onGetFileInfo(CallbackFileSystem Volume, String FileName, boolRef Found, dateRef CreationTime, dateRef LastAccessTime, dateRef LastWriteTime, longRef EndOfFile, longRef AllocationSize, longRef FileId, longRef FileAttributes, stringRef ShortFileName, stringRef FileNameBuffer) {
		// Uses the map directly rather than get(), so a missing name reports not found instead of
		// throwing.
		Node node = nodes.get(FileName);
		Found.setValue(node != null);
		if (node != null)
			describe(node, CreationTime, LastAccessTime, LastWriteTime, EndOfFile, AllocationSize, FileId, FileAttributes);
	}

	public void onGetFileNameByFileId(CallbackFileSystem Volume, long FileID, stringRef FileName) {
		// Linear scan over every node; FileName is left unchanged when no id matches.
		for (Map.Entry<String, Node> e : nodes.entrySet())
			if (e.getValue().id == FileID)
				FileName.setValue(e.getKey());
	}

	public void onCleanupFile(CallbackFileSystem Volume, ICbFsFileInfo FileInfo, ICbFsHandleInfo Handle) {
	}

	public static void main(String[] args) throws Exception {
		CallbackFileSystem cbfs = new CallbackFileSystem(new MemoryDisk());
		// install, initialize, createStorage, addMountingPoint and mountMedia run in this order
		// before any file request can reach the handlers.
		cbfs.install("cbfs.cab", "MemoryDisk", null, false, false, CallbackFileSystem.CBFS_MODULE_DRIVER, new boolRef());
		if (!cbfs.initialize("MemoryDisk"))
			throw new ECBFSError("The driver is not installed");
		cbfs.createStorage();
		cbfs.addMountingPoint("Z:");
		cbfs.mountMedia(0);
		System.out.println("Mounted a memory disk at Z:");

		// What a process does on the drive, played by the stand-in driver.
		CbFsDriver.closeFile(CbFsDriver.createFile("Z:\\docs", FILE_ATTRIBUTE_DIRECTORY));
		// The folder made just before must exist with the directory bit, or onCreateFile refuses
		// this file.
		long file = CbFsDriver.createFile("Z:\\docs\\hello.txt", 0x80);
		CbFsDriver.writeFile(file, 0, "Hello from a memory disk".getBytes(StandardCharsets.UTF_8));
		CbFsDriver.closeFile(file);

		byte[] buffer = new byte[100];
		file = CbFsDriver.openFile("Z:\\docs\\hello.txt", CallbackFileSystem.CbFsDesiredAccess.paRead.getValue());
		// readFile returns the byte count, which bounds the string below.
		int read = CbFsDriver.readFile(file, 0, buffer);
		CbFsDriver.closeFile(file);
		System.out.println("Read back Z:\\docs\\hello.txt: " + new String(buffer, 0, read, StandardCharsets.UTF_8));

		System.out.println("Listing of Z:\\docs:");
		for (CbFsDriver.FileEntry entry : CbFsDriver.listDirectory("Z:\\docs", "*"))
			System.out.println("  " + entry.name + "  " + entry.size + " bytes  written " + entry.lastWriteTime);

		// Forcing the unmount closes any handles still open.
		cbfs.unmountMedia(true);
		cbfs.deleteStorage(true);
		System.out.println("Unmounted and deleted the storage");
	}
}
