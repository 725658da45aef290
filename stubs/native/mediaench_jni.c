/*
 * Stand-in for the maker's native media engine (libmediaench2x64), which
 * ships only with the maker's product. It implements every native method of
 * quarivia.Mediaench with:
 *  - echo cancelling / preprocessing through Debian's libspeexdsp
 *    (16-bit little-endian mono only; stereo is refused by GMizuSpeexInit);
 *  - a loopback sound device named "Loopback": bytes written for playing are
 *    queued (at most QCAP bytes per id) and handed back by the recorder;
 *  - a UPnP gateway that exists only when the environment variable
 *    MEDIAENCH_UPNP_EXTIP names its external address.
 * Ids 0..MAXID-1 select independent slots; other ids are refused.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define MAXID 16
#define QCAP 65536
#define DEVNAME "Loopback"

typedef struct {
    SpeexEchoState *echo;
    SpeexPreprocessState *pre;
    int frame;                  /* samples per frame */
    unsigned char *q;           /* loopback ring buffer */
    int qhead, qlen;
} Slot;

static Slot slots[MAXID];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

#define JF(name) JNICALL Java_quarivia_Mediaench_##name
#define OKID(id) ((id) >= 0 && (id) < MAXID)

static void speex_free(Slot *s)
{
    if (s->pre) speex_preprocess_state_destroy(s->pre);
    if (s->echo) speex_echo_state_destroy(s->echo);
    s->pre = NULL; s->echo = NULL; s->frame = 0;
}

static const char *ext_ip(void)
{
    const char *v = getenv("MEDIAENCH_UPNP_EXTIP");
    return (v && *v) ? v : NULL;
}

JNIEXPORT jint JF(GInit)(JNIEnv *e, jclass c, jint id, jint level)
{
    return 1;
}

JNIEXPORT jint JF(GDestroy)(JNIEnv *e, jclass c, jint id)
{
    int i;
    pthread_mutex_lock(&mu);
    for (i = 0; i < MAXID; i++) {
        speex_free(&slots[i]);
        free(slots[i].q);
        slots[i].q = NULL; slots[i].qhead = slots[i].qlen = 0;
    }
    pthread_mutex_unlock(&mu);
    return 1;
}

JNIEXPORT jint JF(GetVersion)(JNIEnv *e, jclass c, jint id) { return 8; }
JNIEXPORT jint JF(GSetLoglevel)(JNIEnv *e, jclass c, jint id, jint level) { return 1; }
JNIEXPORT jint JF(GDisableCommDevice)(JNIEnv *e, jclass c, jint id) { return 1; }
JNIEXPORT jint JF(GAudioCheckVolume)(JNIEnv *e, jclass c, jint id) { return 1; }
JNIEXPORT jint JF(GDefDevIsHeadset)(JNIEnv *e, jclass c, jint id) { return 0; }

/* ---- UPnP ---- */

JNIEXPORT jint JF(GUPNP)(JNIEnv *e, jclass c, jint id, jint addport, jint removeport)
{
    if (!ext_ip()) return 0;
    if (addport > 0 && addport < 65536) return addport;
    if (removeport > 0 && removeport < 65536) return removeport;
    return 0;
}

JNIEXPORT jint JF(GGetUPNPExtIp)(JNIEnv *e, jclass c, jint id, jbyteArray buf)
{
    const char *ip = ext_ip();
    jsize n;
    if (!ip || !buf) return 0;
    n = (jsize)strlen(ip);
    if (n > (*e)->GetArrayLength(e, buf)) n = (*e)->GetArrayLength(e, buf);
    (*e)->SetByteArrayRegion(e, buf, 0, n, (const jbyte *)ip);
    return n;
}

/* ---- speex ---- */

