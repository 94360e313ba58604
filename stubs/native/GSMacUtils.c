/*
 * Stand-in for the native GSMacUtils library (Mac OS X file system, Finder and Dock calls) that
 * com.bellano.macutils.MacUtils loads. It does the work on this machine:
 * - volumes are this machine's mounts: the root volume, named after the machine's host name, and
 *   the mounts directly under /Volumes, /media and /mnt, named after their folder;
 * - HFS paths are converted by rule: "<volume>:<a>:<b>" is "<mount point>/<a>/<b>", with '/' and
 *   ':' swapped inside names;
 * - the desktop is the folder $D(desktop) (setting wizard.dir.desktop, else <user.home>/Desktop);
 * - the Dock is the text file <user.home>/.dock, one "name<TAB>path" line an item, in Dock order;
 * - the bundle bit is the extended attribute user.bundle, access rights are the file modes;
 * - running applications are this machine's processes (/proc), normalize decomposes characters
 *   (java.text.Normalizer) after resolving links, and the folder chooser is a Swing JFileChooser.
 * Only the methods the project calls are here.
 */
#include "jniutil.h"
#include <dirent.h>
#include <grp.h>
#include <mntent.h>
#include <stdlib.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/xattr.h>
#include <unistd.h>

#define MAX_VOLUMES 64
#define MAX_DOCK_ITEMS 256

typedef struct {
    char name[256];
    char mount[PATH_MAX];
} volume;

static int list_volumes(volume *volumes)
{
    gethostname(volumes[0].name, sizeof(volumes[0].name));
    strcpy(volumes[0].mount, "/");
    int count = 1;
    FILE *mounts = setmntent("/proc/mounts", "r");
    struct mntent *entry;
    while (mounts != NULL && (entry = getmntent(mounts)) != NULL && count < MAX_VOLUMES) {
        char *slash = strrchr(entry->mnt_dir, '/');
        size_t parent = slash - entry->mnt_dir;
        int visible = (parent == 8 && strncmp(entry->mnt_dir, "/Volumes", 8) == 0)
            || (parent == 6 && strncmp(entry->mnt_dir, "/media", 6) == 0)
            || (parent == 4 && strncmp(entry->mnt_dir, "/mnt", 4) == 0);
        for (int i = 0; i < count && visible; i++)
            visible = strcmp(volumes[i].mount, entry->mnt_dir) != 0;
        if (visible && slash[1]) {
            snprintf(volumes[count].name, sizeof(volumes[count].name), "%s", slash + 1);
            snprintf(volumes[count].mount, sizeof(volumes[count].mount), "%s", entry->mnt_dir);
            count++;
        }
    }
    if (mounts != NULL)
        endmntent(mounts);
    return count;
}

/* Swaps '/' and ':' in place. */
static void swap_separators(char *s)
{
    for (; *s; s++)
        *s = *s == '/' ? ':' : *s == ':' ? '/' : *s;
}

static jobjectArray string_array(JNIEnv *env, int count)
{
    return (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
}

static void user_home_file(JNIEnv *env, const char *name, char *out)
{
    char home[PATH_MAX];
    system_property(env, "user.home", home, sizeof(home));
    snprintf(out, PATH_MAX, "%s/%s", home, name);
}

static void desktop_folder(JNIEnv *env, char *out)
{
    if (!system_property(env, "wizard.dir.desktop", out, PATH_MAX))
        user_home_file(env, "Desktop", out);
}

JNIEXPORT jstring JNICALL Java_com_bellano_macutils_MacUtils_toHfsStylePath(JNIEnv *env, jclass cls, jstring unixStylePath)
{
    char path[PATH_MAX], hfs[PATH_MAX + 256];
    volume volumes[MAX_VOLUMES];
    utf(env, unixStylePath, path, sizeof(path));
    if (path[0] != '/')
        return NULL;
    int count = list_volumes(volumes), best = 0;
    size_t bestLength = 0;
    for (int i = 1; i < count; i++) {
        size_t length = strlen(volumes[i].mount);
        if (length > bestLength && strncmp(path, volumes[i].mount, length) == 0 && (path[length] == 0 || path[length] == '/')) {
            best = i;
            bestLength = length;
        }
    }
    char *rest = path + bestLength;
    if (*rest == '/')
        rest++;
    swap_separators(rest);
    snprintf(hfs, sizeof(hfs), "%s:%s", volumes[best].name, rest);
    return (*env)->NewStringUTF(env, hfs);
}

JNIEXPORT jstring JNICALL Java_com_bellano_macutils_MacUtils_toUnxStylePath(JNIEnv *env, jclass cls, jstring hfsStylePath)
{
    char hfs[PATH_MAX], path[2 * PATH_MAX];
    volume volumes[MAX_VOLUMES];
    utf(env, hfsStylePath, hfs, sizeof(hfs));
    char *colon = strchr(hfs, ':');
    if (colon == NULL || colon == hfs)
        return NULL;
    *colon = 0;
    swap_separators(colon + 1);
    int count = list_volumes(volumes);
    for (int i = 0; i < count; i++) {
        if (strcasecmp(volumes[i].name, hfs) == 0) {
            snprintf(path, sizeof(path), "%s/%s", i == 0 ? "" : volumes[i].mount, colon + 1);
            return (*env)->NewStringUTF(env, path);
        }
    }
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_bellano_macutils_MacUtils_listVolumes(JNIEnv *env, jclass cls)
{
    volume volumes[MAX_VOLUMES];
    int count = list_volumes(volumes);
    jobjectArray names = string_array(env, count);
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, volumes[i].name));
    return names;
}

