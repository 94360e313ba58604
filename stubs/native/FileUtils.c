/*
 * Stand-in for the native FileUtils library (Windows file calls) that
 * com.bellano.ishield.services.WinFileUtils loads from its service's home folder. It does the
 * work on this machine: a library in use is replaced by writing the new one beside it and renaming
 * it over the old one, so a process that has the old one open keeps it. Only the methods the
 * project calls are here.
 */
#include "jniutil.h"
#include <fcntl.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <unistd.h>

/*
 * Writes the content of from to a new file beside to, with the mode given, and renames it over
 * to. Returns 0 on failure, with errno set.
 */
static int replace_file(const char *from, const char *to, mode_t mode)
{
    char temp[PATH_MAX], buf[8192];
    snprintf(temp, sizeof(temp), "%s.XXXXXX", to);
    int in = open(from, O_RDONLY);
    if (in < 0)
        return 0;
    int out = mkstemp(temp);
    ssize_t count = out < 0 ? -1 : 0;
    while (out >= 0 && (count = read(in, buf, sizeof(buf))) > 0) {
        if (write(out, buf, count) != count) {
            count = -1;
            break;
        }
    }
    close(in);
    if (out < 0)
        return 0;
    int ok = count == 0 && fchmod(out, mode) == 0;
    ok = close(out) == 0 && ok && rename(temp, to) == 0;
    if (!ok)
        unlink(temp);
    return ok;
}

JNIEXPORT void JNICALL Java_com_bellano_ishield_services_WinFileUtils_updateDLL(JNIEnv *env, jclass cls, jstring oldDLLPath, jstring newDLLPath)
{
    char oldDLL[PATH_MAX], newDLL[PATH_MAX];
    struct stat st;
    utf(env, oldDLLPath, oldDLL, sizeof(oldDLL));
    utf(env, newDLLPath, newDLL, sizeof(newDLL));
    if (stat(oldDLL, &st) != 0 || !replace_file(newDLL, oldDLL, st.st_mode & 07777))
        throw_io(env, "Failed to replace", oldDLL);
}
