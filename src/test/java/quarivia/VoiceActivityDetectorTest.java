/*
 * Feeds VoiceActivityDetector frames of square-wave samples. It checks when processBuffer switches
 * between silence and talk, how input and output levels are accumulated in ClientContext, and how
 * the gain mode rescales samples in place while a call is active. It also covers the results for a
 * zero length and for a length of 100 bytes.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VoiceActivityDetectorTest {

   /** 80 samples alternating +amplitude and -amplitude, as many frames as asked. */
   private static byte[] frame(int amplitude) {
      return frame(amplitude, 1);
   }

   /**
    * Each frame is 160 bytes of 80 samples; frame(1000) holds 1000, -1000, 1000 and so on.
    */
   private static byte[] frame(int amplitude, int frames) {
      byte[] bytes = new byte[160 * frames];
      for (int i = 0; i < 80 * frames; i++) {
         AudioBytes.writeShort((short) (i % 2 == 0 ? amplitude : -amplitude), bytes, i * 2, false);
      }
      return bytes;
   }

   @Test
   void flipsToTalkAfterSilenceWindowAndBackAfterTalkWindow() {
      ClientContext ctx = new ClientContext();
      VoiceActivityDetector vad = new VoiceActivityDetector(false, ctx, 2, "in", "");
      for (int i = 0; i < 5; i++) {
         // Five silent frames stay at no talk.
         assertFalse(vad.processBuffer(frame(0), 160));
      }
      // One loud frame is enough to switch to talk.
      assertTrue(vad.processBuffer(frame(1000), 160));
      assertTrue(vad.processBuffer(frame(1000), 160));
      // Talk is held through 39 more silent frames, and the 40th silent frame switches back,
      // leaving status -2.
      for (int i = 1; i < 40; i++) {
         assertTrue(vad.processBuffer(frame(0), 160), "frame " + i);
      }
      assertFalse(vad.processBuffer(frame(0), 160));
      assertEquals(-2, vad.getVadStatus());
      // 47 frames are counted: 5 silent, 2 loud and 40 silent; only the two loud frames add to the
      // sum, 2 × 1000 = 2000, with peak 1000.
      assertEquals(47, ctx.inLevelCount);
      assertEquals(1000, ctx.inLevelMax);
      assertEquals(2000, ctx.inLevelSum);
      assertEquals(0, ctx.outLevelCount);

      // A 320-byte output buffer counts as two frames, and each frame adds its level of 500,
      // giving a sum of 1000.
      new VoiceActivityDetector(true, ctx, 2, "out", "").processBuffer(frame(500, 2), 320);
      assertEquals(2, ctx.outLevelCount);
      assertEquals(1000, ctx.outLevelSum);
   }

   @Test
   void gainModeScalesInPlaceOnlyDuringCallAndSnapsToUnity() {
      ClientContext ctx = new ClientContext();
      VoiceActivityDetector vad = new VoiceActivityDetector(false, ctx, 3, "in", "");
      // Setting the average and its time directly makes the next buffer make a gain decision.
      vad.averageLevel = 1000;
      vad.lastAverageTime = 0;
      byte[] idle = frame(1000);
      vad.processBuffer(idle, 160);
      // With no active call, the samples are left untouched.
      assertEquals(1000, AudioBytes.readShort(idle, 0, false));

      ctx.activeCount = 1;
      byte[] loud = frame(1000);
      assertTrue(vad.processBuffer(loud, 160));
      // With a call active, the gain scales samples by 1.2 in place, so 1000 becomes 1200 and
      // -1000 becomes -1200.
      assertEquals(1200, AudioBytes.readShort(loud, 0, false));
      assertEquals(-1200, AudioBytes.readShort(loud, 2, false));

      vad.autoGain = 0.85f;
      vad.lastAverageTime = 0;
      byte[] next = frame(1000);
      vad.processBuffer(next, 160);
      // A gain of 0.85 snaps to exactly 1, and the samples then stay unscaled.
      assertEquals(1, vad.autoGain);
      assertEquals(1000, AudioBytes.readShort(next, 0, false));
   }

   @Test
   void emptyBufferIsNoTalkAndUnusableLengthIsProbableTalk() {
      VoiceActivityDetector vad = new VoiceActivityDetector(false, new ClientContext(), 2, "in", "");
      // A zero length returns no talk, while 100 bytes returns talk with status 1.
      assertFalse(vad.processBuffer(new byte[160], 0));
      assertTrue(vad.processBuffer(new byte[160], 100));
      assertEquals(1, vad.getVadStatus());
   }
}