JNIEXPORT jobjectArray JNICALL Java_com_bellano_macutils_MacUtils_getAllVolumeInfos(JNIEnv *env, jclass cls)
{
    volume volumes[MAX_VOLUMES];
    int count = list_volumes(volumes);
    jclass volumeInfo = (*env)->FindClass(env, "com/bellano/macutils/VolumeInfo");
    jmethodID create = (*env)->GetMethodID(env, volumeInfo, "<init>", "(Ljava/lang/String;JJ)V");
    jobjectArray infos = (*env)->NewObjectArray(env, count, volumeInfo, NULL);
    for (int i = 0; i < count; i++) {
        struct statvfs st;
        if (statvfs(volumes[i].mount, &st) != 0)
            memset(&st, 0, sizeof(st));
        jobject info = (*env)->NewObject(env, volumeInfo, create, (*env)->NewStringUTF(env, volumes[i].name),
                                         (jlong) st.f_blocks * st.f_frsize, (jlong) st.f_bavail * st.f_frsize);
        (*env)->SetObjectArrayElement(env, infos, i, info);
    }
    return infos;
}

/* Reads the Dock file into items ("name\tpath" lines); returns their count. */
static int read_dock(const char *file, char items[][2 * PATH_MAX])
{
    FILE *in = fopen(file, "r");
    int count = 0;
    while (in != NULL && count < MAX_DOCK_ITEMS && fgets(items[count], 2 * PATH_MAX, in) != NULL) {
        items[count][strcspn(items[count], "\n")] = 0;
        if (items[count][0])
            count++;
    }
    if (in != NULL)
        fclose(in);
    return count;
}

static int write_dock(const char *file, char items[][2 * PATH_MAX], int count)
{
    FILE *out = fopen(file, "w");
    if (out == NULL)
        return 0;
    for (int i = 0; i < count; i++)
        fprintf(out, "%s\n", items[i]);
    return fclose(out) == 0;
}

/* Whether the item's path is path, a trailing '/' aside. */
static int dock_item_is(const char *item, const char *path)
{
    const char *itemPath = strchr(item, '\t');
    if (itemPath++ == NULL)
        return 0;
    size_t length = strlen(path);
    while (length > 1 && path[length - 1] == '/')
        length--;
    return strncmp(itemPath, path, length) == 0 && (itemPath[length] == 0 || strcmp(itemPath + length, "/") == 0);
}

static void remove_dock_items(char items[][2 * PATH_MAX], int *count, const char *path)
{
    int kept = 0;
    for (int i = 0; i < *count; i++) {
        if (!dock_item_is(items[i], path))
            memmove(items[kept++], items[i], sizeof(items[i]));
    }
    *count = kept;
}

