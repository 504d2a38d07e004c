/*
 * JNI bridge to libspeexdsp (Debian libspeexdsp-dev) for quarivia.Mediaench and
 * quarivia.AEC; built as libmediaench2x64.so and libmediaenchx64.so.
 *
 * Speex echo cancellation, denoise, AGC and VAD on 16-bit little-endian mono PCM
 * (GMizuSpeex* and AEC.MizuSpeex*, same code). The rest of Mediaench stands in
 * for the Windows audio layer and a UPnP router: every such call reports
 * "not available" with the value its Java wrapper treats as failure.
 */
#include <jni.h>
#include <stdlib.h>
#include <pthread.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define MAX_ID 9               /* ids 0..8 */

typedef struct {
    int frame;                 /* samples per frame */
    int silence;               /* VAD: report silent blocks with 0 */
    int preprocess;            /* run speex_preprocess_run at all */
    float volume;              /* gain on the captured signal */
    SpeexEchoState *echo;
    SpeexPreprocessState *pre;
    spx_int16_t *mic, *ref, *out;
} aec_state;

static aec_state *states[MAX_ID];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void free_state(int id)
{
    aec_state *s = states[id];
    if (!s) return;
    states[id] = NULL;
    if (s->echo) speex_echo_state_destroy(s->echo);
    if (s->pre) speex_preprocess_state_destroy(s->pre);
    free(s->mic);
    free(s->ref);
    free(s->out);
    free(s);
}

/* frameBytes: bytes of 16-bit mono PCM per frame (320 = 20 ms at 8000 Hz) */
static jint speex_init(jint id, jint playback, jint denoise, jint agc, jint echo,
                       jint silence, jfloat volume, jint rate, jint frameBytes)
{
    (void)playback;
    if (id < 0 || id >= MAX_ID || rate <= 0 || frameBytes < 2) return -1;
    int frame = frameBytes / 2;
    aec_state *s = calloc(1, sizeof *s);
    if (!s) return -2;
    s->frame = frame;
    s->silence = silence > 0;
    s->volume = volume;
    s->mic = malloc(frame * sizeof(spx_int16_t));
    s->ref = malloc(frame * sizeof(spx_int16_t));
    s->out = malloc(frame * sizeof(spx_int16_t));
    s->pre = speex_preprocess_state_init(frame, rate);
    if (echo > 0) {
        s->echo = speex_echo_state_init(frame, rate / 8);     /* 125 ms tail */
        if (s->echo) speex_echo_ctl(s->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
    }
    if (!s->mic || !s->ref || !s->out || !s->pre || (echo > 0 && !s->echo)) {
        states[id] = s;
        free_state(id);
        return -3;
    }
    int on;
    on = denoise > 0; speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_DENOISE, &on);
    on = agc > 0;     speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_AGC, &on);
    on = 1;           /* VAD is off by default; setting it prints a libspeexdsp warning */
    if (s->silence) speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_VAD, &on);
    if (s->echo) speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, s->echo);
    s->preprocess = denoise > 0 || agc > 0 || s->silence || s->echo;

    pthread_mutex_lock(&lock);
    free_state(id);
    states[id] = s;
    pthread_mutex_unlock(&lock);
    return 1;
}

static jint speex_destroy(jint id)
{
    if (id < 0 || id >= MAX_ID) return -1;
    pthread_mutex_lock(&lock);
    int had = states[id] != NULL;
    free_state(id);
    pthread_mutex_unlock(&lock);
    return had ? 1 : 0;
}

static void get_pcm(const unsigned char *b, spx_int16_t *pcm, int n)
{
    for (int i = 0; i < n; i++) pcm[i] = (spx_int16_t)(b[2 * i] | (b[2 * i + 1] << 8));
}

/*
 * in: captured (microphone) block, processed in place; ref: played (far-end) block,
 * the echo reference, refsize 0 for none. Returns insize, 0 for a silent block when
 * VAD is on, negative on error. Whole frames are processed; a partial tail is left as is.
 */