JNIEXPORT jint JF(GMizuSpeexInit)(JNIEnv *e, jclass c, jint id, jint rate, jint stereo,
        jint micFifoMS, jint tailMS, jint agc, jfloat effort, jint denoise, jint vad)
{
    Slot *s;
    int on;
    if (!OKID(id) || rate < 8000 || rate > 48000 || stereo || tailMS <= 0 || tailMS > 1000)
        return stereo ? -2 : -1;
    pthread_mutex_lock(&mu);
    s = &slots[id];
    speex_free(s);
    s->frame = rate / 50;                               /* 20 ms */
    s->echo = speex_echo_state_init(s->frame, (int)((long)rate * tailMS / 1000));
    s->pre = speex_preprocess_state_init(s->frame, rate);
    if (!s->echo || !s->pre) { speex_free(s); pthread_mutex_unlock(&mu); return -3; }
    speex_echo_ctl(s->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
    on = agc > 0;     speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_AGC, &on);
    on = denoise > 0; speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_DENOISE, &on);
    on = vad > 0;     speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_VAD, &on);
    speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, s->echo);
    pthread_mutex_unlock(&mu);
    return 1;
}

JNIEXPORT jint JF(GMizuSpeexDestroy)(JNIEnv *e, jclass c, jint id)
{
    if (!OKID(id)) return 0;
    pthread_mutex_lock(&mu); speex_free(&slots[id]); pthread_mutex_unlock(&mu);
    return 1;
}

static void to16(const jbyte *b, spx_int16_t *o, int n)
{
    int i;
    for (i = 0; i < n; i++)
        o[i] = (spx_int16_t)((unsigned char)b[2 * i] | ((unsigned)(unsigned char)b[2 * i + 1] << 8));
}

JNIEXPORT jint JF(GMizuSpeexProcess)(JNIEnv *e, jclass c, jint id, jbyteArray mic, jint micLen,
        jbyteArray spk, jint spkLen)
{
    Slot *s;
    jbyte *mb = NULL, *sb = NULL;
    spx_int16_t *in, *ref, *out;
    int fb, frames, sfr, f, i, done = 0;
    if (!OKID(id) || !mic || micLen <= 0) return 0;
    if (micLen > (*e)->GetArrayLength(e, mic)) micLen = (*e)->GetArrayLength(e, mic);
    if (!spk || spkLen < 0) spkLen = 0;
    if (spk && spkLen > (*e)->GetArrayLength(e, spk)) spkLen = (*e)->GetArrayLength(e, spk);
    pthread_mutex_lock(&mu);
    s = &slots[id];
    if (!s->echo) { pthread_mutex_unlock(&mu); return -1; }
    fb = s->frame * 2;
    frames = micLen / fb;
    sfr = spkLen / fb;
    if (frames > 0) {
        mb = malloc((size_t)frames * fb);
        sb = calloc((size_t)frames, fb);               /* missing speaker frames stay silent */
        in = malloc(3 * sizeof(spx_int16_t) * s->frame);
        if (mb && sb && in) {
            ref = in + s->frame; out = ref + s->frame;
            (*e)->GetByteArrayRegion(e, mic, 0, frames * fb, mb);
            if (sfr > 0) (*e)->GetByteArrayRegion(e, spk, 0, (sfr < frames ? sfr : frames) * fb, sb);
            for (f = 0; f < frames; f++) {
                to16(mb + f * fb, in, s->frame);
                to16(sb + f * fb, ref, s->frame);
                speex_echo_cancellation(s->echo, in, ref, out);
                speex_preprocess_run(s->pre, out);
                for (i = 0; i < s->frame; i++) {
                    mb[f * fb + 2 * i] = (jbyte)(out[i] & 0xff);
                    mb[f * fb + 2 * i + 1] = (jbyte)((out[i] >> 8) & 0xff);
                }
            }
            (*e)->SetByteArrayRegion(e, mic, 0, frames * fb, mb);
            done = frames * fb;
        } else done = -3;
        free(mb); free(sb); free(in);
    }
    pthread_mutex_unlock(&mu);
    return done;
}

/* ---- loopback sound device ---- */

static jint dev_list(JNIEnv *e, jbyteArray out, jint max)
{
    jsize n = (jsize)strlen(DEVNAME);
    if (!out || max <= 0) return 0;
    if (max > (*e)->GetArrayLength(e, out)) max = (*e)->GetArrayLength(e, out);
    if (n > max) n = max;
    (*e)->SetByteArrayRegion(e, out, 0, n, (const jbyte *)DEVNAME);
    return n;
}

