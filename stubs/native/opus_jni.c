/*
 * Stand-in JNI library for the native methods of
 * org.jitsi.impl.neomedia.codec.audio.opus.Opus, built over Debian's libopus.
 *
 * Handles passed to Java are pointers to small structs that keep the libopus
 * state together with its channel count. PCM travels as 16-bit little-endian
 * bytes; every offset and length is checked against the Java array, and bad
 * ones give OPUS_BAD_ARG instead of touching memory outside the array.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <opus/opus.h>

#define FN(name) JNICALL Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name

#define MAX_FRAME 5760   /* 120 ms at 48 kHz, samples per channel */
#define MAX_PACKET 4000  /* size libopus recommends for an output buffer */

typedef struct { OpusEncoder *st; int channels; } Enc;
typedef struct { OpusDecoder *st; int channels; } Dec;

#define ENC(h) ((Enc *)(intptr_t)(h))
#define DEC(h) ((Dec *)(intptr_t)(h))

/* Non-zero when [offset, offset + count) lies inside the array. */
static int in_range(JNIEnv *env, jbyteArray a, jint offset, jint count)
{
    if (a == NULL || offset < 0 || count < 0)
        return 0;
    return (jlong)offset + count <= (*env)->GetArrayLength(env, a);
}

/* ---- encoder ---- */

JNIEXPORT jint FN(encoder_1get_1size)(JNIEnv *env, jclass c, jint channels)
{
    return opus_encoder_get_size(channels);
}

JNIEXPORT jlong FN(encoder_1create)(JNIEnv *env, jclass c, jint rate, jint channels)
{
    int err = OPUS_OK;
    Enc *e = malloc(sizeof *e);
    if (e == NULL)
        return 0;
    e->st = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK || e->st == NULL) {
        free(e);
        return 0;
    }
    e->channels = channels;
    return (jlong)(intptr_t)e;
}

JNIEXPORT void FN(encoder_1destroy)(JNIEnv *env, jclass c, jlong h)
{
    if (h == 0)
        return;
    opus_encoder_destroy(ENC(h)->st);
    free(ENC(h));
}

