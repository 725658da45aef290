/*
 * Checks DtmfTone's key-to-frequency table, the silence padding around a generated tone,
 * sample-by-sample generation staying in phase, and the fallback for an unknown key.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DtmfToneTest {

   @Test
   void eachKeyGetsItsRowAndColumnFrequency() {
      double[] low = {697, 770, 852, 941};
      double[] high = {1209, 1336, 1477, 1633};
      // Keys are in keypad order, four per row: key i takes row i / 4 and column i % 4. So "5" at
      // index 5 gives 770 and 1336 Hz.
      String keys = "123A456B789C*0#D";
      for (int i = 0; i < keys.length(); i++) {
         DtmfTone tone = new DtmfTone(null, keys.substring(i, i + 1));
         assertEquals(low[i / 4], tone.getLowFrequency(), keys.substring(i, i + 1));
         assertEquals(high[i % 4], tone.getHighFrequency(), keys.substring(i, i + 1));
      }
   }

   @Test
   void toneIsPaddedWithSilenceAndSingleSamplesStayInPhase() {
      DtmfTone tone = new DtmfTone(null, "5");
      short[] data = tone.generateTone(8000, 16);
      // At 8000 Hz the tone is 1920 samples, and the first and last 360 of them (45 ms each) are
      // silent.
      assertEquals(1920, data.length);
      for (int i = 0; i < 360; i++) {
         assertEquals(0, data[i]);
         assertEquals(0, data[1919 - i]);
      }
      for (int i = 360; i < 370; i++) {
         assertEquals(data[i], tone.nextSampleScaled(8000, 16));
      }
      // Sample 361 rather than 360 is checked, since a sine can start at zero.
      assertNotEquals(0, data[361]);
   }

   @Test
   void unknownKeySoundsAsPoundAndIsLogged() {
      ClientContext ctx = new ClientContext();
      // Set to 3 so that the warning passes log's level filter. logLines is static, so it is read
      // through the class.
      ctx.logLevel = 3;
      DtmfTone tone = new DtmfTone(ctx, "x");
      assertEquals(941, tone.getLowFrequency());
      assertEquals(1477, tone.getHighFrequency());
      assertTrue(ClientContext.logLines.stream().anyMatch(l -> l.contains("invalid dtmf: x")));
   }
}