static jint speex_process(JNIEnv *env, jint id, jbyteArray in, jint insize, jbyteArray ref, jint refsize)
{
    if (id < 0 || id >= MAX_ID) return -1;
    if (!in || insize <= 0 || insize > (*env)->GetArrayLength(env, in)) return -2;
    if (refsize < 0 || (refsize > 0 && (!ref || refsize > (*env)->GetArrayLength(env, ref)))) return -2;

    pthread_mutex_lock(&lock);
    aec_state *s = states[id];
    if (!s) { pthread_mutex_unlock(&lock); return -3; }
    jbyte *inb = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *refb = refsize > 0 ? (*env)->GetByteArrayElements(env, ref, NULL) : NULL;
    if (!inb || (refsize > 0 && !refb)) {
        if (inb) (*env)->ReleaseByteArrayElements(env, in, inb, JNI_ABORT);
        pthread_mutex_unlock(&lock);
        return -4;
    }

    int fb = s->frame * 2, speech = 0;
    for (int off = 0; off + fb <= insize; off += fb) {
        get_pcm((unsigned char *)inb + off, s->mic, s->frame);
        if (s->volume > 0 && s->volume != 1.0f)
            for (int i = 0; i < s->frame; i++) {
                float v = s->mic[i] * s->volume;
                s->mic[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : (spx_int16_t)v;
            }
        spx_int16_t *res = s->mic;
        int with_ref = s->echo && off + fb <= refsize;
        if (with_ref) {
            get_pcm((unsigned char *)refb + off, s->ref, s->frame);
            speex_echo_cancellation(s->echo, s->mic, s->ref, s->out);
            res = s->out;
        }
        if (s->preprocess) {
            /* the residual-echo estimate only applies to frames that went through the canceller */
            speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, with_ref ? s->echo : NULL);
            speech |= speex_preprocess_run(s->pre, res) != 0;
        } else {
            speech = 1;
        }
        unsigned char *o = (unsigned char *)inb + off;
        for (int i = 0; i < s->frame; i++) {
            o[2 * i] = (unsigned char)(res[i] & 0xff);
            o[2 * i + 1] = (unsigned char)((res[i] >> 8) & 0xff);
        }
        if (!s->silence) speech = 1;
    }
    if (insize < fb) speech = 1;    /* nothing processed: pass it on */
    int silence = s->silence;
    pthread_mutex_unlock(&lock);

    if (refb) (*env)->ReleaseByteArrayElements(env, ref, refb, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, in, inb, 0);
    return silence && !speech ? 0 : insize;
}

/* ---------- quarivia.Mediaench ---------- */
#define M(name) Java_quarivia_Mediaench_##name

JNIEXPORT jint JNICALL M(GInit)(JNIEnv *e, jclass c, jint id, jint debug) { return 1; }
JNIEXPORT jint JNICALL M(GDestroy)(JNIEnv *e, jclass c, jint id)
{
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_ID; i++) free_state(i);
    pthread_mutex_unlock(&lock);
    return 1;
}
JNIEXPORT jint JNICALL M(GetVersion)(JNIEnv *e, jclass c, jint id) { return 8; }

JNIEXPORT jint JNICALL M(GMizuSpeexInit)(JNIEnv *e, jclass c, jint id, jint playback, jint denoise, jint agc,
                                         jint echo, jint silence, jfloat volume, jint rate, jint frameSize)
{ return speex_init(id, playback, denoise, agc, echo, silence, volume, rate, frameSize); }
JNIEXPORT jint JNICALL M(GMizuSpeexDestroy)(JNIEnv *e, jclass c, jint id) { return speex_destroy(id); }
JNIEXPORT jint JNICALL M(GMizuSpeexProcess)(JNIEnv *e, jclass c, jint id, jbyteArray in, jint insize,
                                            jbyteArray ref, jint refsize)
{ return speex_process(e, id, in, insize, ref, refsize); }

/* no UPnP router: no port mapped, no external address */
JNIEXPORT jint JNICALL M(GUPNP)(JNIEnv *e, jclass c, jint id, jint maxport, jint disable) { return 0; }
JNIEXPORT jint JNICALL M(GGetUPNPExtIp)(JNIEnv *e, jclass c, jint id, jbyteArray buf) { return 0; }

