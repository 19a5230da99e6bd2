// Stand-in for the maker's P2P http library libvfpphttp, which no registry here serves; only the JNI
// functions that com.fenvorix.VFPPHttp declares. Instead of reaching the peer through MQTT/STUN/TURN
// (the peer, target and those settings are not used), a request goes as plain HTTP/1.0 straight over TCP to the
// url's host and port, bounded by its timeout in seconds. States: 0 new, 1 requesting, 2 answered
// (the result holds "status" and "body"), 3 failed or closed.
#include <jni.h>
#include "jni_text.h"
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_HANDLES 256

typedef struct {
    jlong id;
    int state, closed, fd, status, has_thread;
    char *method, *url, *body; /* the request */
    int timeout;
    char *result;              /* the answer's body */
    size_t result_len;
    pthread_t thread;
} Client;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static Client *clients[MAX_HANDLES];
static jlong next_id = 1;

static Client *find(jlong id) {
    for (int i = 0; i < MAX_HANDLES; i++) if (id && clients[i] && clients[i]->id == id) return clients[i];
    return NULL;
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static int wait_fd(int fd, short events, long long deadline) {
    struct pollfd pf = {fd, events, 0};
    long long left = deadline - now_ms();
    return left > 0 && poll(&pf, 1, (int)left) > 0 ? pf.revents : 0;
}

/* Splits scheme://host[:port]/path; the scheme may be left out. */
static int parse_url(const char *url, char *host, size_t hn, char *port, size_t pn, const char **path) {
    const char *s = strstr(url, "://");
    int https = s && strncmp(url, "https", 5) == 0;
    s = s ? s + 3 : url;
    const char *end = s + strcspn(s, "/?#");
    const char *colon = NULL;
    if (*s == '[') {
        const char *rb = memchr(s, ']', end - s);
        if (!rb) return -1;
        snprintf(host, hn, "%.*s", (int)(rb - s - 1), s + 1);
        colon = rb[1] == ':' ? rb + 1 : NULL;
    } else {
        colon = memchr(s, ':', end - s);
        snprintf(host, hn, "%.*s", (int)((colon ? colon : end) - s), s);
    }
    if (colon) snprintf(port, pn, "%.*s", (int)(end - colon - 1), colon + 1);
    else snprintf(port, pn, "%s", https ? "443" : "80");
    *path = *end ? end : "/";
    return host[0] ? 0 : -1;
}

static int connect_to(Client *c, const char *host, const char *port, long long deadline) {
    struct addrinfo hints = {0}, *res, *a;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
    int fd = -1;
    for (a = res; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0) continue;
        fcntl(fd, F_SETFL, O_NONBLOCK);
        pthread_mutex_lock(&mu);
        c->fd = fd;
        int closed = c->closed;
        pthread_mutex_unlock(&mu);
        int err = 0;
        socklen_t len = sizeof err;
        if (closed || (connect(fd, a->ai_addr, a->ai_addrlen) < 0 && errno != EINPROGRESS) ||
            !(wait_fd(fd, POLLOUT, deadline) & POLLOUT) || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) < 0 || err) {
            pthread_mutex_lock(&mu);
            c->fd = -1;
            pthread_mutex_unlock(&mu);
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

static void *run_request(void *arg) {
    Client *c = arg;
    long long deadline = now_ms() + c->timeout * 1000LL;
    char host[256], port[16], *req = NULL, *buf = NULL;
    const char *path;
    size_t len = 0, cap = 0;
    int status = 0, fd = -1;
    if (parse_url(c->url, host, sizeof host, port, sizeof port, &path) == 0 &&
        (fd = connect_to(c, host, port, deadline)) >= 0) {
        size_t bl = strlen(c->body);
        size_t rl = strlen(c->method) + strlen(path) + strlen(host) + bl + 128;
        req = malloc(rl);
        rl = snprintf(req, rl, "%s %s HTTP/1.0\r\nHost: %s:%s\r\nContent-Length: %zu\r\nConnection: close\r\n\r\n%s",
                      c->method, path, host, port, bl, c->body);
        size_t sent = 0;
        while (sent < rl && (wait_fd(fd, POLLOUT, deadline) & POLLOUT)) {
            ssize_t n = send(fd, req + sent, rl - sent, MSG_NOSIGNAL);
            if (n <= 0) break;
            sent += n;
        }
        long long want = -1; /* header and body length once Content-Length is known */
        int done = 0;
        while (!done && sent == rl && (wait_fd(fd, POLLIN, deadline) & (POLLIN | POLLHUP | POLLERR))) {
            if (cap - len < 4096) buf = realloc(buf, cap = cap * 2 + 8192);
            ssize_t n = recv(fd, buf + len, cap - len - 1, 0);
            if (n < 0) break;
            len += n;
            buf[len] = 0;
            char *he = strstr(buf, "\r\n\r\n");
            for (char *h = strchr(buf, '\n'); he && want < 0 && h && h < he; h = strchr(h + 1, '\n'))
                if (strncasecmp(h + 1, "Content-Length:", 15) == 0) want = (he + 4 - buf) + atoll(h + 16);
            done = n == 0 || (want >= 0 && (long long)len >= want);
        }
        char *sp = done && strncmp(buf, "HTTP/", 5) == 0 && strstr(buf, "\r\n\r\n") ? strchr(buf, ' ') : NULL;
        status = sp ? atoi(sp + 1) : 0;
    }
    pthread_mutex_lock(&mu);
    if (fd >= 0) close(fd);
    c->fd = -1;
    if (status > 0 && !c->closed) {
        char *b = strstr(buf, "\r\n\r\n") + 4;
        c->result_len = len - (b - buf);
        c->result = malloc(c->result_len + 1);
        memcpy(c->result, b, c->result_len);
        c->status = status;
        c->state = 2;
    } else {
        c->state = 3;
    }
    pthread_mutex_unlock(&mu);
    free(req);
    free(buf);
    return NULL;
}

/* Stops a running request: shuts its socket down and waits for its thread. Called without mu. */
static void stop_request(Client *c) {
    pthread_mutex_lock(&mu);
    int has = c->has_thread;
    if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    c->has_thread = 0;
    pthread_mutex_unlock(&mu);
    if (has) pthread_join(c->thread, NULL);
}

JNIEXPORT jlong JNICALL Java_com_fenvorix_VFPPHttp_phCreateFromJNI(JNIEnv *env, jobject o, jstring peer, jstring target,
        jstring mqttHost, jint mqttPort, jstring mqttUser, jstring mqttPass, jstring mqttTopic, jstring stunHost,
        jint stunPort, jstring turnHost, jint turnPort, jstring turnUser, jstring turnPass, jstring mqttId, jboolean tls) {
    Client *c = calloc(1, sizeof(Client));
    c->fd = -1;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < MAX_HANDLES; i++)
        if (!clients[i]) { clients[i] = c; c->id = next_id++; break; }
    jlong id = c->id;
    pthread_mutex_unlock(&mu);
    if (!id) free(c);
    return id;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPPHttp_phRequestFromJNI(JNIEnv *env, jobject o, jlong ptr, jstring method,
        jstring url, jstring body, jint timeout) {
    pthread_mutex_lock(&mu);
    Client *c = find(ptr);
    pthread_mutex_unlock(&mu);
    if (!c) return;
    stop_request(c);
    pthread_mutex_lock(&mu);
    free(c->method); free(c->url); free(c->body); free(c->result);
    c->method = jdup(env, method);
    c->url = jdup(env, url);
    c->body = jdup(env, body);
    c->result = NULL;
    c->result_len = 0;
    c->status = 0;
    c->timeout = timeout;
    if (c->closed) {
        c->state = 3;
    } else {
        c->state = 1;
        c->has_thread = pthread_create(&c->thread, NULL, run_request, c) == 0;
        if (!c->has_thread) c->state = 3;
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL Java_com_fenvorix_VFPPHttp_phGetStateFromJNI(JNIEnv *env, jobject o, jlong ptr) {
    pthread_mutex_lock(&mu);
    Client *c = find(ptr);
    int s = c ? c->state : 3;
    pthread_mutex_unlock(&mu);
    return s;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPPHttp_phGetResultFromJNI(JNIEnv *env, jobject o, jlong ptr, jobject map) {
    pthread_mutex_lock(&mu);
    Client *c = find(ptr);
    int status = c ? c->status : 0;
    jbyteArray bytes = NULL;
    if (c && c->state == 2) {
        bytes = (*env)->NewByteArray(env, c->result_len);
        (*env)->SetByteArrayRegion(env, bytes, 0, c->result_len, (const jbyte *)c->result);
    }
    pthread_mutex_unlock(&mu);
    if (!bytes) return;
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jobject body = (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V"), bytes, cs);
    if ((*env)->ExceptionCheck(env)) return;
    jclass ic = (*env)->FindClass(env, "java/lang/Integer");
    jobject st = (*env)->CallStaticObjectMethod(env, ic, (*env)->GetStaticMethodID(env, ic, "valueOf", "(I)Ljava/lang/Integer;"), status);
    if ((*env)->ExceptionCheck(env)) return;
    jmethodID put = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/Map"), "put",
                                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, "status"), st);
    if (!(*env)->ExceptionCheck(env)) (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, "body"), body);
    (*env)->ExceptionCheck(env);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPPHttp_phCloseFromJNI(JNIEnv *env, jobject o, jlong ptr) {
    pthread_mutex_lock(&mu);
    Client *c = find(ptr);
    if (c) {
        c->closed = 1;
        c->state = 3;
        if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPPHttp_phDisposeFromJNI(JNIEnv *env, jobject o, jlong ptr) {
    pthread_mutex_lock(&mu);
    Client *c = find(ptr);
    for (int i = 0; c && i < MAX_HANDLES; i++) if (clients[i] == c) clients[i] = NULL;
    if (c) c->closed = 1;
    pthread_mutex_unlock(&mu);
    if (!c) return;
    stop_request(c);
    free(c->method); free(c->url); free(c->body); free(c->result);
    free(c);
}
