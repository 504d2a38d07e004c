/*
 * JNI bridge to libopus (Debian libopus-dev) for the natives declared in
 * org.jitsi.impl.neomedia.codec.audio.opus.Opus; built as libopx64.so.
 *
 * Handles are jlong values holding the OpusEncoder* / OpusDecoder* pointer.
 * The state is allocated with 16 bytes in front of it that keep the channel
 * count, so encode/decode can check the Java array bounds.
 * PCM is 16-bit little-endian, interleaved when there are 2 channels.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

#define FN(name) Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name
#define HDR 16
#define ENC(h) ((OpusEncoder *)(intptr_t)(h))
#define DEC(h) ((OpusDecoder *)(intptr_t)(h))
#define CHANNELS(h) (*(int *)((char *)(intptr_t)(h) - HDR))

static void *alloc_state(int size, int channels)
{
    char *base = malloc(HDR + size);
    if (!base) return NULL;
    *(int *)base = channels;
    return base + HDR;
}

static void free_state(jlong h)
{
    if (h) free((char *)(intptr_t)h - HDR);
}

/* ---------- encoder ---------- */

JNIEXPORT jint JNICALL FN(encoder_1get_1size)(JNIEnv *env, jclass c, jint channels)
{
    return opus_encoder_get_size(channels);
}

JNIEXPORT jlong JNICALL FN(encoder_1create)(JNIEnv *env, jclass c, jint fs, jint channels)
{
    int size = opus_encoder_get_size(channels);
    if (size <= 0) return 0;
    OpusEncoder *enc = alloc_state(size, channels);
    if (!enc) return 0;
    if (opus_encoder_init(enc, fs, channels, OPUS_APPLICATION_VOIP) != OPUS_OK) {
        free_state((jlong)(intptr_t)enc);
        return 0;
    }
    return (jlong)(intptr_t)enc;
}

JNIEXPORT void JNICALL FN(encoder_1destroy)(JNIEnv *env, jclass c, jlong h)
{
    free_state(h);
}

#define SETTER(jname, REQ) \
    JNIEXPORT jint JNICALL FN(jname)(JNIEnv *env, jclass c, jlong h, jint v) \
    { return h ? opus_encoder_ctl(ENC(h), REQ(v)) : OPUS_BAD_ARG; }
#define GETTER(jname, REQ) \
    JNIEXPORT jint JNICALL FN(jname)(JNIEnv *env, jclass c, jlong h) \
    { opus_int32 v = 0; if (!h) return OPUS_BAD_ARG; \
      int r = opus_encoder_ctl(ENC(h), REQ(&v)); return r < 0 ? r : v; }

SETTER(encoder_1set_1bitrate, OPUS_SET_BITRATE)
GETTER(encoder_1get_1bitrate, OPUS_GET_BITRATE)
SETTER(encoder_1set_1bandwidth, OPUS_SET_BANDWIDTH)
GETTER(encoder_1get_1bandwidth, OPUS_GET_BANDWIDTH)
SETTER(encoder_1set_1vbr, OPUS_SET_VBR)
GETTER(encoder_1get_1vbr, OPUS_GET_VBR)
SETTER(encoder_1set_1vbr_1constraint, OPUS_SET_VBR_CONSTRAINT)
GETTER(encoder_1get_1vbr_1constraint, OPUS_GET_VBR_CONSTRAINT)
SETTER(encoder_1set_1complexity, OPUS_SET_COMPLEXITY)
SETTER(encoder_1set_1inband_1fec, OPUS_SET_INBAND_FEC)
SETTER(encoder_1set_1force_1channels, OPUS_SET_FORCE_CHANNELS)
SETTER(encoder_1set_1dtx, OPUS_SET_DTX)
GETTER(encoder_1get_1dtx, OPUS_GET_DTX)
SETTER(encoder_1set_1packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)
SETTER(encoder_1set_1max_1bandwidth, OPUS_SET_MAX_BANDWIDTH)

