/*
 * Exercises the Mediaench audio engine through one instance built once for the whole class and
 * shared by every test, together with the static ClientContext settings it reads. The class setup
 * waits until that instance reaches state 5. The tests then play a frame and read the same bytes
 * back on the record side of device 0. They also check write-size limits, the device names, Speex
 * echo processing and the external address found through UPnP.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.*;

/** Mediaench over the JNI stand-in (stubs/native/mediaench_jni.c), loaded from java.library.path. */
class MediaenchTest {
    static ClientContext ctx;
    static Mediaench m;

    @BeforeAll
    static void load() throws Exception {
        ctx = new ClientContext();
        // These static settings are written before the constructor runs, and
        // upnpExternalIpFromSetting later expects upnpState 1 from this UPnP mode.
        ClientContext.upnpMode = 1;
        ClientContext.localPort = 5060;
        m = new Mediaench(ctx, 0, true);
        // Waits at most 200 × 50 ms, about 10 seconds, and stops early once state reaches 5; a
        // timeout does not fail here, loadedFromSystemPath reports it instead.
        for (int i = 0; i < 200 && m.state < 5; i++) Thread.sleep(50);
    }

    @AfterAll
    static void stop() { m.shutdown(); }

    /**
     * Builds 16-bit little-endian samples of a sine with peak 6000, low byte first; for example i
     * = 8 gives (short)(6000 × sin 1.6) = 5997; an odd byte count leaves the last byte zero.
     */
    static byte[] tone(int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            short s = (short) (6000 * Math.sin(i * 0.2));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    @Test
    void loadedFromSystemPath() {
        assertEquals(5, m.state);
        assertEquals(8, m.version);
    }

    @Test
    void playedFrameIsRecordedBack() {
        // 640 bytes are 320 samples, which is 20 ms at 16000 Hz mono.
        byte[] f = tone(640), r = new byte[640];
        assertEquals(1, m.initAudioPlay(0, "", 16000, 0));
        assertEquals(1, m.openAudioPlay(0));
        assertEquals(640, m.writeAudioPlay(0, f, f.length));
        assertTrue(ClientContext.playErrorCount <= 0);
        assertEquals(640, m.getAudioPlayQueue(0));
        // The engine reports 0 from isIdle while the written frame is still queued, and 1 once the
        // record read has drained it.
        assertEquals(0, m.isIdle(0));
        assertEquals(1, m.initAudioRec(0, "", 16000, 0));
        assertEquals(1, m.openAudioRec(0));
        assertEquals(640, m.readAudioRec(0, r, r.length, 0));
        assertArrayEquals(f, r);
        assertTrue(ClientContext.recordErrorCount <= 0);
        assertEquals(1, m.isIdle(0));
        // A read with nothing queued must return 0 and raise recordErrorCount above this baseline.
        int before = ClientContext.recordErrorCount;
        assertEquals(0, m.readAudioRec(0, r, r.length, 0));
        assertTrue(ClientContext.recordErrorCount > before);
        assertEquals(1, m.closeAudioRec(0));
        assertEquals(1, m.closeAudioPlay(0));
    }

    @Test
    void badWriteSizesRefused() {
        assertEquals(0, m.writeAudioPlay(0, new byte[10], 0));
        assertEquals(0, m.writeAudioPlay(0, new byte[3000], 3000));
        // Both refused writes leave the play queue at 0, so no part of the oversized 3000-byte
        // buffer was queued.
        assertEquals(0, m.getAudioPlayQueue(0));
    }

    @Test
    void deviceListsNameLoopback() {
        assertEquals("Loopback", m.getAudioRecDevList(0));
        assertEquals("Loopback", m.getAudioPlayDevList(0));
        assertEquals(0, m.isHeadset());
    }

    @Test
    void speexProcessesEchoedFrame() {
        // The speaker reference is a copy of the captured tone, so each frame looks fully echoed.
        byte[] mic = tone(640), spk = Arrays.copyOf(mic, 640);
        assertEquals(1, m.initSpeex(0, 16000, 0, 100, 200, 1, 0.5f, 1, 0));
        for (int i = 0; i < 5; i++)
            assertEquals(640, m.processSpeex(0, mic, 640, spk, 640));
        assertEquals(1, m.destroySpeex(0));
    }

    @Test
    void upnpExternalIpFromSetting() {
        // The external address is expected from the process environment, and ctx.externalIp must
        // match it.
        String ip = System.getenv("MEDIAENCH_UPNP_EXTIP");
        assertNotNull(ip, "Surefire must set MEDIAENCH_UPNP_EXTIP");
        assertEquals(1, Mediaench.upnpState);
        assertEquals(ip, ctx.externalIp);
    }
}
