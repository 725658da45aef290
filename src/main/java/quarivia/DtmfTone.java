/*
 * Models one keypad tone as a key label plus a low-group and a high-group frequency, and produces
 * samples as the average of the two sine waves. Sixteen shared constants cover 0-9, *, #, A-D, and
 * the constructor taking a listener picks the same pairs from a key string. Samples come three
 * ways: sampleAt for any index, nextSampleScaled for a running index kept in the instance, and
 * generateTone for a whole buffer of about 150 ms of tone with 45 ms of silence on each side.
 */
package quarivia;

public class DtmfTone {

   /**
    * The low-group index is the keypad row (0 for 1-3, 1 for 4-6, 2 for 7-9, 3 for *, 0 and #);
    * the high-group index is the column, with index 3 used only by A-D.
    */
   private static final double[] LOW_FREQUENCIES = {697.0, 770.0, 852.0, 941.0};
   private static final double[] HIGH_FREQUENCIES = {1209.0, 1336.0, 1477.0, 1633.0};
   public static final DtmfTone KEY_0 = new DtmfTone("0", LOW_FREQUENCIES[3], HIGH_FREQUENCIES[1]);
   public static final DtmfTone KEY_1 = new DtmfTone("1", LOW_FREQUENCIES[0], HIGH_FREQUENCIES[0]);
   public static final DtmfTone KEY_2 = new DtmfTone("2", LOW_FREQUENCIES[0], HIGH_FREQUENCIES[1]);
   public static final DtmfTone KEY_3 = new DtmfTone("3", LOW_FREQUENCIES[0], HIGH_FREQUENCIES[2]);
   public static final DtmfTone KEY_4 = new DtmfTone("4", LOW_FREQUENCIES[1], HIGH_FREQUENCIES[0]);
   public static final DtmfTone KEY_5 = new DtmfTone("5", LOW_FREQUENCIES[1], HIGH_FREQUENCIES[1]);
   public static final DtmfTone KEY_6 = new DtmfTone("6", LOW_FREQUENCIES[1], HIGH_FREQUENCIES[2]);
   public static final DtmfTone KEY_7 = new DtmfTone("7", LOW_FREQUENCIES[2], HIGH_FREQUENCIES[0]);
   public static final DtmfTone KEY_8 = new DtmfTone("8", LOW_FREQUENCIES[2], HIGH_FREQUENCIES[1]);
   public static final DtmfTone KEY_9 = new DtmfTone("9", LOW_FREQUENCIES[2], HIGH_FREQUENCIES[2]);
   public static final DtmfTone KEY_STAR = new DtmfTone("*", LOW_FREQUENCIES[3], HIGH_FREQUENCIES[0]);
   public static final DtmfTone KEY_POUND = new DtmfTone("#", LOW_FREQUENCIES[3], HIGH_FREQUENCIES[2]);
   public static final DtmfTone KEY_A = new DtmfTone("A", LOW_FREQUENCIES[0], HIGH_FREQUENCIES[3]);
   public static final DtmfTone KEY_B = new DtmfTone("B", LOW_FREQUENCIES[1], HIGH_FREQUENCIES[3]);
   public static final DtmfTone KEY_C = new DtmfTone("C", LOW_FREQUENCIES[2], HIGH_FREQUENCIES[3]);
   public static final DtmfTone KEY_D = new DtmfTone("D", LOW_FREQUENCIES[3], HIGH_FREQUENCIES[3]);
   /**
    * Both values are milliseconds; they are multiplied by the whole number of samples per
    * millisecond, so 8000 Hz gives 1200 tone samples and 360 padding samples.
    */
   private static final int TONE_LENGTH_FACTOR = 150;
   private static final int PADDING_FACTOR = 45;
   private String key;
   private double lowFrequency;
   private double highFrequency;
   /**
    * Only the key-string constructor sets this, and it is used only to log an unknown key.
    */
   ClientContext listener = null;
   
   /**
    * -1 means nextSampleScaled has not run yet, so its first call jumps past the leading padding.
    */
   int sampleIndex = -1;
   int pendingIndex = -1;

