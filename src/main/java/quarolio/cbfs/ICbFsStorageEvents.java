/*
 * Callbacks for mount, unmount and storage ejection, each receiving the CallbackFileSystem and
 * free to throw.
 */
package quarolio.cbfs;

public interface ICbFsStorageEvents {
    public void onMount(CallbackFileSystem Volume) throws Exception;

    public void onUnmount(CallbackFileSystem Volume) throws Exception;

    public void onStorageEjected(CallbackFileSystem Volume) throws Exception;
}
