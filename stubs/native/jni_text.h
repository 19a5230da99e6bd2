// Part of the native stand-ins in stubs/native (libfenvorix, libvfpphttp, libvfsync): the one helper
// the three share, a C copy of a Java string.
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* A malloc'd copy of s, "" for null; the caller frees it. */
static char *jdup(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *r = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}
