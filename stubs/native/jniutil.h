/*
 * Helpers shared by the native stand-ins in this folder (each .c is built into its own library).
 */
#ifndef JNIUTIL_H
#define JNIUTIL_H

#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>

/* Throws java.io.IOException "<what> <path>: <the system's error text>". */
static inline void throw_io(JNIEnv *env, const char *what, const char *path)
{
    char message[PATH_MAX + 256];
    snprintf(message, sizeof(message), "%s %s: %s", what, path, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

/* Copies the Java system property into out; returns 0 when it is not set. */
static inline int system_property(JNIEnv *env, const char *name, char *out, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, name));
    if (value == NULL)
        return 0;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return 1;
}

/* Copies the Java string into out ("" for null). */
static inline void utf(JNIEnv *env, jstring s, char *out, size_t size)
{
    const char *chars = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    snprintf(out, size, "%s", chars);
    if (s != NULL)
        (*env)->ReleaseStringUTFChars(env, s, chars);
}

#endif