/* Arguments in the order of the Java declaration: the method (1 from the beginning, 2 from the end), then the position. */
JNIEXPORT void JNICALL Java_com_bellano_macutils_MacUtils_registerFileAsDockIcon(JNIEnv *env, jclass cls, jstring filePath, jstring swingID, jint method, jint position)
{
    char file[PATH_MAX], path[PATH_MAX], name[256];
    static char items[MAX_DOCK_ITEMS + 1][2 * PATH_MAX];
    user_home_file(env, ".dock", file);
    utf(env, filePath, path, sizeof(path));
    utf(env, swingID, name, sizeof(name));
    int count = read_dock(file, items);
    remove_dock_items(items, &count, path);
    int index = method == 2 ? count - position : position;
    index = index < 0 ? 0 : index > count ? count : index;
    memmove(items[index + 1], items[index], (count - index) * sizeof(items[0]));
    snprintf(items[index], sizeof(items[index]), "%s\t%s", name, path);
    if (!write_dock(file, items, count + 1))
        throw_io(env, "Failed to write the Dock", file);
}

JNIEXPORT void JNICALL Java_com_bellano_macutils_MacUtils_unregisterFileAsDockIcon(JNIEnv *env, jclass cls, jstring swingID)
{
    char file[PATH_MAX], path[PATH_MAX];
    static char items[MAX_DOCK_ITEMS + 1][2 * PATH_MAX];
    user_home_file(env, ".dock", file);
    utf(env, swingID, path, sizeof(path));
    int count = read_dock(file, items);
    remove_dock_items(items, &count, path);
    if (!write_dock(file, items, count))
        throw_io(env, "Failed to write the Dock", file);
}

JNIEXPORT jobject JNICALL Java_com_bellano_macutils_MacUtils_getDesktopFolder(JNIEnv *env, jclass cls)
{
    char folder[PATH_MAX];
    desktop_folder(env, folder);
    jclass fileClass = (*env)->FindClass(env, "java/io/File");
    jmethodID create = (*env)->GetMethodID(env, fileClass, "<init>", "(Ljava/lang/String;)V");
    return (*env)->NewObject(env, fileClass, create, (*env)->NewStringUTF(env, folder));
}

JNIEXPORT void JNICALL Java_com_bellano_macutils_MacUtils_removeDesktopItem(JNIEnv *env, jclass cls, jstring filePath)
{
    char folder[PATH_MAX], name[PATH_MAX], item[2 * PATH_MAX];
    desktop_folder(env, folder);
    utf(env, filePath, name, sizeof(name));
    snprintf(item, sizeof(item), "%s/%s", folder, name);
    if (remove(item) != 0)
        throw_io(env, "Failed to remove the desktop item", item);
}

JNIEXPORT jobjectArray JNICALL Java_com_bellano_macutils_MacUtils_getCurrentProcessGroups(JNIEnv *env, jclass cls)
{
    gid_t groups[NGROUPS_MAX + 1];
    groups[0] = getegid();
    int count = getgroups(NGROUPS_MAX, groups + 1);
    if (count < 0)
        return NULL;
    jobjectArray names = string_array(env, count + 1);
    for (int i = 0; i <= count; i++) {
        struct group *group = getgrgid(groups[i]);
        char id[16];
        snprintf(id, sizeof(id), "%u", (unsigned) groups[i]);
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, group != NULL ? group->gr_name : id));
    }
    return names;
}

