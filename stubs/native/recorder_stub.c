/*
 * STAND-IN for the maker's native encoder and streamer (libRdBase, libRecorderKernel,
 * libLiveRecorder), which cannot be had. It is not an encoder: it does the plain work of
 * com.rd.recorder.Recorder's native methods on this machine. Built with gcc by the Maven build:
 * with -DRECORDER_NATIVES into libLiveRecorder.so, without it into the two empty libraries that
 * RecorderManager also loads.
 *
 * - initialize(cmd, params) keeps each command's parameters; command 7 opens a session (its slot
 *   goes into Recorder.m_nNativeHandle), command 8 closes it; invalid video (3) or audio (2)
 *   parameters answer an error.
 * - startStreamTransmission("id|key|url|extra", ...) opens a file at url for writing, or for
 *   rtmp://host[:port]/... a TCP connection to host and port (1935 when none).
 * - preview frames, texture frames, audio samples and OSD bitmaps are counted and their raw
 *   bytes written to the target; pause and continue stop and resume writing; the uploaded time
 *   and fps come from the time and frames written; stop closes the target.
 * Errors are -(line << 16 | number) with Recorder's numbers: 2 connect failed, 3 push failed,
 * 14 invalid parameter.
 */
#ifdef RECORDER_NATIVES
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <time.h>
#include <unistd.h>
#include <sys/socket.h>

#define ERR(no) (-((__LINE__ << 16) | (no)))
#define MAX_SESSIONS 256
#define MAX_CMDS 16
#define MAX_PARAMS 16

typedef struct {
    int used;
    int params[MAX_CMDS][MAX_PARAMS];
    int mute;
    int paused;
    int fd;
    int is_socket;
    unsigned char *frame;
    size_t frame_len;
    long long start_ms;
    long long paused_ms;
    long long pause_at;
    long long last_write_ms;
    long frames;
    long audio_samples;
    long osd_count;
    pthread_mutex_t lock;
} Session;

static Session sessions[MAX_SESSIONS];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static jfieldID handle_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "m_nNativeHandle", "I");
}

static Session *session_of(JNIEnv *env, jobject thiz) {
    int handle = (*env)->GetIntField(env, thiz, handle_field(env, thiz));
    if (handle <= 0 || handle > MAX_SESSIONS || !sessions[handle - 1].used) return NULL;
    return &sessions[handle - 1];
}

static void close_target(Session *s) {
    if (s->fd >= 0) close(s->fd);
    s->fd = -1;
}

/* Writes while a target is open and not paused; 0 or ERR(3). */
static int write_target(Session *s, const void *data, size_t len) {
    const char *p = data;
    if (s->fd < 0) return ERR(3);
    if (s->paused) return 0;
    while (len > 0) {
        ssize_t n = s->is_socket ? send(s->fd, p, len, MSG_NOSIGNAL) : write(s->fd, p, len);
        if (n <= 0) return ERR(3);
        p += n;
        len -= (size_t) n;
    }
    s->last_write_ms = now_ms();
    return 0;
}