/* Setters return the opus error code, getters the value (or the error code). */
#define ENC_SET(name, request) \
    JNIEXPORT jint FN(encoder_1set_1##name)(JNIEnv *env, jclass c, jlong h, jint v) \
    { \
        return h == 0 ? OPUS_BAD_ARG : opus_encoder_ctl(ENC(h)->st, request(v)); \
    }
#define ENC_GET(name, request) \
    JNIEXPORT jint FN(encoder_1get_1##name)(JNIEnv *env, jclass c, jlong h) \
    { \
        opus_int32 v = 0; \
        int err; \
        if (h == 0) \
            return OPUS_BAD_ARG; \
        err = opus_encoder_ctl(ENC(h)->st, request(&v)); \
        return err == OPUS_OK ? v : err; \
    }

ENC_SET(bitrate, OPUS_SET_BITRATE)
ENC_GET(bitrate, OPUS_GET_BITRATE)
ENC_SET(bandwidth, OPUS_SET_BANDWIDTH)
ENC_GET(bandwidth, OPUS_GET_BANDWIDTH)
ENC_SET(vbr, OPUS_SET_VBR)
ENC_GET(vbr, OPUS_GET_VBR)
ENC_SET(vbr_1constraint, OPUS_SET_VBR_CONSTRAINT)
ENC_GET(vbr_1constraint, OPUS_GET_VBR_CONSTRAINT)
ENC_SET(complexity, OPUS_SET_COMPLEXITY)
ENC_SET(inband_1fec, OPUS_SET_INBAND_FEC)
ENC_SET(force_1channels, OPUS_SET_FORCE_CHANNELS)
ENC_SET(dtx, OPUS_SET_DTX)
ENC_GET(dtx, OPUS_GET_DTX)
ENC_SET(packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)
ENC_SET(max_1bandwidth, OPUS_SET_MAX_BANDWIDTH)

JNIEXPORT jint FN(encode)(JNIEnv *env, jclass c, jlong h, jbyteArray pcm, jint offset,
                          jint frameSize, jbyteArray encoded, jint maxPacketSize)
{
    unsigned char bytes[MAX_FRAME * 2 * 2];
    opus_int16 samples[MAX_FRAME * 2];
    unsigned char packet[MAX_PACKET];
    int ch, avail, n, i, len;

    if (h == 0 || !in_range(env, pcm, offset, 0) || encoded == NULL || frameSize <= 0)
        return OPUS_BAD_ARG;
    ch = ENC(h)->channels;
    avail = ((*env)->GetArrayLength(env, pcm) - offset) / (2 * ch);
    if (frameSize > avail)
        frameSize = avail;
    if (frameSize <= 0 || frameSize > MAX_FRAME)
        return OPUS_BAD_ARG;
    n = frameSize * ch;
    (*env)->GetByteArrayRegion(env, pcm, offset, n * 2, (jbyte *)bytes);
    for (i = 0; i < n; i++)
        samples[i] = (opus_int16)(bytes[2 * i] | (bytes[2 * i + 1] << 8));

    len = (*env)->GetArrayLength(env, encoded);
    if (maxPacketSize > len)
        maxPacketSize = len;
    if (maxPacketSize > MAX_PACKET)
        maxPacketSize = MAX_PACKET;
    if (maxPacketSize <= 0)
        return OPUS_BUFFER_TOO_SMALL;
    n = opus_encode(ENC(h)->st, samples, frameSize, packet, maxPacketSize);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, encoded, 0, n, (jbyte *)packet);
    return n;
}

/* ---- decoder ---- */

JNIEXPORT jint FN(decoder_1get_1size)(JNIEnv *env, jclass c, jint channels)
{
    return opus_decoder_get_size(channels);
}

JNIEXPORT jlong FN(decoder_1create)(JNIEnv *env, jclass c, jint rate, jint channels)
{
    int err = OPUS_OK;
    Dec *d = malloc(sizeof *d);
    if (d == NULL)
        return 0;
    d->st = opus_decoder_create(rate, channels, &err);
    if (err != OPUS_OK || d->st == NULL) {
        free(d);
        return 0;
    }
    d->channels = channels;
    return (jlong)(intptr_t)d;
}

JNIEXPORT void FN(decoder_1destroy)(JNIEnv *env, jclass c, jlong h)
{
    if (h == 0)
        return;
    opus_decoder_destroy(DEC(h)->st);
    free(DEC(h));
}

/* An empty packet (encodedBytes == 0) asks libopus for loss concealment.
   maxFrameSize is a byte count, as Opus.decode passes it. */
JNIEXPORT jint FN(decode)(JNIEnv *env, jclass c, jlong h, jbyteArray encoded, jint offset,
                          jint encodedBytes, jbyteArray pcm, jint maxFrameSize, jint decodeMode)
{
    unsigned char packet[MAX_PACKET];
    opus_int16 samples[MAX_FRAME * 2];
    unsigned char bytes[MAX_FRAME * 2 * 2];
    int ch, avail, n, i;

    if (h == 0 || pcm == NULL || encodedBytes < 0 || encodedBytes > MAX_PACKET)
        return OPUS_BAD_ARG;
    if (encodedBytes > 0 && !in_range(env, encoded, offset, encodedBytes))
        return OPUS_BAD_ARG;
    ch = DEC(h)->channels;
    avail = (*env)->GetArrayLength(env, pcm) / (2 * ch);
    maxFrameSize /= 2 * ch;
    if (maxFrameSize > avail)
        maxFrameSize = avail;
    if (maxFrameSize > MAX_FRAME)
        maxFrameSize = MAX_FRAME;
    if (maxFrameSize <= 0)
        return OPUS_BUFFER_TOO_SMALL;
    if (encodedBytes > 0)
        (*env)->GetByteArrayRegion(env, encoded, offset, encodedBytes, (jbyte *)packet);
    n = opus_decode(DEC(h)->st, encodedBytes > 0 ? packet : NULL, encodedBytes,
                    samples, maxFrameSize, decodeMode > 0 ? 1 : 0);
    if (n <= 0)
        return n;
    for (i = 0; i < n * ch; i++) {
        bytes[2 * i] = (unsigned char)(samples[i] & 0xff);
        bytes[2 * i + 1] = (unsigned char)((samples[i] >> 8) & 0xff);
    }
    (*env)->SetByteArrayRegion(env, pcm, 0, n * ch * 2, (jbyte *)bytes);
    return n;
}

JNIEXPORT jint FN(decoder_1get_1nb_1samples)(JNIEnv *env, jclass c, jlong h, jbyteArray encoded,
                                             jint offset, jint encodedBytes)
{
    unsigned char packet[MAX_PACKET];

    if (h == 0 || encodedBytes <= 0 || encodedBytes > MAX_PACKET
        || !in_range(env, encoded, offset, encodedBytes))
        return OPUS_BAD_ARG;
    (*env)->GetByteArrayRegion(env, encoded, offset, encodedBytes, (jbyte *)packet);
    return opus_decoder_get_nb_samples(DEC(h)->st, packet, encodedBytes);
}

/* ---- packet inspection ---- */

/* Copies up to MAX_PACKET bytes of the packet; returns the count or an opus error. */
static int read_packet(JNIEnv *env, jbyteArray a, jint length, unsigned char *out)
{
    if (length <= 0 || length > MAX_PACKET || !in_range(env, a, 0, length))
        return OPUS_BAD_ARG;
    (*env)->GetByteArrayRegion(env, a, 0, length, (jbyte *)out);
    return length;
}

JNIEXPORT jint FN(packet_1get_1bandwidth)(JNIEnv *env, jclass c, jbyteArray a, jint length)
{
    unsigned char p[MAX_PACKET];
    int n = read_packet(env, a, length, p);
    return n < 0 ? n : opus_packet_get_bandwidth(p);
}

JNIEXPORT jint FN(packet_1get_1nb_1channels)(JNIEnv *env, jclass c, jbyteArray a, jint length)
{
    unsigned char p[MAX_PACKET];
    int n = read_packet(env, a, length, p);
    return n < 0 ? n : opus_packet_get_nb_channels(p);
}

/* maxFrames > 0 bounds the answer: a packet with more frames is reported as too big. */
JNIEXPORT jint FN(packet_1get_1nb_1frames)(JNIEnv *env, jclass c, jbyteArray a, jint length,
                                           jint maxFrames)
{
    unsigned char p[MAX_PACKET];
    int n = read_packet(env, a, length, p);
    if (n < 0)
        return n;
    n = opus_packet_get_nb_frames(p, n);
    return (maxFrames > 0 && n > maxFrames) ? OPUS_BUFFER_TOO_SMALL : n;
}

/* "libopus 1.3.1" gives 10301 (major * 10000 + minor * 100 + patch). */
JNIEXPORT jint FN(get_1version)(JNIEnv *env, jclass c)
{
    const char *s = opus_get_version_string();
    int major = 0, minor = 0, patch = 0;

    while (*s != '\0' && (*s < '0' || *s > '9'))
        s++;
    sscanf(s, "%d.%d.%d", &major, &minor, &patch);
    return major * 10000 + minor * 100 + patch;
}