JNIEXPORT jboolean JNICALL Java_com_bellano_macutils_MacUtils_isSymbolicLink(JNIEnv *env, jclass cls, jstring filePath)
{
    char path[PATH_MAX];
    struct stat st;
    utf(env, filePath, path, sizeof(path));
    return lstat(path, &st) == 0 && S_ISLNK(st.st_mode) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_bellano_macutils_MacUtils_getSymbolicLinkTarget(JNIEnv *env, jclass cls, jstring linkPath)
{
    char link[PATH_MAX], target[PATH_MAX];
    utf(env, linkPath, link, sizeof(link));
    ssize_t length = readlink(link, target, sizeof(target) - 1);
    if (length < 0) {
        throw_io(env, "Failed to read the symbolic link", link);
        return NULL;
    }
    target[length] = 0;
    return (*env)->NewStringUTF(env, target);
}

/* Arguments in the order of the Java native declaration: the original (the target), then the new link. */
JNIEXPORT void JNICALL Java_com_bellano_macutils_MacUtils_createSymbolicLink(JNIEnv *env, jclass cls, jstring targetPath, jstring linkPath)
{
    char link[PATH_MAX], target[PATH_MAX];
    utf(env, linkPath, link, sizeof(link));
    utf(env, targetPath, target, sizeof(target));
    if (symlink(target, link) != 0)
        throw_io(env, "Failed to create the symbolic link", link);
}

JNIEXPORT jboolean JNICALL Java_com_bellano_macutils_MacUtils_removeSymbolicLink(JNIEnv *env, jclass cls, jstring linkPath)
{
    char link[PATH_MAX];
    struct stat st;
    utf(env, linkPath, link, sizeof(link));
    if (lstat(link, &st) != 0 || !S_ISLNK(st.st_mode))
        return JNI_FALSE;
    if (unlink(link) != 0) {
        throw_io(env, "Failed to remove the symbolic link", link);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_bellano_macutils_MacUtils_hasBundleBit(JNIEnv *env, jclass cls, jstring filePath)
{
    char path[PATH_MAX], value;
    utf(env, filePath, path, sizeof(path));
    if (getxattr(path, "user.bundle", &value, 1) == 1)
        return value == '1' ? JNI_TRUE : JNI_FALSE;
    if (errno != ENODATA)
        throw_io(env, "Failed to read the bundle bit of", path);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_bellano_macutils_MacUtils_setBundleBit(JNIEnv *env, jclass cls, jstring filePath, jboolean inActive)
{
    char path[PATH_MAX];
    utf(env, filePath, path, sizeof(path));
    if (inActive ? setxattr(path, "user.bundle", "1", 1, 0) != 0 : removexattr(path, "user.bundle") != 0 && errno != ENODATA)
        throw_io(env, "Failed to set the bundle bit of", path);
}

JNIEXPORT jstring JNICALL Java_com_bellano_macutils_MacUtils_normalize(JNIEnv *env, jclass cls, jstring path)
{
    char name[PATH_MAX], resolved[PATH_MAX];
    utf(env, path, name, sizeof(name));
    jstring text = name[0] == '/' && realpath(name, resolved) != NULL ? (*env)->NewStringUTF(env, resolved) : path;
    jclass normalizer = (*env)->FindClass(env, "java/text/Normalizer");
    jclass form = (*env)->FindClass(env, "java/text/Normalizer$Form");
    jobject nfd = (*env)->GetStaticObjectField(env, form, (*env)->GetStaticFieldID(env, form, "NFD", "Ljava/text/Normalizer$Form;"));
    jmethodID normalize = (*env)->GetStaticMethodID(env, normalizer, "normalize", "(Ljava/lang/CharSequence;Ljava/text/Normalizer$Form;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, normalizer, normalize, text, nfd);
}

/* Whether the file is the application or lies inside it (a bundle). */
static int in_app(const char *file, const char *app, size_t length)
{
    return strncmp(file, app, length) == 0 && (file[length] == 0 || file[length] == '/');
}

JNIEXPORT jboolean JNICALL Java_com_bellano_macutils_MacUtils_isAppRunning(JNIEnv *env, jclass cls, jstring appID)
{
    char app[PATH_MAX], file[PATH_MAX], arguments[8192];
    utf(env, appID, app, sizeof(app));
    size_t length = strlen(app);
    while (length > 1 && app[length - 1] == '/')
        app[--length] = 0;
    DIR *proc = opendir("/proc");
    if (proc == NULL) {
        throw_io(env, "Failed to list the processes in", "/proc");
        return JNI_FALSE;
    }
    int running = 0;
    struct dirent *entry;
    while (!running && (entry = readdir(proc)) != NULL) {
        if (entry->d_name[0] < '0' || entry->d_name[0] > '9' || atoi(entry->d_name) == getpid())
            continue;
        char exe[PATH_MAX];
        snprintf(file, sizeof(file), "/proc/%s/exe", entry->d_name);
        ssize_t n = readlink(file, exe, sizeof(exe) - 1);
        if (n > 0) {
            exe[n] = 0;
            running = in_app(exe, app, length);
        }
        snprintf(file, sizeof(file), "/proc/%s/cmdline", entry->d_name);
        FILE *in = fopen(file, "r");
        size_t size = in != NULL ? fread(arguments, 1, sizeof(arguments) - 1, in) : 0;
        if (in != NULL)
            fclose(in);
        arguments[size] = 0;
        for (char *argument = arguments; !running && argument < arguments + size; argument += strlen(argument) + 1)
            running = in_app(argument, app, length);
    }
    closedir(proc);
    return running ? JNI_TRUE : JNI_FALSE;
}

static jstring choose_folder(JNIEnv *env, jstring title, jstring okText, jstring cancelText)
{
    if (cancelText != NULL) {
        jclass manager = (*env)->FindClass(env, "javax/swing/UIManager");
        jmethodID put = (*env)->GetStaticMethodID(env, manager, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
        (*env)->CallStaticObjectMethod(env, manager, put, (*env)->NewStringUTF(env, "FileChooser.cancelButtonText"), cancelText);
    }
    jclass chooserClass = (*env)->FindClass(env, "javax/swing/JFileChooser");
    jobject chooser = (*env)->NewObject(env, chooserClass, (*env)->GetMethodID(env, chooserClass, "<init>", "()V"));
    (*env)->CallVoidMethod(env, chooser, (*env)->GetMethodID(env, chooserClass, "setFileSelectionMode", "(I)V"), 1);
    (*env)->CallVoidMethod(env, chooser, (*env)->GetMethodID(env, chooserClass, "setDialogTitle", "(Ljava/lang/String;)V"), title);
    jint result = okText != NULL
        ? (*env)->CallIntMethod(env, chooser, (*env)->GetMethodID(env, chooserClass, "showDialog", "(Ljava/awt/Component;Ljava/lang/String;)I"), NULL, okText)
        : (*env)->CallIntMethod(env, chooser, (*env)->GetMethodID(env, chooserClass, "showOpenDialog", "(Ljava/awt/Component;)I"), NULL);
    if ((*env)->ExceptionCheck(env) || result != 0)
        return NULL;
    jobject folder = (*env)->CallObjectMethod(env, chooser, (*env)->GetMethodID(env, chooserClass, "getSelectedFile", "()Ljava/io/File;"));
    jclass fileClass = (*env)->FindClass(env, "java/io/File");
    return (jstring) (*env)->CallObjectMethod(env, folder, (*env)->GetMethodID(env, fileClass, "getAbsolutePath", "()Ljava/lang/String;"));
}

JNIEXPORT jstring JNICALL Java_com_bellano_macutils_MacUtils_getFolder__Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring title)
{
    return choose_folder(env, title, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_com_bellano_macutils_MacUtils_getFolder__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring title, jstring okText, jstring cancelText)
{
    return choose_folder(env, title, okText, cancelText);
}

static const mode_t access_modes[9] = { S_IRUSR, S_IWUSR, S_IXUSR, S_IRGRP, S_IWGRP, S_IXGRP, S_IROTH, S_IWOTH, S_IXOTH };

JNIEXPORT jbooleanArray JNICALL Java_com_bellano_macutils_MacUtils_getFileAttributes(JNIEnv *env, jclass cls, jstring filePath)
{
    char path[PATH_MAX];
    struct stat st;
    utf(env, filePath, path, sizeof(path));
    if (stat(path, &st) != 0)
        return NULL;
    jboolean access[9];
    for (int i = 0; i < 9; i++)
        access[i] = (st.st_mode & access_modes[i]) ? JNI_TRUE : JNI_FALSE;
    jbooleanArray result = (*env)->NewBooleanArray(env, 9);
    (*env)->SetBooleanArrayRegion(env, result, 0, 9, access);
    return result;
}

JNIEXPORT void JNICALL Java_com_bellano_macutils_MacUtils_setFileAttributes(JNIEnv *env, jclass cls, jstring filePath,
    jboolean userRead, jboolean userWrite, jboolean userExec, jboolean groupRead, jboolean groupWrite, jboolean groupExec,
    jboolean otherRead, jboolean otherWrite, jboolean otherExec)
{
    char path[PATH_MAX];
    struct stat st;
    utf(env, filePath, path, sizeof(path));
    if (stat(path, &st) != 0)
        return;
    jboolean access[9] = { userRead, userWrite, userExec, groupRead, groupWrite, groupExec, otherRead, otherWrite, otherExec };
    mode_t mode = st.st_mode & 07000;
    for (int i = 0; i < 9; i++)
        mode |= access[i] ? access_modes[i] : 0;
    chmod(path, mode);
}