   /**
    * Matching is exact and case-sensitive, so "a" is not treated as A. Any other string keeps the
    * given key but gets the # frequencies and logs a level 3 warning through the listener, so that
    * path needs a non-null listener; a null key throws at the first equals.
    */
   public DtmfTone(ClientContext listener, String key) {
      this.listener = listener;
      if (key.equals("0")) {
         setFrequencies(key, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[1]);
      } else if (key.equals("1")) {
         setFrequencies(key, LOW_FREQUENCIES[0], HIGH_FREQUENCIES[0]);
      } else if (key.equals("2")) {
         setFrequencies(key, LOW_FREQUENCIES[0], HIGH_FREQUENCIES[1]);
      } else if (key.equals("3")) {
         setFrequencies(key, LOW_FREQUENCIES[0], HIGH_FREQUENCIES[2]);
      } else if (key.equals("4")) {
         setFrequencies(key, LOW_FREQUENCIES[1], HIGH_FREQUENCIES[0]);
      } else if (key.equals("5")) {
         setFrequencies(key, LOW_FREQUENCIES[1], HIGH_FREQUENCIES[1]);
      } else if (key.equals("6")) {
         setFrequencies(key, LOW_FREQUENCIES[1], HIGH_FREQUENCIES[2]);
      } else if (key.equals("7")) {
         setFrequencies(key, LOW_FREQUENCIES[2], HIGH_FREQUENCIES[0]);
      } else if (key.equals("8")) {
         setFrequencies(key, LOW_FREQUENCIES[2], HIGH_FREQUENCIES[1]);
      } else if (key.equals("9")) {
         setFrequencies(key, LOW_FREQUENCIES[2], HIGH_FREQUENCIES[2]);
      } else if (key.equals("*")) {
         setFrequencies(key, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[0]);
      } else if (key.equals("#")) {
         setFrequencies(key, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[2]);
      } else if (key.equals("A")) {
         setFrequencies(key, LOW_FREQUENCIES[0], HIGH_FREQUENCIES[3]);
      } else if (key.equals("B")) {
         setFrequencies(key, LOW_FREQUENCIES[1], HIGH_FREQUENCIES[3]);
      } else if (key.equals("C")) {
         setFrequencies(key, LOW_FREQUENCIES[2], HIGH_FREQUENCIES[3]);
      } else if (key.equals("D")) {
         setFrequencies(key, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[3]);
      } else {
         setFrequencies(key, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[2]);
         this.listener.log(3, "WARNING,invalid dtmf: " + key);
      }
   }

   public DtmfTone(String key, double lowFrequency, double highFrequency) {
      setFrequencies(key, lowFrequency, highFrequency);
   }

   private void setFrequencies(String key, double lowFrequency, double highFrequency) {
      this.key = key;
      this.lowFrequency = lowFrequency;
      this.highFrequency = highFrequency;
   }

   public String getKey() {
      return key;
   }

   public double getLowFrequency() {
      return lowFrequency;
   }

   public double getHighFrequency() {
      return highFrequency;
   }

   /**
    * The result lies in [-1, 1]. The phase step per sample is 2*pi*f/rate, e.g. 697 Hz at 8000 Hz
    * advances about 0.547 radians per sample.
    */
   public double mixSine(double samplingRate, int i) {
      double lowStep = (2.0D * Math.PI * lowFrequency) / samplingRate;
      double highStep = (2.0D * Math.PI * highFrequency) / samplingRate;
      return 0.5D * Math.sin(lowStep * i) + 0.5D * Math.sin(highStep * i);
   }

   /**
    * The first call starts at 45 * samplesPerMs (360 at 8000 Hz), the same index at which
    * generateTone's tone begins; later calls add one. The mixed value is scaled by 2^(bits-1) - 1,
    * e.g. 32767 for 16 bits, using a long shift before the cast back to int.
    */
   public int nextSampleScaled(double samplingRate, int bits) {
      if (sampleIndex < 0) {
         sampleIndex = (int) (PADDING_FACTOR * ((int) (samplingRate / 1000.0D)));
      } else {
         sampleIndex ++;
      }
      return (int) (mixSine(samplingRate, sampleIndex) * ((1L << (bits - 1)) - 1L));
   }

   /**
    * Stateless form of nextSampleScaled: the caller supplies the sample index.
    */
   public int sampleAt(double samplingRate, int i, int bits) {
      return (int) (mixSine(samplingRate, i) * ((1L << (bits - 1)) - 1L));
   }

   /**
    * At 8000 Hz the buffer holds 1920 samples: indices 0-359 and 1560-1919 stay zero and 360-1559
    * hold the tone. The buffer index is passed as the phase index, so the sine does not start at
    * phase zero. Rates below 1000 Hz give zero samples per millisecond and an empty array.
    */
   public short[] generateTone(double samplingRate, int bits) {
      int samplesPerMs = (int) (samplingRate / 1000.0D);
      int toneLength = samplesPerMs * TONE_LENGTH_FACTOR;
      int paddingLength = samplesPerMs * PADDING_FACTOR;
      int size = paddingLength + toneLength + paddingLength;
      short[] toneData = new short[size];
      int toneEnd = paddingLength + toneLength;
      for (int i = paddingLength; i < toneEnd; i ++) {
         toneData[i] = (short)sampleAt(samplingRate, i, bits);
      }
      return toneData;
   }
}
