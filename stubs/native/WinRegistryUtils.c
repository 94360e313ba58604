/*
 * Stand-in for the native WinRegistryUtils library (the Windows registry) that
 * com.bellano.ishield.services.WinRegistryUtils loads. There is no registry on this machine, so
 * it is kept in the plain file store the framework stand-in's win32RegistryService uses too:
 *   key   = directory <wizard.registry.dir>/<HIVE>/<seg1>/<seg2>/... (a segment matches an
 *           existing directory ignoring case, new segments are created as given)
 *   value = file <keydir>/<name>.val, the default value <keydir>/(default).val, UTF-8 text
 *           (a 32-bit value as decimal text)
 * wizard.registry.dir is a Java system property, default <java.io.tmpdir>/wizard-registry.
 * Roots as GSWinRegistryUtilsService's callers pass them: 0 HKEY_CURRENT_USER, 3
 * HKEY_LOCAL_MACHINE. The 32- and 64-bit views (1, 2) are one and the same store.
 */
#include "jniutil.h"
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/utsname.h>
#include <unistd.h>

static const char *hive_name(jint root)
{
    switch (root) {
    case 0: return "HKEY_CURRENT_USER";
    case 3: return "HKEY_LOCAL_MACHINE";
    default: return NULL;
    }
}

static int is_dir(const char *path)
{
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static int make_dirs(char *path)
{
    for (char *p = path + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(path, 0777);
            *p = '/';
        }
    }
    return mkdir(path, 0777) == 0 || errno == EEXIST;
}

/*
 * Puts the directory of the key into out. Returns 0 when the root is unknown or, unless create
 * is set, when the key doesn't exist.
 */
static int key_dir(JNIEnv *env, jint root, jstring key, int create, char *out)
{
    const char *hive = hive_name(root);
    if (hive == NULL)
        return 0;
    char base[PATH_MAX];
    if (!system_property(env, "wizard.registry.dir", base, sizeof(base))) {
        system_property(env, "java.io.tmpdir", base, sizeof(base));
        strncat(base, "/wizard-registry", sizeof(base) - strlen(base) - 1);
    }
    snprintf(out, PATH_MAX, "%s/%s", base, hive);
    if (!is_dir(out) && !(create && make_dirs(out)))
        return 0;

    char path[PATH_MAX];
    utf(env, key, path, sizeof(path));
    int found = 1;
    for (char *segment = strtok(path, "\\"); segment != NULL && found; segment = strtok(NULL, "\\")) {
        DIR *dir = opendir(out);
        struct dirent *entry;
        const char *name = NULL;
        while (dir != NULL && (entry = readdir(dir)) != NULL) {
            if (strcasecmp(entry->d_name, segment) == 0) {
                name = entry->d_name;
                break;
            }
        }
        size_t length = strlen(out);
        snprintf(out + length, PATH_MAX - length, "/%s", name != NULL ? name : segment);
        if (dir != NULL)
            closedir(dir);
        if (name == NULL)
            found = create && mkdir(out, 0777) == 0;
    }
    return found && is_dir(out);
}

/* Value names ignore case, as key names do: an existing file whose name matches is used. */
static void value_file(JNIEnv *env, const char *dir, jstring valueName, char *out)
{
    char name[PATH_MAX], file[PATH_MAX];
    utf(env, valueName, name, sizeof(name));
    snprintf(file, sizeof(file), "%s.val", *name ? name : "(default)");
    DIR *d = opendir(dir);
    struct dirent *entry;
    while (d != NULL && (entry = readdir(d)) != NULL) {
        if (strcasecmp(entry->d_name, file) == 0) {
            snprintf(file, sizeof(file), "%s", entry->d_name);
            break;
        }
    }
    if (d != NULL)
        closedir(d);
    snprintf(out, PATH_MAX, "%s/%s", dir, file);
}

/* Returns the content of the file (to be freed) or NULL when it can't be read. */
static char *read_text(const char *file)
{
    FILE *in = fopen(file, "rb");
    if (in == NULL)
        return NULL;
    size_t size = 0, capacity = 256;
    char *text = malloc(capacity);
    size_t count;
    while ((count = fread(text + size, 1, capacity - size - 1, in)) > 0) {
        size += count;
        if (size + 1 == capacity)
            text = realloc(text, capacity *= 2);
    }
    fclose(in);
    text[size] = 0;
    return text;
}

static void write_text(const char *file, const char *text)
{
    FILE *out = fopen(file, "wb");
    if (out != NULL) {
        fputs(text, out);
        fclose(out);
    }
}

/* Replaces each %NAME% whose NAME is set in the environment by its value. */
static char *expand(const char *text)
{
    size_t capacity = strlen(text) + 1, size = 0;
    char *out = malloc(capacity);
    while (*text) {
        const char *end = text[0] == '%' ? strchr(text + 1, '%') : NULL;
        const char *piece = text;
        size_t length = 1;
        if (end != NULL) {
            char name[256];
            snprintf(name, sizeof(name), "%.*s", (int) (end - text - 1), text + 1);
            const char *value = getenv(name);
            if (value != NULL) {
                piece = value;
                length = strlen(value);
                text = end;
            }
        }
        if (size + length + 1 > capacity)
            out = realloc(out, capacity = (size + length + 1) * 2);
        memcpy(out + size, piece, length);
        size += length;
        text++;
    }
    out[size] = 0;
    return out;
}

static void set_value(JNIEnv *env, jint root, jstring key, jstring valueName, const char *text)
{
    char dir[PATH_MAX], file[PATH_MAX];
    if (!key_dir(env, root, key, 1, dir))
        return;
    value_file(env, dir, valueName, file);
    write_text(file, text);
}

