// Stand-in for the maker's media engine library libfenvorix (player and logger), which no registry
// here serves; only the JNI functions that com.fenvorix.VFPlayer and com.fenvorix.VFlogger declare.
// It decodes nothing: each player keeps the state its calls give it (url, play state and clock,
// speed, mute, microphone, voice, headers, frames handed in, recordings, downloads) and queues the
// events the Kotlin polling loop reads. Every call it handles becomes a log line for the loggers,
// except the ones made each polling tick or each frame (next event, copy frame, audio and video
// frames), which are counted in the statistics instead.
#include <jni.h>
#include "jni_text.h"
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_HANDLES 256
#define MAX_CHANNELS 16

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;     /* players */
static pthread_mutex_t log_mu = PTHREAD_MUTEX_INITIALIZER; /* loggers; taken after mu */
static jlong next_id = 1;

/* ------------------------------------------------------------------ logger */

typedef struct Line { struct Line *next; char text[]; } Line;
typedef struct { jlong id; int callback; Line *head, *tail; } Logger;
static Logger loggers[MAX_HANDLES];
static char *log_config;

static Logger *find_logger(jlong id) {
    for (int i = 0; i < MAX_HANDLES; i++) if (id && loggers[i].id == id) return &loggers[i];
    return NULL;
}

static void append_line(Logger *l, const char *text) {
    Line *n = malloc(sizeof(Line) + strlen(text) + 1);
    n->next = NULL;
    strcpy(n->text, text);
    if (l->tail) l->tail->next = n; else l->head = n;
    l->tail = n;
}

