/*
 * Decodes short code sequences through CodecInputStream, in both A-law and mu-law. It checks the
 * exact signed samples and that the one-byte read is refused.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class CodecInputStreamTest {

   private static short[] decode(boolean alaw, byte[] codes) throws IOException {
      CodecInputStream in = new CodecInputStream(new ByteArrayInputStream(codes), alaw);
      byte[] out = new byte[codes.length * 2];
      // Each code becomes two bytes, so one read fills the buffer and the next read reports the
      // end of the stream with -1.
      assertEquals(out.length, in.read(out, 0, out.length));
      assertEquals(-1, in.read(out, 0, out.length));
      short[] samples = new short[codes.length];
      for (int i = 0; i < samples.length; i++) {
         samples[i] = AudioBytes.readShort(out, i * 2, false);
      }
      return samples;
   }

   @Test
   void tablesDecodeBitReversedG711AsLittleEndianSamples() throws IOException {
      // 0x01 is 0x80 bit-reversed: A-law 0x80 is +5504, mu-law 0x80 is +32124
      byte[] codes = {0x00, 0x01, (byte) 0xFF};
      // The all-ones code decodes to 848 in A-law and to 0 in mu-law.
      assertArrayEquals(new short[] {-5504, 5504, 848}, decode(true, codes));
      assertArrayEquals(new short[] {-32124, 32124, 0}, decode(false, codes));
   }

   @Test
   void singleByteReadIsRefused() throws IOException {
      CodecInputStream in = new CodecInputStream(new ByteArrayInputStream(new byte[4]), true);
      assertThrows(IOException.class, in::read);
   }
}