/* Windows-only audio layer: not available here */
JNIEXPORT jint JNICALL M(GDisableCommDevice)(JNIEnv *e, jclass c, jint id) { return 0; }
JNIEXPORT jint JNICALL M(GSetLoglevel)(JNIEnv *e, jclass c, jint id, jint level) { return -1; }
JNIEXPORT jint JNICALL M(GSetJittersize)(JNIEnv *e, jclass c, jint id, jint size) { return -1; }
JNIEXPORT jint JNICALL M(GSetSpeedup)(JNIEnv *e, jclass c, jint id, jint val) { return -1; }
JNIEXPORT jint JNICALL M(GAudioCheckVolume)(JNIEnv *e, jclass c, jint id) { return -1; }
JNIEXPORT jint JNICALL M(GAudioRecInit)(JNIEnv *e, jclass c, jint id, jbyteArray dev, jint len, jint rate, jint wait) { return -1; }
JNIEXPORT jint JNICALL M(GAudioRecOpen)(JNIEnv *e, jclass c, jint id) { return -1; }
JNIEXPORT jint JNICALL M(GAudioRecClose)(JNIEnv *e, jclass c, jint id) { return 0; }
JNIEXPORT jint JNICALL M(GAudioRecRead)(JNIEnv *e, jclass c, jint id, jbyteArray a, jint off, jint len) { return -1; }
JNIEXPORT jint JNICALL M(GAudioRecDevList)(JNIEnv *e, jclass c, jint id, jbyteArray s, jint max) { return 0; }
JNIEXPORT jint JNICALL M(GAudioPlayInit)(JNIEnv *e, jclass c, jint id, jbyteArray dev, jint len, jint rate, jint wait) { return -1; }
JNIEXPORT jint JNICALL M(GAudioPlayOpen)(JNIEnv *e, jclass c, jint id) { return -1; }
JNIEXPORT jint JNICALL M(GAudioPlayClose)(JNIEnv *e, jclass c, jint id) { return 0; }
JNIEXPORT jint JNICALL M(GAudioPlayWrite)(JNIEnv *e, jclass c, jint id, jbyteArray a, jint len) { return -1; }
JNIEXPORT jint JNICALL M(GAudioPlayGetQueue)(JNIEnv *e, jclass c, jint id) { return -1; }
JNIEXPORT jint JNICALL M(GAudioPlayGetSpeedup)(JNIEnv *e, jclass c, jint id) { return -1; }
JNIEXPORT jint JNICALL M(GAudioPlayDevList)(JNIEnv *e, jclass c, jint id, jbyteArray s, jint max) { return 0; }
JNIEXPORT jint JNICALL M(GDefDevIsHeadset)(JNIEnv *e, jclass c, jint id) { return -1; }
JNIEXPORT jint JNICALL M(GGetIfIdle)(JNIEnv *e, jclass c, jint id, jint iface) { return -1; }
JNIEXPORT jint JNICALL M(GUTFTest)(JNIEnv *e, jclass c, jint id, jbyteArray buf) { return 0; }

/* ---------- quarivia.AEC (instance methods, same code) ---------- */
JNIEXPORT jint JNICALL Java_quarivia_AEC_MizuSpeexInit(JNIEnv *e, jobject o, jint id, jint playback, jint denoise,
                                                       jint agc, jint echo, jint silence, jfloat volume,
                                                       jint rate, jint frameSize)
{ return speex_init(id, playback, denoise, agc, echo, silence, volume, rate, frameSize); }
JNIEXPORT jint JNICALL Java_quarivia_AEC_MizuSpeexDestroy(JNIEnv *e, jobject o, jint id)
{ return speex_destroy(id); }
JNIEXPORT jint JNICALL Java_quarivia_AEC_MizuSpeexProcess(JNIEnv *e, jobject o, jint id, jbyteArray in,
                                                          jint insize, jbyteArray ref, jint refsize)
{ return speex_process(e, id, in, insize, ref, refsize); }