/* One line for each call the engine handles, to every logger whose callback is set. */
static void engine_log(const char *fmt, ...) {
    char buf[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&log_mu);
    for (int i = 0; i < MAX_HANDLES; i++)
        if (loggers[i].id && loggers[i].callback) append_line(&loggers[i], buf);
    pthread_mutex_unlock(&log_mu);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFlogger_vfpSetConfigFromJNI(JNIEnv *env, jobject o, jstring args) {
    char *a = jdup(env, args);
    pthread_mutex_lock(&log_mu);
    free(log_config);
    log_config = a;
    pthread_mutex_unlock(&log_mu);
    engine_log("logger: config set to %s", a);
}

JNIEXPORT jlong JNICALL Java_com_fenvorix_VFlogger_vfpCreateLoggerJNI(JNIEnv *env, jobject o) {
    jlong id = 0;
    pthread_mutex_lock(&log_mu);
    for (int i = 0; i < MAX_HANDLES; i++)
        if (!loggers[i].id) { memset(&loggers[i], 0, sizeof(Logger)); loggers[i].id = id = next_id++; break; }
    pthread_mutex_unlock(&log_mu);
    engine_log("logger %lld: created", (long long)id);
    return id;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFlogger_vfpSetLogCallbackJNI(JNIEnv *env, jobject o, jlong vap) {
    pthread_mutex_lock(&log_mu);
    Logger *l = find_logger(vap);
    if (l && !l->callback) {
        char buf[1024];
        l->callback = 1;
        snprintf(buf, sizeof buf, "logger %lld: callback set, config %s", (long long)vap,
                 log_config ? log_config : "(none)");
        append_line(l, buf);
    }
    pthread_mutex_unlock(&log_mu);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFlogger_vfpDestroyLoggerFromJNI(JNIEnv *env, jobject o, jlong vap) {
    pthread_mutex_lock(&log_mu);
    Logger *l = find_logger(vap);
    if (l) {
        while (l->head) { Line *n = l->head->next; free(l->head); l->head = n; }
        memset(l, 0, sizeof(Logger));
    }
    pthread_mutex_unlock(&log_mu);
    engine_log("logger %lld: destroyed", (long long)vap);
}

/* Moves every pending line into the list; a list left empty means no event. */
JNIEXPORT void JNICALL Java_com_fenvorix_VFlogger_vfpGetNextLoggerEventFromJNI(JNIEnv *env, jobject o, jlong vap, jobject list) {
    pthread_mutex_lock(&log_mu);
    Logger *l = find_logger(vap);
    Line *lines = l ? l->head : NULL;
    if (l) l->head = l->tail = NULL;
    pthread_mutex_unlock(&log_mu);
    jmethodID add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "add", "(Ljava/lang/Object;)Z");
    while (lines) {
        Line *n = lines->next;
        jstring s = (*env)->NewStringUTF(env, lines->text);
        if (!(*env)->ExceptionCheck(env)) (*env)->CallBooleanMethod(env, list, add, s);
        (*env)->ExceptionCheck(env);
        (*env)->DeleteLocalRef(env, s);
        free(lines);
        lines = n;
    }
}

/* ------------------------------------------------------------------ player */

typedef struct Event {
    struct Event *next;
    int state, error, width, height, duration;
    char description[1024];
} Event;

typedef struct {
    jlong id;
    int surfaces, channels;
    char *lib_dir, *url, *description;
    int state; /* 0 none, 1 initialized, 2 playing, 3 paused, 4 closed or failed */
    int width, height, duration, start;
    double pos, since, speed; /* play clock in seconds: pos at time since, running in state 2 */
    int muted, mic, voice, audio_device, keep_ratio, headers, ptz_count, control_count;
    float ratio;
    long long audio_bytes, video_bytes, frames_copied;
    long video_frames;
    int v_width, v_height, v_format, v_rotation;
    unsigned v_sum;
    FILE *rec[MAX_CHANNELS];
    int download_percent;
    Event *head, *tail;
} Player;

static Player *players[MAX_HANDLES];

static Player *find_player(jlong id) {
    for (int i = 0; i < MAX_HANDLES; i++) if (id && players[i] && players[i]->id == id) return players[i];
    return NULL;
}

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static double play_pos(Player *p) {
    return p->pos + (p->state == 2 ? (now() - p->since) * p->speed : 0);
}

/* Folds the running clock into pos before the state or speed changes. */
static void fold_clock(Player *p) {
    p->pos = play_pos(p);
    p->since = now();
}

static void set_str(char **dst, const char *src) {
    free(*dst);
    *dst = strdup(src);
}

static void push_event(Player *p, int state, int error, const char *fmt, ...) {
    Event *e = calloc(1, sizeof(Event));
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(e->description, sizeof e->description, fmt, ap);
    va_end(ap);
    e->state = p->state = state;
    e->error = error;
    e->width = p->width;
    e->height = p->height;
    e->duration = p->duration;
    set_str(&p->description, e->description);
    if (p->tail) p->tail->next = e; else p->head = e;
    p->tail = e;
}

/* Integer value of key=... in a query or argument string ("a=1&b=2", "a=1;b=2", "a=1 b=2"). */
static int param_int(const char *s, const char *key, int def) {
    size_t k = strlen(key);
    for (const char *q = s; (q = strstr(q, key)) != NULL; q++)
        if ((q == s || strchr("?&;, ", q[-1])) && q[k] == '=') return atoi(q + k + 1);
    return def;
}

static const char *local_path(const char *url) {
    if (strncmp(url, "file://", 7) == 0) return url + 7;
    return url[0] == '/' ? url : NULL;
}

/* Width and height from a BMP or PNG header, as captures of this engine are BMP files. */
static void image_size(const char *path, int *w, int *h) {
    unsigned char b[26];
    FILE *f = fopen(path, "rb");
    if (!f) return;
    if (fread(b, 1, sizeof b, f) == sizeof b) {
        if (b[0] == 'B' && b[1] == 'M') {
            *w = abs((int)(b[18] | b[19] << 8 | b[20] << 16 | (unsigned)b[21] << 24));
            *h = abs((int)(b[22] | b[23] << 8 | b[24] << 16 | (unsigned)b[25] << 24));
        } else if (memcmp(b, "\x89PNG", 4) == 0) {
            *w = b[16] << 24 | b[17] << 16 | b[18] << 8 | b[19];
            *h = b[20] << 24 | b[21] << 16 | b[22] << 8 | b[23];
        }
    }
    fclose(f);
}

/* A plain 24-bit BMP of the asked size, mid grey. */
static int write_bmp(const char *path, int w, int h) {
    if (w <= 0 || h <= 0) return -1;
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    int row = (w * 3 + 3) & ~3;
    unsigned size = 54 + (unsigned)row * h;
    unsigned char hd[54] = {'B', 'M'};
    unsigned v[] = {size, 0, 54, 40, (unsigned)w, (unsigned)h};
    for (int i = 0; i < 6; i++) for (int j = 0; j < 4; j++) hd[2 + i * 4 + j] = v[i] >> (8 * j);
    hd[26] = 1;
    hd[28] = 24;
    fwrite(hd, 1, 54, f);
    unsigned char *line = calloc(1, row);
    memset(line, 0x80, w * 3);
    for (int y = 0; y < h; y++) fwrite(line, 1, row, f);
    free(line);
    return fclose(f);
}

static void json_str(char *dst, size_t n, const char *s) {
    size_t i = 0;
    dst[i++] = '"';
    for (; *s && i + 8 < n; s++) {
        if (*s == '"' || *s == '\\') { dst[i++] = '\\'; dst[i++] = *s; }
        else if ((unsigned char)*s < 0x20) i += snprintf(dst + i, n - i, "\\u%04x", *s);
        else dst[i++] = *s;
    }
    dst[i++] = '"';
    dst[i] = 0;
}

#define PLAYER(vap)                          \
    pthread_mutex_lock(&mu);                 \
    Player *p = find_player(vap);            \
    if (!p) { pthread_mutex_unlock(&mu); return; }

#define PLAYER_OR(vap, value)                \
    pthread_mutex_lock(&mu);                 \
    Player *p = find_player(vap);            \
    if (!p) { pthread_mutex_unlock(&mu); return value; }

#define DONE pthread_mutex_unlock(&mu)

JNIEXPORT jlong JNICALL Java_com_fenvorix_VFPlayer_vfpCreateFromJNI(JNIEnv *env, jobject o, jobject s0, jobject s1,
        jobject s2, jobject s3, jint num, jstring nativeLibDir) {
    Player *p = calloc(1, sizeof(Player));
    p->surfaces = (s0 != NULL) + (s1 != NULL) + (s2 != NULL) + (s3 != NULL);
    p->channels = num;
    p->lib_dir = jdup(env, nativeLibDir);
    p->url = strdup("");
    p->description = strdup("");
    p->speed = 1;
    p->mic = 1;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < MAX_HANDLES; i++)
        if (!players[i]) { players[i] = p; p->id = next_id++; break; }
    jlong id = p->id;
    if (!id) free(p);
    else engine_log("player %lld: created, %d channels, %d surfaces, lib dir %s", (long long)id, num, p->surfaces, p->lib_dir);
    DONE;
    return id;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpDestroyFromJNI(JNIEnv *env, jobject o, jlong vap) {
    PLAYER(vap);
    for (int i = 0; i < MAX_HANDLES; i++) if (players[i] == p) players[i] = NULL;
    for (int c = 0; c < MAX_CHANNELS; c++) if (p->rec[c]) fclose(p->rec[c]);
    while (p->head) { Event *n = p->head->next; free(p->head); p->head = n; }
    free(p->lib_dir); free(p->url); free(p->description);
    free(p);
    engine_log("player %lld: destroyed", (long long)vap);
    DONE;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpOpenFromJNI(JNIEnv *env, jobject o, jlong vap, jstring jurl,
        jstring jarg, jint start, jboolean cache, jstring jmqttHost, jint mqttPort, jstring jmqttUser, jstring jmqttPass,
        jstring jmqttTopic, jstring jstunHost, jint stunPort, jstring jturnHost, jint turnPort, jstring jturnUser,
        jstring jturnPass, jstring jkeyUrl, jstring jproxy, jboolean hwDecode, jboolean deNoise, jstring jmqttId,
        jboolean tls) {
    PLAYER(vap);
    char *url = jdup(env, jurl), *arg = jdup(env, jarg), *mqttHost = jdup(env, jmqttHost), *mqttTopic = jdup(env, jmqttTopic);
    char *mqttId = jdup(env, jmqttId), *stunHost = jdup(env, jstunHost), *turnHost = jdup(env, jturnHost);
    char *keyUrl = jdup(env, jkeyUrl), *proxy = jdup(env, jproxy);
    engine_log("player %lld: open url=%s arg=%s start=%d cache=%d mqtt=%s:%d topic=%s id=%s stun=%s:%d turn=%s:%d "
               "key_url=%s proxy=%s hw_decode=%d denoise=%d tls=%d", (long long)vap, url, arg, start, cache, mqttHost,
               mqttPort, mqttTopic, mqttId, stunHost, stunPort, turnHost, turnPort, keyUrl, proxy, hwDecode, deNoise, tls);
    set_str(&p->url, url);
    const char *path = local_path(url);
    FILE *f = path ? fopen(path, "rb") : NULL;
    int err = url[0] == 0 ? EINVAL : (path && !f) ? errno : 0;
    if (f) fclose(f);
    if (err) {
        p->width = p->height = p->duration = 0;
        push_event(p, 4, err, "cannot open '%s': %s", url, url[0] ? strerror(err) : "empty url");
    } else {
        p->width = param_int(arg, "width", param_int(url, "width", 0));
        p->height = param_int(arg, "height", param_int(url, "height", 0));
        p->duration = param_int(arg, "duration", param_int(url, "duration", 0));
        if (path && (!p->width || !p->height)) image_size(path, &p->width, &p->height);
        p->start = start;
        p->pos = start;
        p->speed = 1;
        push_event(p, 1, 0, "opened %s: %dx%d, duration %d, start %d, cache %s, %s decode, denoise %s%s%s",
                   url, p->width, p->height, p->duration, start, cache ? "on" : "off", hwDecode ? "hw" : "sw",
                   deNoise ? "on" : "off", mqttHost[0] ? ", via mqtt " : "", mqttHost);
        p->since = now();
        push_event(p, 2, 0, "playing %s from %d", url, start);
    }
    DONE;
    free(url); free(arg); free(mqttHost); free(mqttTopic); free(mqttId); free(stunHost); free(turnHost);
    free(keyUrl); free(proxy);
}

/* The name of a queued state, 1 to 4. */
static const char *event_name(int state) {
    static const char *names[] = {"", "initialized", "playing", "paused", "completed"};
    return names[state];
}

/* Fills the map with the next queued event; the map stays empty when there is none. */
JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpGetNextEventFromJNI(JNIEnv *env, jobject o, jlong vap, jobject map) {
    PLAYER(vap);
    Event *e = p->head;
    if (e) { p->head = e->next; if (!p->head) p->tail = NULL; }
    DONE;
    if (!e) return;
    char num[5][16];
    snprintf(num[0], 16, "%d", e->state);
    snprintf(num[1], 16, "%d", e->error);
    snprintf(num[2], 16, "%d", e->width);
    snprintf(num[3], 16, "%d", e->height);
    snprintf(num[4], 16, "%d", e->duration);
    const char *kv[][2] = {{"event", event_name(e->state)}, {"state", num[0]},
                           {"error_code", num[1]}, {"width", num[2]}, {"height", num[3]}, {"duration", num[4]},
                           {"description", e->description}};
    jmethodID put = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/Map"), "put",
                                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    for (int i = 0; i < 7; i++) {
        jstring k = (*env)->NewStringUTF(env, kv[i][0]), v = (*env)->NewStringUTF(env, kv[i][1]);
        jobject old = (*env)->ExceptionCheck(env) ? NULL : (*env)->CallObjectMethod(env, map, put, k, v);
        (*env)->ExceptionCheck(env);
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
        if (old) (*env)->DeleteLocalRef(env, old);
    }
    free(e);
}

/* Called by the polling loop every tick while playing: counts the frames handed to the surfaces. */
JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpCheckAndCopyNewFrameFromJNI(JNIEnv *env, jobject o, jlong vap) {
    PLAYER(vap);
    if (p->state == 2) p->frames_copied++;
    DONE;
}

/* play, pause and close: a player that is open moves to state, at its current position. */
static void change_state(jlong vap, const char *call, int state, const char *verb) {
    PLAYER(vap);
    engine_log("player %lld: %s", (long long)vap, call);
    if (p->state >= 1 && p->state <= 3) {
        fold_clock(p);
        push_event(p, state, 0, "%s %s at %d", verb, p->url, (int)p->pos);
    }
    DONE;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpPlayFromJNI(JNIEnv *env, jobject o, jlong vap) {
    change_state(vap, "play", 2, "playing");
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpPauseFromJNI(JNIEnv *env, jobject o, jlong vap) {
    change_state(vap, "pause", 3, "paused");
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpCloseFromJNI(JNIEnv *env, jobject o, jlong vap) {
    change_state(vap, "close", 4, "closed");
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpSeekFromJNI(JNIEnv *env, jobject o, jlong vap, jlong time) {
    PLAYER(vap);
    engine_log("player %lld: seek %lld", (long long)vap, (long long)time);
    p->pos = time;
    p->since = now();
    DONE;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpSetPlaySpeedFromJNI(JNIEnv *env, jobject o, jlong vap, jdouble speed,
        jboolean skip) {
    PLAYER(vap);
    engine_log("player %lld: play speed %.2f skip %d", (long long)vap, speed, skip);
    fold_clock(p);
    p->speed = speed;
    DONE;
}

JNIEXPORT jint JNICALL Java_com_fenvorix_VFPlayer_vfpGetCurrentPlayTs(JNIEnv *env, jobject o, jlong vap, jboolean absolute) {
    PLAYER_OR(vap, 0);
    jint ts = p->state == 0 ? 0 : (jint)(play_pos(p) - (absolute ? 0 : p->start));
    engine_log("player %lld: current play ts%s %d", (long long)vap, absolute ? " (absolute)" : "", ts);
    DONE;
    return ts;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpToggleMuteFromJNI(JNIEnv *env, jobject o, jlong vap) {
    PLAYER(vap);
    p->muted = !p->muted;
    engine_log("player %lld: mute %s", (long long)vap, p->muted ? "on" : "off");
    DONE;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpPtzFromJNI(JNIEnv *env, jobject o, jlong vap, jstring direction) {
    PLAYER(vap);
    char *d = jdup(env, direction);
    engine_log("player %lld: ptz %s", (long long)vap, d);
    p->ptz_count++;
    DONE;
    free(d);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpRtcontrolFromJNI(JNIEnv *env, jobject o, jlong vap, jstring control) {
    PLAYER(vap);
    char *c = jdup(env, control);
    engine_log("player %lld: rtcontrol %s", (long long)vap, c);
    p->control_count++;
    DONE;
    free(c);
}

static void write_image(JNIEnv *env, jlong vap, const char *what, jstring path, jint width, jint height, jint channel) {
    PLAYER(vap);
    char *f = jdup(env, path);
    int w = width > 0 ? width : p->width, h = height > 0 ? height : p->height;
    int rc = write_bmp(f, w, h);
    engine_log("player %lld: %s channel %d %dx%d to %s: %s", (long long)vap, what, channel, w, h, f, rc ? "failed" : "done");
    DONE;
    free(f);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpCaptureFromJNI(JNIEnv *env, jobject o, jlong vap, jstring path,
        jint width, jint height, jint channel) {
    write_image(env, vap, "capture", path, width, height, channel);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpDownloadScaled(JNIEnv *env, jobject o, jlong vap, jstring path,
        jint width, jint height, jint channel) {
    write_image(env, vap, "download scaled", path, width, height, channel);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpStartRecordingFromJNI(JNIEnv *env, jobject o, jlong vap, jstring path,
        jint channel) {
    PLAYER(vap);
    char *f = jdup(env, path);
    if (channel >= 0 && channel < MAX_CHANNELS) {
        if (p->rec[channel]) fclose(p->rec[channel]);
        p->rec[channel] = fopen(f, "wb");
    }
    engine_log("player %lld: start recording channel %d to %s: %s", (long long)vap, channel, f,
               channel >= 0 && channel < MAX_CHANNELS && p->rec[channel] ? "recording" : "failed");
    DONE;
    free(f);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpStopRecordingFromJNI(JNIEnv *env, jobject o, jlong vap, jint channel) {
    PLAYER(vap);
    engine_log("player %lld: stop recording channel %d", (long long)vap, channel);
    if (channel >= 0 && channel < MAX_CHANNELS && p->rec[channel]) {
        fclose(p->rec[channel]);
        p->rec[channel] = NULL;
    }
    DONE;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpStopAllRecordingFromJNI(JNIEnv *env, jobject o, jlong vap) {
    PLAYER(vap);
    engine_log("player %lld: stop all recording", (long long)vap);
    for (int c = 0; c < MAX_CHANNELS; c++)
        if (p->rec[c]) { fclose(p->rec[c]); p->rec[c] = NULL; }
    DONE;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpOpenVoiceFromJNI(JNIEnv *env, jobject o, jlong vap, jstring args) {
    PLAYER(vap);
    char *a = jdup(env, args);
    engine_log("player %lld: open voice %s", (long long)vap, a);
    p->voice = 1;
    DONE;
    free(a);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpCloseVoiceFromJNI(JNIEnv *env, jobject o, jlong vap) {
    PLAYER(vap);
    engine_log("player %lld: close voice after %lld audio bytes", (long long)vap, p->audio_bytes);
    p->voice = 0;
    DONE;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpAddAudioFrameFromJNI(JNIEnv *env, jobject o, jlong vap, jobject buffer,
        jint size) {
    PLAYER(vap);
    if (p->voice && p->mic) p->audio_bytes += size;
    DONE;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpEnableMicFromJNI(JNIEnv *env, jobject o, jlong vap, jboolean enable) {
    PLAYER(vap);
    engine_log("player %lld: mic %s", (long long)vap, enable ? "on" : "off");
    p->mic = enable;
    DONE;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpSwitchAudioDeviceFromJNI(JNIEnv *env, jobject o, jlong vap, jint type) {
    PLAYER(vap);
    engine_log("player %lld: audio device %d", (long long)vap, type);
    p->audio_device = type;
    DONE;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpAddHeaderFromJNI(JNIEnv *env, jobject o, jlong vap, jstring key,
        jstring value) {
    PLAYER(vap);
    char *k = jdup(env, key), *v = jdup(env, value);
    engine_log("player %lld: header %s: %s", (long long)vap, k, v);
    p->headers++;
    DONE;
    free(k);
    free(v);
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpKeepDisplayRatioFromJNI(JNIEnv *env, jobject o, jlong vap, jfloat ratio,
        jboolean enabled) {
    PLAYER(vap);
    engine_log("player %lld: keep display ratio %.3f %s", (long long)vap, ratio, enabled ? "on" : "off");
    p->ratio = ratio;
    p->keep_ratio = enabled;
    DONE;
}

JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpAddVideoFrameFromJNI(JNIEnv *env, jobject o, jlong vap, jobject buffer,
        jint size, jint width, jint height, jint format, jint rotation) {
    const unsigned char *d = (*env)->GetDirectBufferAddress(env, buffer);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
    unsigned sum = 0;
    for (jlong i = 0; d && i < size && i < cap; i++) sum = sum * 31 + d[i];
    PLAYER(vap);
    p->video_frames++;
    p->video_bytes += size;
    p->v_width = width;
    p->v_height = height;
    p->v_format = format;
    p->v_rotation = rotation;
    p->v_sum = sum;
    DONE;
}

JNIEXPORT jint JNICALL Java_com_fenvorix_VFPlayer_vfpGetDownloadedPercent(JNIEnv *env, jobject o, jlong vap) {
    PLAYER_OR(vap, 0);
    jint r = p->download_percent;
    engine_log("player %lld: downloaded %d%%", (long long)vap, r);
    DONE;
    return r;
}

/* Copies a local path or file:// url to the file; the percent follows the bytes copied. */
JNIEXPORT void JNICALL Java_com_fenvorix_VFPlayer_vfpDownload(JNIEnv *env, jobject o, jlong vap, jstring jurl, jstring jfile,
        jstring jarg) {
    PLAYER(vap);
    char *url = jdup(env, jurl), *file = jdup(env, jfile), *arg = jdup(env, jarg);
    p->download_percent = 0;
    const char *path = local_path(url);
    FILE *in = path ? fopen(path, "rb") : NULL, *out = in ? fopen(file, "wb") : NULL;
    const char *why = !path ? "not a local file" : !in ? strerror(errno) : !out ? strerror(errno) : "done";
    if (in && out) {
        fseek(in, 0, SEEK_END);
        long total = ftell(in), done = 0;
        rewind(in);
        char buf[65536];
        size_t n;
        while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
            fwrite(buf, 1, n, out);
            done += n;
            p->download_percent = (int)(total ? done * 100 / total : 100);
        }
        p->download_percent = 100;
    }
    if (in) fclose(in);
    if (out && fclose(out)) why = strerror(errno);
    engine_log("player %lld: download %s to %s (arg %s): %s", (long long)vap, url, file, arg, why);
    DONE;
    free(url); free(file); free(arg);
}

JNIEXPORT jstring JNICALL Java_com_fenvorix_VFPlayer_vfpGetStatistics(JNIEnv *env, jobject o, jlong vap) {
    char url[2048], buf[4096];
    PLAYER_OR(vap, (*env)->NewStringUTF(env, ""));
    int rec = 0;
    for (int c = 0; c < MAX_CHANNELS; c++) rec += p->rec[c] != NULL;
    json_str(url, sizeof url, p->url);
    snprintf(buf, sizeof buf, "{\"url\":%s,\"state\":%d,\"position\":%.3f,\"speed\":%.2f,\"muted\":%s,\"mic\":%s,"
             "\"voice\":%s,\"audio_device\":%d,\"audio_bytes\":%lld,\"frames_copied\":%lld,\"video_frames_sent\":%ld,"
             "\"video_bytes_sent\":%lld,\"headers\":%d,\"display_ratio\":%.3f,\"keep_ratio\":%s,\"ptz\":%d,\"rtcontrol\":%d,"
             "\"recordings\":%d,\"download_percent\":%d,\"channels\":%d}",
             url, p->state, play_pos(p), p->speed, p->muted ? "true" : "false", p->mic ? "true" : "false",
             p->voice ? "true" : "false", p->audio_device, p->audio_bytes, p->frames_copied, p->video_frames,
             p->video_bytes, p->headers, p->ratio, p->keep_ratio ? "true" : "false", p->ptz_count, p->control_count,
             rec, p->download_percent, p->channels);
    engine_log("player %lld: statistics %s", (long long)vap, buf);
    DONE;
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_fenvorix_VFPlayer_vfpGetFrameData(JNIEnv *env, jobject o, jlong vap, jint channel) {
    char buf[1024];
    PLAYER_OR(vap, (*env)->NewStringUTF(env, ""));
    snprintf(buf, sizeof buf, "{\"channel\":%d,\"width\":%d,\"height\":%d,\"frames\":%lld,\"sent_frames\":%ld,"
             "\"sent_width\":%d,\"sent_height\":%d,\"sent_format\":%d,\"sent_rotation\":%d,\"sent_checksum\":%u}",
             channel, p->width, p->height, p->frames_copied, p->video_frames, p->v_width, p->v_height, p->v_format,
             p->v_rotation, p->v_sum);
    engine_log("player %lld: frame data %s", (long long)vap, buf);
    DONE;
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_fenvorix_VFPlayer_vfpGetDescriptionFromJNI(JNIEnv *env, jobject o, jlong vap) {
    PLAYER_OR(vap, (*env)->NewStringUTF(env, ""));
    jstring r = (*env)->NewStringUTF(env, p->description);
    engine_log("player %lld: description %s", (long long)vap, p->description);
    DONE;
    return r;
}

JNIEXPORT jint JNICALL Java_com_fenvorix_VFPlayer_vfpGetParameterFromJNI(JNIEnv *env, jobject o, jlong vap, jstring name) {
    PLAYER_OR(vap, 0);
    char *n = jdup(env, name);
    jint r = !strcmp(n, "width") ? p->width : !strcmp(n, "height") ? p->height : !strcmp(n, "duration") ? p->duration
           : !strcmp(n, "state") ? p->state : !strcmp(n, "muted") ? p->muted : !strcmp(n, "channels") ? p->channels : -1;
    engine_log("player %lld: parameter %s = %d", (long long)vap, n, r);
    DONE;
    free(n);
    return r;
}
