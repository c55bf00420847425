/*
 * Stand-in for the Windows-only native library jnicbfs and its kernel-mode driver, which cannot be
 * had here; it is not the real driver. Each native method of CallbackFileSystem calls the static
 * method of the same name in quarolio.cbfs.CbFsDriver (stubs/java), with the CallbackFileSystem
 * object first and then the same arguments, and returns its result. An exception thrown on the
 * Java side stays pending and so reaches the caller unchanged. There is no logic here.
 */
#include "quarolio_cbfs_CallbackFileSystem.h"

#define SELF "(Lquarolio/cbfs/CallbackFileSystem;"

static jclass driver(JNIEnv *env, const char *name, const char *sig, jmethodID *method)
{
	jclass cls = (*env)->FindClass(env, "quarolio/cbfs/CbFsDriver");
	*method = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
	return cls;
}

/* Calls CbFsDriver.name and returns its result; zero when the method is not found (an error is then pending). */
#define CALL(type, zero, name, sig, ...) \
	jmethodID m; \
	jclass c = driver(env, name, SELF sig, &m); \
	return m ? (*env)->CallStatic##type##Method(env, c, m, self, ##__VA_ARGS__) : zero

#define RUN(name, sig, ...) \
	jmethodID m; \
	jclass c = driver(env, name, SELF sig, &m); \
	if (m) \
		(*env)->CallStaticVoidMethod(env, c, m, self, ##__VA_ARGS__)

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_AddGrantedProcess(JNIEnv *env, jobject self, jstring processFileName, jlong processId, jboolean childProcesses, jlong desiredAccess)
{
	RUN("AddGrantedProcess", "Ljava/lang/String;JZJ)V", processFileName, processId, childProcesses, desiredAccess);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_AddDeniedProcess(JNIEnv *env, jobject self, jstring processName, jlong processId, jboolean includeChildren, jlong desiredAccess)
{
	RUN("AddDeniedProcess", "Ljava/lang/String;JZJ)V", processName, processId, includeChildren, desiredAccess);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_AddMountingPoint__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring mountingPoint)
{
	RUN("AddMountingPoint", "Ljava/lang/String;)V", mountingPoint);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_AddMountingPoint__Ljava_lang_String_2ILquarolio_cbfs_LUID_2(JNIEnv *env, jobject self, jstring mountingPoint, jint flags, jobject authenticationID)
{
	RUN("AddMountingPoint", "Ljava/lang/String;ILquarolio/cbfs/LUID;)V", mountingPoint, flags, authenticationID);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_Initialize(JNIEnv *env, jobject self, jstring productName)
{
	CALL(Boolean, JNI_FALSE, "Initialize", "Ljava/lang/String;)Z", productName);
}

JNIEXPORT jlong JNICALL Java_quarolio_cbfs_CallbackFileSystem_CreateStorage(JNIEnv *env, jobject self)
{
	CALL(Long, 0, "CreateStorage", ")J");
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_DeleteGrantedProcess(JNIEnv *env, jobject self, jstring processFileName, jint processID)
{
	RUN("DeleteGrantedProcess", "Ljava/lang/String;I)V", processFileName, processID);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_DeleteDeniedProcess(JNIEnv *env, jobject self, jstring processFileName, jint processID)
{
	RUN("DeleteDeniedProcess", "Ljava/lang/String;I)V", processFileName, processID);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_DeleteMountingPoint(JNIEnv *env, jobject self, jint index)
{
	RUN("DeleteMountingPoint", "I)V", index);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_DeleteMountingPointEx(JNIEnv *env, jobject self, jstring mountingPoint, jint flags, jobject authenticationID)
{
	RUN("DeleteMountingPointEx", "Ljava/lang/String;ILquarolio/cbfs/LUID;)V", mountingPoint, flags, authenticationID);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_DeleteStorage(JNIEnv *env, jobject self, jboolean forceUnmount)
{
	RUN("DeleteStorage", "Z)V", forceUnmount);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_DisableMetaDataCache(JNIEnv *env, jobject self, jboolean disable)
{
	RUN("DisableMetaDataCache", "Z)V", disable);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetAccessGrantedProcess(JNIEnv *env, jobject self, jint index, jobject processName, jobject processId, jobject includeChildren, jobject desiredAccess)
{
	RUN("GetAccessGrantedProcess", "ILquarolio/cbfs/stringRef;Lquarolio/cbfs/longRef;Lquarolio/cbfs/boolRef;Lquarolio/cbfs/longRef;)V", index, processName, processId, includeChildren, desiredAccess);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetAccessDeniedProcess(JNIEnv *env, jobject self, jint index, jobject processName, jobject processId, jobject includeChildren, jobject desiredAccess)
{
	RUN("GetAccessDeniedProcess", "ILquarolio/cbfs/stringRef;Lquarolio/cbfs/longRef;Lquarolio/cbfs/boolRef;Lquarolio/cbfs/longRef;)V", index, processName, processId, includeChildren, desiredAccess);
}

JNIEXPORT jint JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetAccessGrantedProcessCount(JNIEnv *env, jobject self)
{
	CALL(Int, 0, "GetAccessGrantedProcessCount", ")I");
}

JNIEXPORT jint JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetAccessDeniedProcessCount(JNIEnv *env, jobject self)
{
	CALL(Int, 0, "GetAccessDeniedProcessCount", ")I");
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetModuleStatus(JNIEnv *env, jobject self, jstring productName, jint module, jobject installed, jobject fileVersionHigh, jobject fileVersionLow, jobject serviceStatus)
{
	RUN("GetModuleStatus", "Ljava/lang/String;ILquarolio/cbfs/boolRef;Lquarolio/cbfs/longRef;Lquarolio/cbfs/longRef;Lquarolio/cbfs/ServiceStatus;)V", productName, module, installed, fileVersionHigh, fileVersionLow, serviceStatus);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetMountingPointEx(JNIEnv *env, jobject self, jint index, jobject mountingPoint, jobject flags, jobject authenticationId)
{
	CALL(Boolean, JNI_FALSE, "GetMountingPointEx", "ILquarolio/cbfs/stringRef;Lquarolio/cbfs/longRef;Lquarolio/cbfs/LUID;)Z", index, mountingPoint, flags, authenticationId);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetOriginatorProcessId(JNIEnv *env, jobject self, jobject processId)
{
	CALL(Boolean, JNI_FALSE, "GetOriginatorProcessId", "Lquarolio/cbfs/longRef;)Z", processId);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetOriginatorProcessName(JNIEnv *env, jobject self, jobject processName)
{
	CALL(Boolean, JNI_FALSE, "GetOriginatorProcessName", "Lquarolio/cbfs/stringRef;)Z", processName);
}

JNIEXPORT jlong JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetOriginatorToken(JNIEnv *env, jobject self)
{
	CALL(Long, 0, "GetOriginatorToken", ")J");
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_Install(JNIEnv *env, jobject self, jstring cabFileName, jstring productName, jstring pathToInstall, jboolean supportPnP, jboolean temporaryInstall, jint modulesToInstall, jobject rebootNeeded)
{
	RUN("Install", "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZILquarolio/cbfs/boolRef;)V", cabFileName, productName, pathToInstall, supportPnP, temporaryInstall, modulesToInstall, rebootNeeded);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_InstallIcon(JNIEnv *env, jobject self, jstring iconPath, jstring iconId, jobject rebootNeeded)
{
	RUN("InstallIcon", "Ljava/lang/String;Ljava/lang/String;Lquarolio/cbfs/boolRef;)V", iconPath, iconId, rebootNeeded);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_MountMedia(JNIEnv *env, jobject self, jint timeout)
{
	RUN("MountMedia", "I)V", timeout);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_NotifyDirectoryChange(JNIEnv *env, jobject self, jstring fileName, jint action, jboolean wait)
{
	CALL(Boolean, JNI_FALSE, "NotifyDirectoryChange", "Ljava/lang/String;IZ)Z", fileName, action, wait);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_ReleaseUnusedFiles(JNIEnv *env, jobject self)
{
	CALL(Boolean, JNI_FALSE, "ReleaseUnusedFiles", ")Z");
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_ResetIcon(JNIEnv *env, jobject self)
{
	RUN("ResetIcon", ")V");
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_ResetTimeout(JNIEnv *env, jobject self, jint timeout)
{
	CALL(Boolean, JNI_FALSE, "ResetTimeout", "I)Z", timeout);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_SetIcon(JNIEnv *env, jobject self, jstring iconId)
{
	RUN("SetIcon", "Ljava/lang/String;)V", iconId);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_Uninstall(JNIEnv *env, jobject self, jstring cabFileName, jstring productName, jstring installedPath, jobject rebootNeeded)
{
	RUN("Uninstall", "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lquarolio/cbfs/boolRef;)V", cabFileName, productName, installedPath, rebootNeeded);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_UninstallIcon(JNIEnv *env, jobject self, jstring iconId, jobject rebootNeeded)
{
	RUN("UninstallIcon", "Ljava/lang/String;Lquarolio/cbfs/boolRef;)V", iconId, rebootNeeded);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_UnmountMedia(JNIEnv *env, jobject self, jboolean forceUnmount)
{
	RUN("UnmountMedia", "Z)V", forceUnmount);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_DisableFileCache(JNIEnv *env, jobject self, jboolean disable)
{
	RUN("DisableFileCache", "Z)V", disable);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_DisableICache(JNIEnv *env, jobject self, jboolean disable)
{
	RUN("DisableICache", "Z)V", disable);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_DisableNonexistentFilesCache(JNIEnv *env, jobject self, jboolean disable)
{
	RUN("DisableNonexistentFilesCache", "Z)V", disable);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_IconInstalled(JNIEnv *env, jobject self, jstring iconId)
{
	CALL(Boolean, JNI_FALSE, "IconInstalled", "Ljava/lang/String;)Z", iconId);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_IsCBFSVolume(JNIEnv *env, jobject self, jstring volumePath)
{
	CALL(Boolean, JNI_FALSE, "IsCBFSVolume", "Ljava/lang/String;)Z", volumePath);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_SetMaxFileSize(JNIEnv *env, jobject self, jlong maxFileSize)
{
	RUN("SetMaxFileSize", "J)V", maxFileSize);
}

JNIEXPORT jlong JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetOpenedFilesSnapshot(JNIEnv *env, jobject self)
{
	CALL(Long, 0, "GetOpenedFilesSnapshot", ")J");
}

JNIEXPORT jlong JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetOpenedFileCount(JNIEnv *env, jobject self, jlong Snapshot)
{
	CALL(Long, 0, "GetOpenedFileCount", "J)J", Snapshot);
}

JNIEXPORT jlong JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetOpenedHandleCount(JNIEnv *env, jobject self, jlong Snapshot)
{
	CALL(Long, 0, "GetOpenedHandleCount", "J)J", Snapshot);
}

JNIEXPORT jlong JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetOpenedOpenCount(JNIEnv *env, jobject self, jlong Snapshot)
{
	CALL(Long, 0, "GetOpenedOpenCount", "J)J", Snapshot);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetNextOpenedFile(JNIEnv *env, jobject self, jobject snapshot, jlong handle)
{
	CALL(Boolean, JNI_FALSE, "GetNextOpenedFile", "Lquarolio/cbfs/CbFsOpenedFilesSnapshot;J)Z", snapshot, handle);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_CloseHandle(JNIEnv *env, jobject self, jlong handle)
{
	RUN("CloseHandle", "J)V", handle);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetActive(JNIEnv *env, jobject self)
{
	CALL(Boolean, JNI_FALSE, "GetActive", ")Z");
}

JNIEXPORT jlong JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetMountingPointCount(JNIEnv *env, jobject self)
{
	CALL(Long, 0, "GetMountingPointCount", ")J");
}

JNIEXPORT jstring JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetMountingPoint(JNIEnv *env, jobject self, jlong index)
{
	CALL(Object, NULL, "GetMountingPoint", "J)Ljava/lang/String;", index);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_GetProcessRestrictionsEnabled(JNIEnv *env, jobject self)
{
	CALL(Boolean, JNI_FALSE, "GetProcessRestrictionsEnabled", ")Z");
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_SetProcessRestrictionsEnabled(JNIEnv *env, jobject self, jboolean Value)
{
	RUN("SetProcessRestrictionsEnabled", "Z)V", Value);
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_setCacheSize(JNIEnv *env, jobject self, jlong value)
{
	RUN("setCacheSize", "J)V", value);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_getCachePolicyPurgeOnClose(JNIEnv *env, jobject self)
{
	CALL(Boolean, JNI_FALSE, "getCachePolicyPurgeOnClose", ")Z");
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_setCachePolicyPurgeOnClose(JNIEnv *env, jobject self, jboolean value)
{
	RUN("setCachePolicyPurgeOnClose", "Z)V", value);
}

JNIEXPORT jboolean JNICALL Java_quarolio_cbfs_CallbackFileSystem_getCachePolicyWriteThrough(JNIEnv *env, jobject self)
{
	CALL(Boolean, JNI_FALSE, "getCachePolicyWriteThrough", ")Z");
}

JNIEXPORT void JNICALL Java_quarolio_cbfs_CallbackFileSystem_setCachePolicyWriteThrough(JNIEnv *env, jobject self, jboolean value)
{
	RUN("setCachePolicyWriteThrough", "Z)V", value);
}