static int open_rtmp(Session *s, const char *url) {
    char host[256], port[16] = "1935";
    const char *h = url + strlen("rtmp://");
    size_t hl = strcspn(h, ":/");
    struct addrinfo hints, *res, *ai;
    if (hl == 0 || hl >= sizeof(host)) return ERR(2);
    memcpy(host, h, hl);
    host[hl] = 0;
    if (h[hl] == ':') {
        size_t pl = strcspn(h + hl + 1, "/");
        if (pl == 0 || pl >= sizeof(port)) return ERR(2);
        memcpy(port, h + hl + 1, pl);
        port[pl] = 0;
    }
    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return ERR(2);
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            s->fd = fd;
            break;
        }
        close(fd);
    }
    freeaddrinfo(res);
    if (s->fd < 0) return ERR(2);
    s->is_socket = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_initialize(JNIEnv *env, jobject thiz, jint cmd, jintArray params) {
    Session *s;
    int n = 0, i, *p;
    if (cmd == 7) {
        pthread_mutex_lock(&table_lock);
        for (i = 0; i < MAX_SESSIONS && sessions[i].used; i++);
        if (i == MAX_SESSIONS) {
            pthread_mutex_unlock(&table_lock);
            return ERR(14);
        }
        memset(&sessions[i], 0, sizeof(Session));
        sessions[i].used = 1;
        sessions[i].fd = -1;
        pthread_mutex_init(&sessions[i].lock, NULL);
        pthread_mutex_unlock(&table_lock);
        (*env)->SetIntField(env, thiz, handle_field(env, thiz), i + 1);
        s = &sessions[i];
    } else if ((s = session_of(env, thiz)) == NULL) {
        return ERR(14);
    }
    if (cmd < 0 || cmd >= MAX_CMDS) return ERR(14);
    if (params != NULL) {
        n = (*env)->GetArrayLength(env, params);
        if (n > MAX_PARAMS) n = MAX_PARAMS;
        pthread_mutex_lock(&s->lock);
        (*env)->GetIntArrayRegion(env, params, 0, n, s->params[cmd]);
        pthread_mutex_unlock(&s->lock);
    }
    p = s->params[cmd];
    if (cmd == 3) { /* capture w, h, output w, h, fps, bitrate */
        if (n < 6) return ERR(14);
        for (i = 0; i < 6; i++) if (p[i] <= 0) return ERR(14);
    } else if (cmd == 2) { /* sample rate, channels, bits */
        if (n < 3 || p[0] <= 0 || p[1] < 1 || p[1] > 2 || (p[2] != 8 && p[2] != 16)) return ERR(14);
    } else if (cmd == 8) {
        pthread_mutex_lock(&s->lock);
        close_target(s);
        free(s->frame);
        s->frame = NULL;
        pthread_mutex_unlock(&s->lock);
        pthread_mutex_destroy(&s->lock);
        pthread_mutex_lock(&table_lock);
        s->used = 0;
        pthread_mutex_unlock(&table_lock);
        (*env)->SetIntField(env, thiz, handle_field(env, thiz), 0);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_startStreamTransmission(JNIEnv *env, jobject thiz, jstring params,
        jint cf, jlong egl, jlong gl, jint frameDrop) {
    Session *s = session_of(env, thiz);
    const char *text, *first, *second, *last;
    char *url;
    int ret = 0;
    if (s == NULL || params == NULL) return ERR(14);
    text = (*env)->GetStringUTFChars(env, params, NULL);
    first = strchr(text, '|');
    second = first ? strchr(first + 1, '|') : NULL;
    last = strrchr(text, '|');
    if (second == NULL || last <= second) {
        (*env)->ReleaseStringUTFChars(env, params, text);
        return ERR(14);
    }
    url = strndup(second + 1, (size_t) (last - second - 1));
    (*env)->ReleaseStringUTFChars(env, params, text);

    pthread_mutex_lock(&s->lock);
    close_target(s);
    s->is_socket = 0;
    if (strncmp(url, "rtmp://", 7) == 0) {
        ret = open_rtmp(s, url);
    } else {
        s->fd = open(url, O_WRONLY | O_CREAT | O_TRUNC, 0644);
        if (s->fd < 0) ret = ERR(14);
    }
    s->paused = 0;
    s->paused_ms = 0;
    s->frames = s->audio_samples = s->osd_count = 0;
    s->start_ms = s->last_write_ms = now_ms();
    pthread_mutex_unlock(&s->lock);
    free(url);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_pauseStreamTransmission(JNIEnv *env, jobject thiz) {
    Session *s = session_of(env, thiz);
    if (s == NULL || s->fd < 0) return -1;
    pthread_mutex_lock(&s->lock);
    if (!s->paused) {
        s->paused = 1;
        s->pause_at = now_ms();
    }
    pthread_mutex_unlock(&s->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_continueStreamTransmission(JNIEnv *env, jobject thiz) {
    Session *s = session_of(env, thiz);
    if (s == NULL || s->fd < 0) return -1;
    pthread_mutex_lock(&s->lock);
    if (s->paused) {
        s->paused = 0;
        s->paused_ms += now_ms() - s->pause_at;
    }
    pthread_mutex_unlock(&s->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_stopStreamTransmission(JNIEnv *env, jobject thiz) {
    Session *s = session_of(env, thiz);
    if (s == NULL) return ERR(14);
    pthread_mutex_lock(&s->lock);
    close_target(s);
    pthread_mutex_unlock(&s->lock);
    return 0;
}

/* Keeps a copy of the latest NV21 frame until it is encoded. */
JNIEXPORT void JNICALL Java_com_rd_recorder_Recorder_setCameraPreviewData(JNIEnv *env, jobject thiz, jbyteArray data) {
    Session *s = session_of(env, thiz);
    jsize n;
    if (s == NULL || data == NULL) return;
    n = (*env)->GetArrayLength(env, data);
    pthread_mutex_lock(&s->lock);
    if (s->frame_len != (size_t) n) {
        free(s->frame);
        s->frame = malloc((size_t) n);
        s->frame_len = s->frame ? (size_t) n : 0;
    }
    if (s->frame) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) s->frame);
    pthread_mutex_unlock(&s->lock);
}

static jint frame_written(Session *s, int ret) {
    if (ret != 0) return ret;
    if (!s->paused) s->frames++;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_videoEncodeAndTransmit(JNIEnv *env, jobject thiz) {
    Session *s = session_of(env, thiz);
    int ret;
    if (s == NULL) return ERR(14);
    pthread_mutex_lock(&s->lock);
    ret = frame_written(s, s->frame ? write_target(s, s->frame, s->frame_len) : 0);
    pthread_mutex_unlock(&s->lock);
    return ret;
}

/* No GL here: the frame's timestamp, transform matrix and texture ids are what is written. */
JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_videoTextureEncodeAndTransmit(JNIEnv *env, jobject thiz,
        jboolean isFront, jint encodeMode, jlong timestamp, jfloatArray matrix, jintArray textures) {
    Session *s = session_of(env, thiz);
    unsigned char record[8 + 16 * sizeof(jfloat) + 4 * sizeof(jint)];
    jsize nm = 0, nt = 0;
    int ret;
    if (s == NULL) return ERR(14);
    memset(record, 0, sizeof(record));
    memcpy(record, &timestamp, 8);
    if (matrix != NULL) {
        nm = (*env)->GetArrayLength(env, matrix);
        (*env)->GetFloatArrayRegion(env, matrix, 0, nm > 16 ? 16 : nm, (jfloat *) (record + 8));
    }
    if (textures != NULL) {
        nt = (*env)->GetArrayLength(env, textures);
        (*env)->GetIntArrayRegion(env, textures, 0, nt > 4 ? 4 : nt, (jint *) (record + 8 + 16 * sizeof(jfloat)));
    }
    pthread_mutex_lock(&s->lock);
    ret = frame_written(s, write_target(s, record, sizeof(record)));
    pthread_mutex_unlock(&s->lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_audioEncodeAndTransmit(JNIEnv *env, jobject thiz, jshortArray samples, jint length) {
    Session *s = session_of(env, thiz);
    jshort *buf;
    int ret;
    if (s == NULL || samples == NULL || length <= 0) return ERR(14);
    if (length > (*env)->GetArrayLength(env, samples)) length = (*env)->GetArrayLength(env, samples);
    buf = calloc((size_t) length, sizeof(jshort));
    if (buf == NULL) return ERR(14);
    pthread_mutex_lock(&s->lock);
    if (!s->mute) (*env)->GetShortArrayRegion(env, samples, 0, length, buf);
    ret = write_target(s, buf, (size_t) length * sizeof(jshort));
    if (ret == 0 && !s->paused) s->audio_samples += length;
    pthread_mutex_unlock(&s->lock);
    free(buf);
    return ret == 0 ? length : ret;
}

/* The bitmap's ARGB pixels, read through Bitmap.getPixels. */
JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_updateOSD(JNIEnv *env, jobject thiz, jobject bitmap, jint x, jint y) {
    Session *s = session_of(env, thiz);
    jclass cls;
    jint w, h, *pixels;
    jintArray array;
    int ret;
    if (s == NULL || bitmap == NULL) return ERR(14);
    cls = (*env)->GetObjectClass(env, bitmap);
    w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if (w <= 0 || h <= 0) return ERR(14);
    array = (*env)->NewIntArray(env, w * h);
    if (array == NULL) return ERR(14);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
            array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return ERR(14);
    pixels = (*env)->GetIntArrayElements(env, array, NULL);
    pthread_mutex_lock(&s->lock);
    ret = write_target(s, pixels, (size_t) w * h * sizeof(jint));
    if (ret == 0 && !s->paused) s->osd_count++;
    pthread_mutex_unlock(&s->lock);
    (*env)->ReleaseIntArrayElements(env, array, pixels, JNI_ABORT);
    (*env)->DeleteLocalRef(env, array);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_setAudioMute(JNIEnv *env, jobject thiz, jboolean mute) {
    Session *s = session_of(env, thiz);
    if (s == NULL) return ERR(14);
    s->mute = mute ? 1 : 0;
    return 0;
}

/* Milliseconds from the start to the last write, less the time paused. */
static long long uploaded_ms(Session *s) {
    long long t = s->last_write_ms - s->start_ms - s->paused_ms;
    return t > 0 ? t : 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_getRecordUploadedTime(JNIEnv *env, jobject thiz) {
    Session *s = session_of(env, thiz);
    return s == NULL ? 0 : (jint) uploaded_ms(s);
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_getRecordFps(JNIEnv *env, jobject thiz) {
    Session *s = session_of(env, thiz);
    long long t;
    if (s == NULL) return 0;
    t = uploaded_ms(s);
    return t > 0 ? (jint) (s->frames * 1000 / t) : 0;
}
#endif
