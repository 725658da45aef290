/*
 * Packs and unpacks a signed 16-bit sample in the two bytes at offset and offset+1, big- or
 * little-endian as the flag says.
 */
package quarivia;

/**
 * 16-bit samples in byte buffers, in either byte order.
 */
public class AudioBytes {

   public static short readShort(byte[] bytes, int offset, boolean bigEndian) {
      // Masking stops sign extension; the final cast restores the sign.
      int first = bytes[offset] & 0xff;
      int second = bytes[offset + 1] & 0xff;
      return (short) (bigEndian ? (first << 8) | second : (second << 8) | first);
   }

   public static void writeShort(short value, byte[] bytes, int offset, boolean bigEndian) {
      byte high = (byte) (value >> 8);
      byte low = (byte) value;
      bytes[offset] = bigEndian ? high : low;
      bytes[offset + 1] = bigEndian ? low : high;
   }
}