JNIEXPORT jint JNICALL FN(encode)(JNIEnv *env, jclass c, jlong h, jbyteArray input,
                                  jint inOffset, jint frameSize, jbyteArray output, jint maxBytes)
{
    if (!h || !input || !output || inOffset < 0 || frameSize <= 0 || maxBytes <= 0)
        return OPUS_BAD_ARG;
    int ch = CHANNELS(h);
    int n = frameSize * ch;
    if (inOffset + 2 * n > (*env)->GetArrayLength(env, input)) return OPUS_BAD_ARG;
    if (maxBytes > (*env)->GetArrayLength(env, output)) maxBytes = (*env)->GetArrayLength(env, output);

    opus_int16 *pcm = malloc(n * sizeof(opus_int16));
    unsigned char *pkt = malloc(maxBytes);
    int ret = OPUS_ALLOC_FAIL;
    if (pcm && pkt) {
        jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
        if (in) {
            const unsigned char *b = (const unsigned char *)in + inOffset;
            for (int i = 0; i < n; i++)
                pcm[i] = (opus_int16)(b[2 * i] | (b[2 * i + 1] << 8));
            (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
            ret = opus_encode(ENC(h), pcm, frameSize, pkt, maxBytes);
            if (ret > 0) (*env)->SetByteArrayRegion(env, output, 0, ret, (jbyte *)pkt);
        }
    }
    free(pcm);
    free(pkt);
    return ret;
}

/* ---------- decoder ---------- */

JNIEXPORT jint JNICALL FN(decoder_1get_1size)(JNIEnv *env, jclass c, jint channels)
{
    return opus_decoder_get_size(channels);
}

JNIEXPORT jlong JNICALL FN(decoder_1create)(JNIEnv *env, jclass c, jint fs, jint channels)
{
    int size = opus_decoder_get_size(channels);
    if (size <= 0) return 0;
    OpusDecoder *dec = alloc_state(size, channels);
    if (!dec) return 0;
    if (opus_decoder_init(dec, fs, channels) != OPUS_OK) {
        free_state((jlong)(intptr_t)dec);
        return 0;
    }
    return (jlong)(intptr_t)dec;
}

JNIEXPORT void JNICALL FN(decoder_1destroy)(JNIEnv *env, jclass c, jlong h)
{
    free_state(h);
}

/* Copies data[off..off+len) into a malloc'ed buffer; NULL when out of bounds. */
static unsigned char *copy_in(JNIEnv *env, jbyteArray data, jint off, jint len)
{
    if (!data || off < 0 || len <= 0 || off + len > (*env)->GetArrayLength(env, data)) return NULL;
    unsigned char *p = malloc(len);
    if (p) (*env)->GetByteArrayRegion(env, data, off, len, (jbyte *)p);
    return p;
}

JNIEXPORT jint JNICALL FN(decode)(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint dataOffset,
                                  jint length, jbyteArray output, jint frameSize, jint decodeFec)
{
    if (!h || !output || frameSize <= 0) return OPUS_BAD_ARG;
    int ch = CHANNELS(h);
    int room = (*env)->GetArrayLength(env, output) / (2 * ch);
    if (frameSize > room) frameSize = room;   /* never write past the Java array */
    if (frameSize <= 0) return OPUS_BUFFER_TOO_SMALL;

    unsigned char *pkt = NULL;
    if (data && length > 0) {                 /* no data: packet loss concealment */
        pkt = copy_in(env, data, dataOffset, length);
        if (!pkt) return OPUS_BAD_ARG;
    } else {
        length = 0;
    }
    opus_int16 *pcm = malloc(frameSize * ch * sizeof(opus_int16));
    int ret = OPUS_ALLOC_FAIL;
    if (pcm) {
        ret = opus_decode(DEC(h), pkt, length, pcm, frameSize, decodeFec ? 1 : 0);
        if (ret > 0) {
            unsigned char *b = (unsigned char *)pcm;   /* rewrite in place as little-endian */
            for (int i = 0; i < ret * ch; i++) {
                opus_int16 s = pcm[i];
                b[2 * i] = (unsigned char)(s & 0xff);
                b[2 * i + 1] = (unsigned char)((s >> 8) & 0xff);
            }
            (*env)->SetByteArrayRegion(env, output, 0, ret * ch * 2, (jbyte *)b);
        }
    }
    free(pcm);
    free(pkt);
    return ret;
}

JNIEXPORT jint JNICALL FN(decoder_1get_1nb_1samples)(JNIEnv *env, jclass c, jlong h, jbyteArray data,
                                                     jint off, jint len)
{
    if (!h) return OPUS_BAD_ARG;
    unsigned char *p = copy_in(env, data, off, len);
    if (!p) return OPUS_BAD_ARG;
    int ret = opus_decoder_get_nb_samples(DEC(h), p, len);
    free(p);
    return ret;
}

/* ---------- packet helpers ---------- */

JNIEXPORT jint JNICALL FN(packet_1get_1nb_1channels)(JNIEnv *env, jclass c, jbyteArray data, jint off)
{
    unsigned char *p = copy_in(env, data, off, 1);
    if (!p) return OPUS_INVALID_PACKET;
    int ret = opus_packet_get_nb_channels(p);
    free(p);
    return ret;
}

JNIEXPORT jint JNICALL FN(packet_1get_1nb_1frames)(JNIEnv *env, jclass c, jbyteArray data, jint off, jint len)
{
    unsigned char *p = copy_in(env, data, off, len);
    if (!p) return OPUS_INVALID_PACKET;
    int ret = opus_packet_get_nb_frames(p, len);
    free(p);
    return ret;
}

JNIEXPORT jint JNICALL FN(packet_1get_1bandwidth)(JNIEnv *env, jclass c, jbyteArray data, jint off)
{
    unsigned char *p = copy_in(env, data, off, 1);
    if (!p) return OPUS_INVALID_PACKET;
    int ret = opus_packet_get_bandwidth(p);
    free(p);
    return ret;
}

/* Version of this wrapper. */
JNIEXPORT jint JNICALL FN(get_1version)(JNIEnv *env, jclass c)
{
    return 1;
}
