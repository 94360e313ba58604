/*
 * Stand-in for the native ShellLink library (Windows shell links, .lnk files) that
 * com.bellano.io.win32.ShellLink loads. On this machine a shell link is a small UTF-8 text file
 * naming its target, one "key=value" line each for target, workingDirectory, arguments and
 * description, as the framework stand-in's desktopService writes shortcuts. Only the methods the
 * project calls are here.
 */
#include "jniutil.h"

JNIEXPORT jobject JNICALL Java_com_bellano_io_win32_ShellLink_resolveShellLink(JNIEnv *env, jclass cls, jobject linkFile)
{
    jclass fileClass = (*env)->FindClass(env, "java/io/File");
    jstring pathString = (jstring) (*env)->CallObjectMethod(env, linkFile, (*env)->GetMethodID(env, fileClass, "getAbsolutePath", "()Ljava/lang/String;"));
    char path[PATH_MAX], line[PATH_MAX + 64];
    utf(env, pathString, path, sizeof(path));
    FILE *in = fopen(path, "r");
    if (in == NULL) {
        throw_io(env, "Failed to read the shell link", path);
        return NULL;
    }
    static const char *keys[4] = { "target", "workingDirectory", "arguments", "description" };
    jstring values[4] = { NULL, NULL, NULL, NULL };
    while (fgets(line, sizeof(line), in) != NULL) {
        line[strcspn(line, "\r\n")] = 0;
        char *equals = strchr(line, '=');
        for (int i = 0; i < 4 && equals != NULL; i++) {
            if (strlen(keys[i]) == (size_t) (equals - line) && strncmp(line, keys[i], equals - line) == 0)
                values[i] = (*env)->NewStringUTF(env, equals + 1);
        }
    }
    fclose(in);
    for (int i = 0; i < 4; i++) {
        if (values[i] == NULL)
            values[i] = (*env)->NewStringUTF(env, "");
    }
    jmethodID create = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/io/File;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    return (*env)->NewObject(env, cls, create, linkFile, values[0], values[1], values[2], values[3]);
}
