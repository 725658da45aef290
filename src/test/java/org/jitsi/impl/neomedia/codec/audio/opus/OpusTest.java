/*
 * Round-trips a generated key-5 tone through Opus encoder and decoder objects, checking packet
 * sizes and signal energy. The cases are a plain round trip, recovery of a lost frame, a forced
 * low bitrate and empty input. Each test builds its coders on its own context and waits once for a
 * first result. The after-each hook destroys whichever coders were made, and the static helpers
 * also serve the other Opus tests.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.IntSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import quarivia.ClientContext;
import quarivia.DtmfTone;

class OpusTest {

   /** generateTone at 48 kHz puts 45 ms of silence before the tone. */
   static final int TONE_START = 48 * 45;
   /**
    * 960 samples is 20 ms at 48 kHz, so one frame takes 1920 bytes.
    */
   static final int FRAME = 960;

   private final ClientContext ctx = new ClientContext();
   private Opus first;
   private Opus second;

   @AfterEach
   void stop() {
      for (Opus o : new Opus[] {first, second}) {
         if (o != null) {
            o.destroy();
         }
      }
   }

   /** Frame number index of the "5" tone as 16-bit little-endian bytes. */
   static byte[] toneFrame(ClientContext ctx, int index) {
      short[] tone = new DtmfTone(ctx, "5").generateTone(48000, 16);
      byte[] pcm = new byte[FRAME * 2];
      for (int i = 0; i < FRAME; i++) {
         // Frame 0 starts at sample 2160 and frame 1 at 3120; the low byte is written first.
         short s = tone[TONE_START + index * FRAME + i];
         pcm[2 * i] = (byte) s;
         pcm[2 * i + 1] = (byte) (s >> 8);
      }
      return pcm;
   }

   static double rms(byte[] pcm, int bytes) {
      double sum = 0;
      for (int i = 0; i < bytes; i += 2) {
         // The low byte is masked to 0..255 while the high byte keeps its sign through the shift,
         // which gives the signed sample.
         double s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
         sum += s * s;
      }
      // bytes counts bytes, so bytes / 2 is the sample count; with zero bytes the result is NaN.
      return Math.sqrt(sum / (bytes / 2));
   }

   /** Repeats the call for up to 10 s, until the Opus thread is ready and it gives a result. */
   static int whenReady(IntSupplier call) throws InterruptedException {
      for (int i = 0; i < 100; i++) {
         int n = call.getAsInt();
         if (n > 0) {
            return n;
         }
         Thread.sleep(100);
      }
      // Returns zero after the last try, which makes the callers' greater-than-zero checks fail.
      return 0;
   }

   static int encodeWhenReady(Opus o, byte[] pcm, byte[] out) throws InterruptedException {
      return whenReady(() -> o.encode(pcm, pcm.length, out));
   }

   /**
    * Tests set force fields on ctx before calling this. forcedBitrateReachesLibopus relies on its
    * first encoder keeping the default.
    */
   private Opus start(boolean encoder) {
      Opus o = new Opus();
      o.init(ctx, encoder, -1013);
      return o;
   }

   private int totalPacketBytes(Opus enc) throws InterruptedException {
      byte[] out = new byte[Opus.MAX_PACKET_SIZE];
      // Six frames in all; only the first one waits for readiness.
      int total = encodeWhenReady(enc, toneFrame(ctx, 0), out);
      for (int f = 1; f < 6; f++) {
         total += enc.encode(toneFrame(ctx, f), FRAME * 2, out);
      }
      return total;
   }

   @Test
   void toneSurvivesEncodeAndDecode() throws InterruptedException {
      first = start(true);
      second = start(false);
      byte[] packet = new byte[Opus.MAX_PACKET_SIZE];
      byte[] decoded = new byte[FRAME * 4];
      int decodedBytes = 0;
      byte[] pcm = null;
      for (int f = 0; f < 4; f++) {
         pcm = toneFrame(ctx, f);
         int n = f == 0 ? encodeWhenReady(first, pcm, packet) : first.encode(pcm, pcm.length, packet);
         // A packet must be non-empty and smaller than the 1920-byte input frame.
         assertTrue(n > 0 && n < pcm.length, "packet of " + n + " bytes");
         decodedBytes = f == 0 ? whenReady(() -> second.decode(packet, n, decoded, 0)) : second.decode(packet, n, decoded, 0);
         // Every decode must return exactly one 20 ms frame of 1920 bytes.
         assertEquals(FRAME * 2, decodedBytes);
      }
      // By the fourth frame the codec delay is over: the output carries the tone's energy.
      double in = rms(pcm, pcm.length);
      double out = rms(decoded, decodedBytes);
      // Accepts an output RMS within a factor of two of the input, either way.
      assertTrue(out > in / 2 && out < in * 2, "rms in " + in + ", out " + out);
   }

   @Test
   void lostFrameIsRecoveredFromTheNextPacket() throws InterruptedException {
      ctx.forcePacketLoss = 20;
      first = start(true);
      second = start(false);
      byte[][] packets = new byte[6][Opus.MAX_PACKET_SIZE];
      int[] sizes = new int[6];
      sizes[0] = encodeWhenReady(first, toneFrame(ctx, 0), packets[0]);
      for (int f = 1; f < 6; f++) {
         sizes[f] = first.encode(toneFrame(ctx, f), FRAME * 2, packets[f]);
      }
      byte[] decoded = new byte[FRAME * 4];
      whenReady(() -> second.decode(packets[0], sizes[0], decoded, 0));
      for (int f = 1; f < 4; f++) {
         second.decode(packets[f], sizes[f], decoded, 0);
      }
      // Frame 4 is lost: its FEC copy rides in packet 5.
      int n = second.decode(packets[5], sizes[5], decoded, 1);
      assertEquals(FRAME * 2, n);
      double in = rms(toneFrame(ctx, 4), FRAME * 2);
      double out = rms(decoded, n);
      assertTrue(out > in / 2 && out < in * 2, "rms in " + in + ", recovered " + out);
   }

   @Test
   void forcedBitrateReachesLibopus() throws InterruptedException {
      first = start(true);
      int normal = totalPacketBytes(first);
      ctx.forceBitrate = 6;
      second = start(true);
      int forced = totalPacketBytes(second);
      // The six packets at 6 kbps must total less than a third of the default encoder's bytes.
      assertTrue(forced * 3 < normal, "6 kbps gave " + forced + " bytes, 40 kbps " + normal);
   }

   @Test
   void emptyInputGivesNoPacket() throws InterruptedException {
      first = start(true);
      byte[] out = new byte[Opus.MAX_PACKET_SIZE];
      assertTrue(encodeWhenReady(first, toneFrame(ctx, 0), out) > 0);
      // The earlier successful encode rules out the not-ready case, so a zero here comes from the
      // zero length.
      assertEquals(0, first.encode(new byte[FRAME * 2], 0, out));
   }
}
