/*
 * Stand-in for the native ModuleUpdater library that com.bellano.ishield.services.ModuleUpdater
 * loads, and that WinFileUtils loads from java.library.path when no service home is set (so it
 * holds FileUtils' methods too). A module on this machine has no parts apart from its code, so
 * the updated module is the modified one, written with the access rights of the installed one
 * (the backup); asArchived only names the module.
 */
#include "FileUtils.c"

JNIEXPORT void JNICALL Java_com_bellano_ishield_services_ModuleUpdater_update(JNIEnv *env, jclass cls, jstring backupPath, jstring modifiedPath, jstring originalPath, jstring asArchived)
{
    char backup[PATH_MAX], modified[PATH_MAX], original[PATH_MAX];
    struct stat st;
    utf(env, backupPath, backup, sizeof(backup));
    utf(env, modifiedPath, modified, sizeof(modified));
    utf(env, originalPath, original, sizeof(original));
    if (stat(backup, &st) != 0)
        throw_io(env, "Failed to read", backup);
    else if (!replace_file(modified, original, st.st_mode & 07777))
        throw_io(env, "Failed to update", original);
}
