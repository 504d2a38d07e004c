/*
 * Stand-in for the G.722.1 codec library of quarivia.G7221 (built as libg7221x64.so).
 * No G.722.1 codec is packaged, so this library only lets G7221/G7221Codec
 * initialise: GInit succeeds, G7221Init hands out a handle, and every encode or
 * decode reports failure (-1), which G7221Codec turns into "0 bytes".
 */
#include <jni.h>

#define G(name) Java_quarivia_G7221_##name

JNIEXPORT jint JNICALL G(GInit)(JNIEnv *e, jclass c, jint loglevel) { return 0; }
JNIEXPORT jint JNICALL G(GDestroy)(JNIEnv *e, jclass c) { return 1; }
JNIEXPORT jint JNICALL G(GetVersion)(JNIEnv *e, jclass c) { return 1; }
/* G7221Codec passes (handle, isEncoder, bitrate, sampleRate): hand its handle back */
JNIEXPORT jint JNICALL G(G7221Init)(JNIEnv *e, jclass c, jint handle, jint isEncoder, jint bitrate, jint rate) { return handle > 0 ? handle : 1; }
JNIEXPORT jint JNICALL G(G7221Destroy)(JNIEnv *e, jclass c, jint handle) { return 1; }
JNIEXPORT jint JNICALL G(G7221Encode)(JNIEnv *e, jclass c, jint h, jbyteArray in, jint off, jbyteArray out) { return -1; }
JNIEXPORT jint JNICALL G(G7221Decode)(JNIEnv *e, jclass c, jint h, jbyteArray in, jint len, jbyteArray out) { return -1; }