JNIEXPORT jint JF(GAudioRecInit)(JNIEnv *e, jclass c, jint id, jbyteArray n, jint nl, jint r, jint st) { return OKID(id); }
JNIEXPORT jint JF(GAudioPlayInit)(JNIEnv *e, jclass c, jint id, jbyteArray n, jint nl, jint r, jint st) { return OKID(id); }
JNIEXPORT jint JF(GAudioRecOpen)(JNIEnv *e, jclass c, jint id) { return OKID(id); }
JNIEXPORT jint JF(GAudioRecClose)(JNIEnv *e, jclass c, jint id) { return OKID(id); }
JNIEXPORT jint JF(GAudioPlayOpen)(JNIEnv *e, jclass c, jint id) { return OKID(id); }
JNIEXPORT jint JF(GAudioPlayClose)(JNIEnv *e, jclass c, jint id) { return OKID(id); }
JNIEXPORT jint JF(GAudioRecDevList)(JNIEnv *e, jclass c, jint id, jbyteArray o, jint m) { return dev_list(e, o, m); }
JNIEXPORT jint JF(GAudioPlayDevList)(JNIEnv *e, jclass c, jint id, jbyteArray o, jint m) { return dev_list(e, o, m); }

JNIEXPORT jint JF(GAudioPlayWrite)(JNIEnv *e, jclass c, jint id, jbyteArray buf, jint len)
{
    Slot *s;
    jint n, tail, first;
    if (!OKID(id) || !buf || len <= 0) return 0;
    if (len > (*e)->GetArrayLength(e, buf)) len = (*e)->GetArrayLength(e, buf);
    pthread_mutex_lock(&mu);
    s = &slots[id];
    if (!s->q && !(s->q = malloc(QCAP))) { pthread_mutex_unlock(&mu); return 0; }
    n = QCAP - s->qlen;
    if (n > len) n = len;
    tail = (s->qhead + s->qlen) % QCAP;
    first = QCAP - tail < n ? QCAP - tail : n;
    (*e)->GetByteArrayRegion(e, buf, 0, first, (jbyte *)s->q + tail);
    if (n > first) (*e)->GetByteArrayRegion(e, buf, first, n - first, (jbyte *)s->q);
    s->qlen += n;
    pthread_mutex_unlock(&mu);
    return n;
}

JNIEXPORT jint JF(GAudioPlayGetQueue)(JNIEnv *e, jclass c, jint id)
{
    jint n;
    if (!OKID(id)) return -1;
    pthread_mutex_lock(&mu); n = slots[id].qlen; pthread_mutex_unlock(&mu);
    return n;
}

/* Takes up to maxLen queued bytes; with forceForMax > 0 a short read is padded with silence to maxLen. */
JNIEXPORT jint JF(GAudioRecRead)(JNIEnv *e, jclass c, jint id, jbyteArray buf, jint maxLen, jint forceForMax)
{
    static const jbyte zeros[1024];
    Slot *s;
    jint n, first, z;
    if (!OKID(id) || !buf || maxLen <= 0) return 0;
    if (maxLen > (*e)->GetArrayLength(e, buf)) maxLen = (*e)->GetArrayLength(e, buf);
    pthread_mutex_lock(&mu);
    s = &slots[id];
    n = s->qlen < maxLen ? s->qlen : maxLen;
    first = QCAP - s->qhead < n ? QCAP - s->qhead : n;
    if (n > 0) {
        (*e)->SetByteArrayRegion(e, buf, 0, first, (jbyte *)s->q + s->qhead);
        if (n > first) (*e)->SetByteArrayRegion(e, buf, first, n - first, (jbyte *)s->q);
        s->qhead = (s->qhead + n) % QCAP;
        s->qlen -= n;
    }
    pthread_mutex_unlock(&mu);
    if (forceForMax > 0)
        for (; n < maxLen; n += z) {
            z = maxLen - n < (jint)sizeof zeros ? maxLen - n : (jint)sizeof zeros;
            (*e)->SetByteArrayRegion(e, buf, n, z, zeros);
        }
    return n;
}

JNIEXPORT jint JF(GGetIfIdle)(JNIEnv *e, jclass c, jint instance, jint id)
{
    jint n = JF(GAudioPlayGetQueue)(e, c, id);
    return n == 0 ? 1 : 0;
}