static int compare_names(const void *a, const void *b)
{
    return strcasecmp(*(char *const *) a, *(char *const *) b);
}

JNIEXPORT jstring JNICALL Java_com_bellano_ishield_services_WinRegistryUtils_getRegistryValue
    (JNIEnv *env, jclass cls, jint root, jint view, jstring key, jstring valueName, jboolean expandValue)
{
    char dir[PATH_MAX], file[PATH_MAX];
    if (!key_dir(env, root, key, 0, dir))
        return NULL;
    value_file(env, dir, valueName, file);
    char *text = read_text(file);
    if (text == NULL)
        return (*env)->NewStringUTF(env, "");
    if (expandValue) {
        char *expanded = expand(text);
        free(text);
        text = expanded;
    }
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

JNIEXPORT void JNICALL Java_com_bellano_ishield_services_WinRegistryUtils_setRegistryValue
    (JNIEnv *env, jclass cls, jint root, jint view, jstring key, jstring valueName, jstring value)
{
    const char *text = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : "";
    set_value(env, root, key, valueName, text);
    if (value != NULL)
        (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT jint JNICALL Java_com_bellano_ishield_services_WinRegistryUtils_get32BitValue
    (JNIEnv *env, jclass cls, jint root, jint view, jstring key, jstring valueName)
{
    char dir[PATH_MAX], file[PATH_MAX];
    if (!key_dir(env, root, key, 0, dir))
        return 0;
    value_file(env, dir, valueName, file);
    char *text = read_text(file);
    if (text == NULL)
        return 0;
    jint value = (jint) strtoll(text, NULL, 10);
    free(text);
    return value;
}

JNIEXPORT void JNICALL Java_com_bellano_ishield_services_WinRegistryUtils_set32BitValue
    (JNIEnv *env, jclass cls, jint root, jint view, jstring key, jstring valueName, jint value)
{
    char text[16];
    snprintf(text, sizeof(text), "%d", (int) value);
    set_value(env, root, key, valueName, text);
}

JNIEXPORT void JNICALL Java_com_bellano_ishield_services_WinRegistryUtils_deleteRegistryValue
    (JNIEnv *env, jclass cls, jint root, jint view, jstring key, jstring valueName)
{
    char dir[PATH_MAX], file[PATH_MAX];
    if (!key_dir(env, root, key, 0, dir))
        return;
    value_file(env, dir, valueName, file);
    unlink(file);
}

JNIEXPORT void JNICALL Java_com_bellano_ishield_services_WinRegistryUtils_createKey
    (JNIEnv *env, jclass cls, jint root, jint view, jstring key)
{
    char dir[PATH_MAX];
    key_dir(env, root, key, 1, dir);
}

JNIEXPORT void JNICALL Java_com_bellano_ishield_services_WinRegistryUtils_deleteKey
    (JNIEnv *env, jclass cls, jint root, jint view, jstring key)
{
    char dir[PATH_MAX], path[PATH_MAX];
    if (!key_dir(env, root, key, 0, dir))
        return;
    DIR *entries = opendir(dir);
    struct dirent *entry;
    int hasSubKeys = 0;
    while (entries != NULL && (entry = readdir(entries)) != NULL) {
        snprintf(path, sizeof(path), "%s/%s", dir, entry->d_name);
        if (entry->d_name[0] != '.' && is_dir(path))
            hasSubKeys = 1;
    }
    if (entries != NULL)
        closedir(entries);
    if (hasSubKeys)
        return;
    entries = opendir(dir);
    while (entries != NULL && (entry = readdir(entries)) != NULL) {
        snprintf(path, sizeof(path), "%s/%s", dir, entry->d_name);
        if (!is_dir(path))
            unlink(path);
    }
    if (entries != NULL)
        closedir(entries);
    rmdir(dir);
}

JNIEXPORT jboolean JNICALL Java_com_bellano_ishield_services_WinRegistryUtils_keyExists
    (JNIEnv *env, jclass cls, jint root, jint view, jstring key)
{
    char dir[PATH_MAX];
    return key_dir(env, root, key, 0, dir) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_bellano_ishield_services_WinRegistryUtils_valueExists
    (JNIEnv *env, jclass cls, jint root, jint view, jstring key, jstring valueName)
{
    char dir[PATH_MAX], file[PATH_MAX];
    if (!key_dir(env, root, key, 0, dir))
        return JNI_FALSE;
    value_file(env, dir, valueName, file);
    return access(file, F_OK) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL Java_com_bellano_ishield_services_WinRegistryUtils_getSubKeyNames
    (JNIEnv *env, jclass cls, jint root, jint view, jstring key)
{
    char dir[PATH_MAX], path[PATH_MAX];
    if (!key_dir(env, root, key, 0, dir))
        return NULL;
    char **names = NULL;
    int count = 0;
    DIR *entries = opendir(dir);
    struct dirent *entry;
    while (entries != NULL && (entry = readdir(entries)) != NULL) {
        snprintf(path, sizeof(path), "%s/%s", dir, entry->d_name);
        if (entry->d_name[0] != '.' && is_dir(path)) {
            names = realloc(names, (count + 1) * sizeof(char *));
            names[count++] = strdup(entry->d_name);
        }
    }
    if (entries != NULL)
        closedir(entries);
    qsort(names, count, sizeof(char *), compare_names);
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, names[i]));
        free(names[i]);
    }
    free(names);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_bellano_ishield_services_WinRegistryUtils_is64BitOS
    (JNIEnv *env, jclass cls)
{
    struct utsname name;
    return uname(&name) == 0 && strstr(name.machine, "64") != NULL ? JNI_TRUE : JNI_FALSE;
}
