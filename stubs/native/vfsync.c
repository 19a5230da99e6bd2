// Stand-in for the maker's P2P sync library libvfsync, which no registry here serves; only the JNI
// functions that com.fenvorix.VFSync declares. The peer's store is a folder on this machine: the
// VFSYNC_STORE_DIR environment variable, or "vfsync-store" in the temporary folder ($TMPDIR, else
// /tmp). sync copies the local file to <store>/<album>/<last part of the url>, download copies it
// back, remove deletes it. The peer and the MQTT/STUN/TURN settings are not used.
// States: 0 new, 2 the last operation succeeded, 3 it failed or the client is closed.
#include <jni.h>
#include "jni_text.h"
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_HANDLES 256

typedef struct {
    jlong id;
    char store[4096];
    int state, closed;
} Client;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static Client *clients[MAX_HANDLES];
static jlong next_id = 1;

static Client *find(jlong id) {
    for (int i = 0; i < MAX_HANDLES; i++) if (id && clients[i] && clients[i]->id == id) return clients[i];
    return NULL;
}

/* mkdir -p */
static int make_dirs(const char *dir) {
    char p[8192];
    snprintf(p, sizeof p, "%s", dir);
    for (char *s = p + 1; *s; s++)
        if (*s == '/') { *s = 0; mkdir(p, 0755); *s = '/'; }
    return mkdir(p, 0755) == 0 || errno == EEXIST ? 0 : -1;
}

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (!in) return -1;
    FILE *out = fopen(to, "wb");
    if (!out) { fclose(in); return -1; }
    char buf[65536];
    size_t n;
    int rc = 0;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0)
        if (fwrite(buf, 1, n, out) != n) rc = -1;
    if (ferror(in)) rc = -1;
    fclose(in);
    return fclose(out) || rc ? -1 : 0;
}

/* The url's last part, without query or fragment; "" when there is none. */
static void last_part(const char *url, char *name, size_t n) {
    size_t end = strcspn(url, "?#");
    const char *s = url;
    for (const char *q = url; q < url + end; q++) if (*q == '/') s = q + 1;
    snprintf(name, n, "%.*s", (int)(url + end - s), s);
}

/* Finds <store>/<album>/<name> over every album. */
static int find_stored(Client *c, const char *name, char *path, size_t n) {
    DIR *d = opendir(c->store);
    struct dirent *e;
    struct stat st;
    int found = 0;
    while (d && !found && (e = readdir(d)) != NULL) {
        if (e->d_name[0] == '.') continue;
        snprintf(path, n, "%s/%s/%s", c->store, e->d_name, name);
        found = stat(path, &st) == 0 && S_ISREG(st.st_mode);
    }
    if (d) closedir(d);
    return found;
}

JNIEXPORT jlong JNICALL Java_com_fenvorix_VFSync_scCreateFromJNI(JNIEnv *env, jobject o, jstring peer, jstring mqttHost,
        jint mqttPort, jstring mqttUser, jstring mqttPass, jstring mqttTopic, jstring stunHost, jint stunPort,
        jstring turnHost, jint turnPort, jstring turnUser, jstring turnPass) {
    Client *c = calloc(1, sizeof(Client));
    const char *dir = getenv("VFSYNC_STORE_DIR"), *tmp = getenv("TMPDIR");
    if (dir && *dir) snprintf(c->store, sizeof c->store, "%s", dir);
    else snprintf(c->store, sizeof c->store, "%s/vfsync-store", tmp && *tmp ? tmp : "/tmp");
    pthread_mutex_lock(&mu);
    for (int i = 0; i < MAX_HANDLES; i++)
        if (!clients[i]) { clients[i] = c; c->id = next_id++; break; }
    jlong id = c->id;
    pthread_mutex_unlock(&mu);
    if (!id) free(c);
    return id;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFSync_scSyncFromJNI(JNIEnv *env, jobject o, jlong ptr, jstring url, jstring album,
        jstring filePath) {
    char *u = jdup(env, url), *a = jdup(env, album), *f = jdup(env, filePath), name[1024], dir[8192], dest[9216];
    pthread_mutex_lock(&mu);
    Client *c = find(ptr);
    if (c) {
        last_part(u, name, sizeof name);
        snprintf(dir, sizeof dir, "%s/%s", c->store, a);
        c->state = !c->closed && name[0] && a[0] && make_dirs(dir) == 0 &&
                   snprintf(dest, sizeof dest, "%s/%s", dir, name) > 0 && copy_file(f, dest) == 0 ? 2 : 3;
    }
    pthread_mutex_unlock(&mu);
    free(u); free(a); free(f);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFSync_scDownloadFromJNI(JNIEnv *env, jobject o, jlong ptr, jstring url,
        jstring filePath) {
    char *u = jdup(env, url), *f = jdup(env, filePath), name[1024], src[8192];
    pthread_mutex_lock(&mu);
    Client *c = find(ptr);
    if (c) {
        last_part(u, name, sizeof name);
        c->state = !c->closed && name[0] && find_stored(c, name, src, sizeof src) && copy_file(src, f) == 0 ? 2 : 3;
    }
    pthread_mutex_unlock(&mu);
    free(u); free(f);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFSync_scRemoveFromJNI(JNIEnv *env, jobject o, jlong ptr, jstring url) {
    char *u = jdup(env, url), name[1024], path[8192];
    pthread_mutex_lock(&mu);
    Client *c = find(ptr);
    if (c) {
        last_part(u, name, sizeof name);
        c->state = !c->closed && name[0] && find_stored(c, name, path, sizeof path) && unlink(path) == 0 ? 2 : 3;
    }
    pthread_mutex_unlock(&mu);
    free(u);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFSync_scCloseFromJNI(JNIEnv *env, jobject o, jlong ptr) {
    pthread_mutex_lock(&mu);
    Client *c = find(ptr);
    if (c) { c->closed = 1; c->state = 3; }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL Java_com_fenvorix_VFSync_scGetStateFromJNI(JNIEnv *env, jobject o, jlong ptr) {
    pthread_mutex_lock(&mu);
    Client *c = find(ptr);
    int s = c ? c->state : 3;
    pthread_mutex_unlock(&mu);
    return s;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFSync_scDisposeFromJNI(JNIEnv *env, jobject o, jlong ptr) {
    pthread_mutex_lock(&mu);
    Client *c = find(ptr);
    for (int i = 0; c && i < MAX_HANDLES; i++) if (clients[i] == c) clients[i] = NULL;
    pthread_mutex_unlock(&mu);
    free(c);
}
