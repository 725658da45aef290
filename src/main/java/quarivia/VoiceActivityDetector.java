/*
 * Classifies 16-bit little-endian PCM frames of 160 bytes as talk or silence against a threshold
 * that keeps adjusting itself, and can also apply automatic gain to the samples in place.
 * processBuffer splits a buffer into frames for processSamples, which computes one level per
 * frame, adds it to the engine's inbound or outbound level counters, then updates talking,
 * vadStatus and the threshold. talking flips only after enough consecutive frames disagree with
 * it. Adjustment steps shrink as flips, threshold changes and time since the first analysed frame
 * grow.
 */
package quarivia;

public class VoiceActivityDetector {
   
   boolean enabled = false;
   int unusableCount = 0;
   ClientContext engine = null;
   
   int upperBound = 932767;
   int frameMax = 932735;
   int frameMin = -932735;
   /**
    * A level above unusableLevel raises unusableCount; only a positive level below usableLevel
    * lowers it again.
    */
   int unusableLevel = 932635;
   int usableLevel = 927000;
   int maxValue = Integer.MAX_VALUE;
   /**
    * These three are sample counts, turned into frame counts by rounding-up division; with 80
    * samples per frame they give 1, 40 and 60 frames.
    */
   int minTalkLength = 80;
   int talkWindow = 3200;
   int silenceWindow = 4800;
   /**
    * Holds length / 2, the samples per frame; -2 makes the first frame always recompute the window
    * counts because no frame length equals -4.
    */
   int frameBytes = -2;
   long lastThresholdChange = ClientContext.currentTime();
   /**
    * Start of the 30-second window in which modeChangeCount counts flips.
    */
   long windowStartTime = ClientContext.currentTime();
   boolean fastMode = false;
   int modeChangeCount = 0;
   int transitionCount = 0;
   long firstActivityTime = 0;
   int thresholdChangeCount = 0;
   
   boolean active = true;
   boolean flag = false;
   int silenceFrames = 0;
   int talkFrames = 0;
   int maxFrames = 0;
   boolean talking = false;
   public static final int MODE_DISABLED = 0;
   public static final int MODE_LOW = 1;
   public static final int MODE_NORMAL = 2;
   public static final int MODE_GAIN_ONLY = 3;
   public static final int MODE_HIGH = 4;
   public static final int MODE_GAIN_AND_VAD = 5;
   /**
    * -2 is silence, 2 is talk, and -1 and 1 are the uncertain forms used near the threshold, while
    * a flip is pending or while the signal is unusable.
    */
   int vadStatus = 0;
   int lastVadStatus = 0;
   /**
    * Number of consecutive frames whose level disagrees with talking; any agreeing frame resets
    * it.
    */
   int pendingTransitions = 0;
   int threshold = 0;
   /**
    * Lowest level above the threshold and highest level below it since the last reset; they set
    * how far the threshold moves.
    */
   int minSignal = maxValue;
   int maxSilence = 0;
   int signalFrames = 0;
   int silenceFrameCount = 0;
   /**
    * Factor applied to samples in the gain modes, kept between 0.25 and 4; exactly 1 means no
    * scaling.
    */
   float autoGain = 1;
   long averagePeriodMs = 3000;
   long lastAverageTime = ClientContext.currentTime();
   long sampleCount = 0;
   long sampleSum = 0;
   /**
    * Any value below -999 means no baseline yet; the first completed averaging period stores its
    * average here.
    */
   float averageLevel = -1000;
   String label = "";
   int mode = MODE_NORMAL;
   String description = "";
   boolean outbound = false;
   int level = 0;
   int lastLevel = 0;
   
   public VoiceActivityDetector(boolean outbound, ClientContext engine, int mode, String label, String description) {
      this.outbound = outbound;
      this.engine = engine;
      this.label = label;
      this.mode = mode;
      this.description = description;
   }
   
   public void onEvent() {}
   
   boolean isTalking() {
      return talking;
   }
   
   int getVadStatus() {
      return vadStatus;
   }
   
   String describeStatus() {
      switch (vadStatus) {
         case -2: return "Silence";
         case -1: return "Unknown, probably silence";
         case 1: return "Unknown, probably talk";
         case 2: return "Talk";
         default: return "Unknown";
      }
   }
   
   /**
    * Messages at level 1 or below are always passed on when an engine exists; each line is
    * extended with the current state, level, threshold and min/max.
    */
   void log(int level, String text) {
      if (engine == null) {
         return;
      }
      if (level <= 1 || level <= engine.logLevel) {
         engine.log(level, text + " ["
                 + "vad " + label + " is in "
                 + (talking ? "TALKING" : "SILENT")
                 + " (" + describeStatus() + ") "
                 + "current level: " + ClientContext.intToString(this.level) + ", "
                 + "treshold: " + ClientContext.intToString(threshold) + " "
                 + "minmax: " + ClientContext.intToString(maxSilence) + "-" + ClientContext.intToString(minSignal)
                 + "]");
      }
   }
   
   void onFinish() {}
   
   /**
    * average is sampleSum divided by the period in milliseconds, not by the number of values, so
    * it grows with how many frames arrived. Example: baseline 300 and new average 200 give ratio
    * 1.5; with autoGain 1 the gap 0.5 exceeds 0.2, so the gain becomes 1.2 and the next period is
    * 8 s. A gap within 0.2 lengthens the period to 30 s, then 60 s.
    */
   void updateAverage(int value) {
      if (sampleCount < 10000) {
         sampleSum += value;
         sampleCount ++;
      }
      if (ClientContext.currentTime() - lastAverageTime > averagePeriodMs && sampleCount > 0) {
         lastAverageTime = ClientContext.currentTime();
         int average = (int) (sampleSum / averagePeriodMs);
         sampleSum = 0;
         sampleCount = 0;
         if (averageLevel < -999) {
            averageLevel = average;
         } else {
            float ratio = averageLevel / average;
            if (ratio - autoGain > 0.2 || ratio - autoGain < -0.2) {
               if (ratio > autoGain) {
                  autoGain = (float) (autoGain * 1.20);
               } else
               if (ratio < autoGain) {
                  autoGain = (float) (autoGain * 0.8);
               }
               averagePeriodMs = 8000;
               // After clamping, a gain between 0.9 and 1.1 snaps to 1, which turns off sample
               // scaling in processSamples.
               if (autoGain > 4) {
                  autoGain = 4;
               } else
               if (autoGain < 0.25) {
                  autoGain = 0.25f;
               } else
               if (autoGain > 0.9 && autoGain < 1.1) {
                  autoGain = 1;
               }
               if (engine.logLevel >= 5) {
                  log(5, "EVENT,average signal level is " + ClientContext.intToString(average) + ". auto gain set to: " + ClientContext.floatToString(autoGain));
               }
            } else
            if (averagePeriodMs < 30000) {
               averagePeriodMs = 30000;
            } else {
               averagePeriodMs = 60000;
            }
         }
      }
   }
   
   /**
    * Returns false for an empty buffer and true when disabled; otherwise every 160-byte frame is
    * analysed in order and only the last frame's result is returned. Any other length skips
    * analysis, reports probable talk and raises unusableCount, which then keeps processSamples
    * reporting talk until usable frames bring it back down.
    */
   public boolean processBuffer(byte[] bs, int length) {
      if (length < 1) {
         return false;
      }
      if (mode <= MODE_DISABLED) {
         return true;
      }
      if (length == 160) {
         return processSamples(bs, 0, 160);
      }
      if (length == 320) {
         processSamples(bs, 0, 160);
         return processSamples(bs, 160, 160);
      }
      if (length % 160 == 0) {
         boolean frameTalking = false;
         for (int offset = 0; offset < length; offset += 160) {
            frameTalking = processSamples(bs, offset, 160);
         }
         return frameTalking;
      }
      unusableCount ++;
      if (unusableCount == 1 && engine.logLevel > 5) {
         log(6, "WARNING,buffer length is unusable " + ClientContext.intToString(length));
      }
      talking = true;
      vadStatus = 1;
      return talking;
   }
   
   /**
    * The low byte is masked so its sign bits don't overwrite the high byte; the high byte keeps
    * its sign. Example: low 0x34, high 0x12 gives 0x1234, which is 4660.
    */
   public static short toSample(byte low, byte high) {
      return (short) ((high << 8) | (low & 0xff));
   }
   
   /**
    * off and length are in bytes and length must be even. A change of frame size recomputes the
    * frame windows.
    */
   boolean processSamples(byte bs[], int off, int length) {
      if (frameBytes * 2 != length) {
         frameBytes = length / 2;
         silenceFrames = (minTalkLength + frameBytes - 1) / frameBytes;
         talkFrames = (talkWindow + frameBytes - 1) / frameBytes;
         maxFrames = (silenceWindow + frameBytes - 1) / frameBytes;
      }
      // level is a running sum of absolute values here, so max ends equal to the full sum.
      int max = 0;
      level = 0;
      int len = length + off;
      for (int j = off; j < len; j += 2) {
         int sample = toSample(bs[j], bs[j + 1]);
         if (sample > frameMax || sample < frameMin) {
            if (engine.logLevel > 5) {
               log(6, "WARNING, invalid frame value: " + ClientContext.intToString(sample));
            }
         }
         if (sample < 0) {
            sample *= -1;
         }
         level += sample;
         if (level > max) {
            max = level;
         }
      }
      // Mean absolute amplitude in integer arithmetic; this raw value is what goes into the
      // engine's level counters below.
      level = level / (length / 2);
      if (outbound) {
         engine.outLevelSum += level;
         engine.outLevelCount++;
         if (level > engine.outLevelMax) {
            engine.outLevelMax = level;
         }
         engine.outLevelUpdated = true;
      } else {
         engine.inLevelSum += level;
         engine.inLevelCount++;
         if (level > engine.inLevelMax) {
            engine.inLevelMax = level;
         }
         engine.inLevelUpdated = true;
      }
      // d becomes the variance of the signed samples around the mean absolute amplitude. Example
      // with 80 samples: a constant 1000 gives mean 1000, sum 80000 and d 0, so the combined level
      // is (1000 + 1000 + 0) / 25 = 80; alternating +1000 and -1000 gives d 2,000,000, deviation
      // about 1414, and level 136.
      double d = 0;
      for (int pos = off; pos < len; pos += 2) {
         d = d + Math.pow(toSample(bs[pos], bs[pos + 1]) - level , 2);
      }
      d = d / (length / 2);
      // combine mean amplitude, running peak and standard deviation into one level value
      level = (level + (max / 80) + (int) Math.sqrt(d)) / 25;
      // A negative combined level also counts as unusable.
      if (level < 0) {
         if (engine.logLevel > 5) {
             log(6, "WARNING," + "invalid level value: " + ClientContext.intToString(level));
         }
         unusableCount ++;
      } else if (level > unusableLevel) {
         unusableCount ++;
         if (unusableCount == 1 && engine.logLevel > 5) {
            log(5, "WARNING,signal is unusable " + ClientContext.intToString(level));
         }
      }
      // While any unusable frames are counted, each frame reports probable talk and skips gain and
      // threshold logic.
      if (unusableCount > 0) {
         if (level < usableLevel && level > 0) {
            unusableCount --;
            if (unusableCount <= 0 && engine.logLevel > 5) {
               log(5, "EVENT,signal return to usable " + ClientContext.intToString(level));
            }
         }
         vadStatus = 1;
         talking = true;
         return talking;
      }
      // Gain runs only while the engine is active or has a positive activeCount. Samples are
      // scaled in the caller's buffer and clipped to -32767..32766, but detection below still uses
      // the level measured before scaling. MODE_GAIN_ONLY returns here without detection.
      if ((mode == MODE_GAIN_ONLY || mode == MODE_GAIN_AND_VAD)
              && (engine.isActive() || engine.activeCount > 0)) {
         updateAverage(level);
         if (autoGain != 1) {
            int pos;
            for (pos = off; pos < len; pos += 2) {
               int sample = AudioBytes.readShort(bs, pos, false);
               int scaled = Math.round(autoGain * sample);
               short clipped;
               if (scaled <= -32768) {
                  clipped = -32767;
               } else if (scaled >= 32767) {
                  clipped = 32766;
               } else {
                  clipped = (short)scaled;
               }
               AudioBytes.writeShort(clipped, bs, pos, false);
            }
         }
         if (mode == MODE_GAIN_ONLY) {
            return true;
         }
      }
      lastLevel = level;
      // Time since this first analysed frame feeds the maturity checks that pick step sizes and
      // window limits.
      if (firstActivityTime == 0) {
         firstActivityTime = ClientContext.currentTime();
      }
      boolean aboveThreshold = (level > threshold);
      // The frame agrees with the current state: status is 2 or -2, or 1 or -1 when the level is
      // within 5 of the threshold.
      if (talking == aboveThreshold) {
         if (talking) {
            vadStatus = 2;
         } else {
            vadStatus = -2;
         }
         if (threshold - level > -5 && threshold - level < 5) {
            if (talking) {
               vadStatus = 1;
            } else {
               vadStatus = -1;
            }
         }
         pendingTransitions = 0;
         // When the state has held for over 13 s (25 s in fastMode), long talk raises the
         // threshold by one step up to 40000, while long silence lowers it by exactly 1 above 10
         // and adds the step to thresholdChangeCount.
         if (ClientContext.currentTime() - lastThresholdChange > 25000
                 || (!fastMode && (ClientContext.currentTime() - lastThresholdChange) > 13000)) {
            lastThresholdChange = ClientContext.currentTime();
            if (aboveThreshold) {
               if (threshold < 40000) {
                  thresholdChangeCount++;
                  threshold += thresholdStep();
                  if (engine.logLevel > 5) {
                     log(6, "EVENT,Too much talk. increasing treshold to " + ClientContext.intToString(threshold));
                  }
               }
            } else if (threshold > 10) {
               thresholdChangeCount += thresholdStep();
               threshold--;
               if (engine.logLevel > 5) {
                  log(6, "EVENT,Too much silence. decreasing treshold to " + ClientContext.intToString(threshold));
               }
            }
         }
      } else {
         // Leaving talk needs talkFrames consecutive quiet frames (40 at 80 samples per frame);
         // leaving silence needs silenceFrames (1).
         pendingTransitions ++;
         int wnd = talking ? talkFrames : silenceFrames;
         if (pendingTransitions >= wnd) {
            talking = !talking;
            if (talking) {
               vadStatus = 2;
            } else {
               vadStatus = -2;
            }
            if (threshold - level > -5 && threshold - level < 5) {
               if (talking) {
                  vadStatus = 1;
               } else {
                  vadStatus = -1;
               }
            }
            if (engine.logLevel >= 4 && engine.isActive() && engine.logLevel > 5) {
               log(4, "EVENT,Silence detection transition to " + (talking ? "Talk" : "Silent"));
            }
            // A flip clears the min/max statistics and restarts the 13-second drift timer.
            minSignal = maxValue;
            maxSilence = 0;
            signalFrames = 0;
            silenceFrameCount = 0;
            lastThresholdChange = ClientContext.currentTime();
            transitionCount++;
            if (ClientContext.currentTime() - windowStartTime > 30000) {
               modeChangeCount = 0;
               windowStartTime = ClientContext.currentTime();
            }
            modeChangeCount++;
            // More than 34 flips in one 30-second window (53 in fastMode) lower the threshold by
            // one step on each further flip.
            if (modeChangeCount > 53 || (!fastMode && modeChangeCount > 34)) {
               thresholdChangeCount++;
               threshold -= thresholdStep();
               if (engine.logLevel > 4) {
                  log(5, "EVENT,Too much mode change. decreasing treshold to " + ClientContext.intToString(threshold));
               }
            }
         } else
         if (talking && pendingTransitions > 5) {
            vadStatus = 1;
         } else
         if (!talking) {
            vadStatus = -1;
         }
      }
      // A zero threshold counts as not yet set: the first frame with level above 1 sets it to two
      // thirds of that level, e.g. 90 gives 60, and the frame returns early with an uncertain
      // status.
      if (threshold == 0) {
         if (level > 1) {
            threshold = level * 2 / 3;
            if (engine.logLevel > 4) {
               log(5, "EVENT,Silence detection threshold initialised to threshold " + ClientContext.intToString(threshold));
            }
         }
         if (talking) {
            vadStatus = 1;
         } else {
            vadStatus = -1;
         }
         return talking;
      }
      if (aboveThreshold) {
         if (level < minSignal) {
            minSignal = level;
         }
         signalFrames ++;
      } else {
         if (level > maxSilence) {
            maxSilence = level;
         }
         silenceFrameCount ++;
      }
      // Frames to collect before the threshold is reviewed; with maxFrames 60 it is 20 early on,
      // then 60, 120, and 180 once the detector has settled.
      int limit = 0;
      if (transitionCount > 12
              || thresholdChangeCount > 4000
              || ClientContext.currentTime() - firstActivityTime > 120000) {
         limit = maxFrames * 3;
      } else
      if (transitionCount < 2
              && thresholdChangeCount < 200
              && ClientContext.currentTime() - firstActivityTime < 10000) {
         limit = maxFrames / 3;
      } else
      if (transitionCount < 6
              && thresholdChangeCount < 1000
              && ClientContext.currentTime() - firstActivityTime < 40000) {
         limit = maxFrames;
      } else {
         limit = maxFrames * 2;
      }
      int frameCount = signalFrames + silenceFrameCount;
      // A window mostly of signal moves the threshold toward minSignal by a fraction from 1/2
      // early to 1/6 late, e.g. threshold 60 and minSignal 90 early give delta 15 and threshold
      // 75. A full silence window sets it to the midpoint with maxSilence plus 1, e.g. 60 and 40
      // give 51. Otherwise more signal than silence adds one step.
      if (frameCount > limit) {
         int delta = 0;
         if (signalFrames >= limit) {
            if (thresholdChangeCount > 4000
                    || ClientContext.currentTime() - firstActivityTime > 120000) {
               delta = (minSignal - threshold) / 6;
            } else
            if (transitionCount < 2
                    && thresholdChangeCount < 200
                    && ClientContext.currentTime() - firstActivityTime < 10000) {
               delta = (minSignal - threshold) / 2;
            } else
            if (transitionCount < 4
                    && thresholdChangeCount < 500
                    && ClientContext.currentTime() - firstActivityTime < 20000) {
               delta = (minSignal - threshold) / 3;
            } else
            if (transitionCount < 8
                    && thresholdChangeCount < 1000
                    && ClientContext.currentTime() - firstActivityTime < 40000) {
               delta = (minSignal - threshold) / 4;
            } else {
               if (transitionCount < 18
                       && thresholdChangeCount < 2000
                       && ClientContext.currentTime() - firstActivityTime < 60000) {
                  delta = (minSignal - threshold) / 5;
               } else {
                  delta = (minSignal - threshold) / 6;
               }
            }
            if (delta != 0) {
               thresholdChangeCount++;
               threshold += delta;
               if (engine.logLevel > 6) {
                  log(6, "EVENT,Silence detection threshold increased to " + ClientContext.intToString(threshold) + " (min: " + ClientContext.intToString(minSignal) + ", delta: " + ClientContext.intToString(delta) + ", changes: " + ClientContext.intToString(transitionCount) + ")");
               }
            }
         } else
         if (silenceFrameCount >= maxFrames) {
            int newThreshold = (threshold + maxSilence) / 2 + 1;
            if (threshold != newThreshold) {
               thresholdChangeCount++;
               if (engine.logLevel > 6) {
                  log(6, "EVENT,Silence detection threshold decreased to " + ClientContext.intToString(newThreshold) + " from " + ClientContext.intToString(threshold) + " with sm " + ClientContext.intToString(maxSilence));
               }
               threshold = newThreshold;
            }
         } else
         if (signalFrames > silenceFrameCount) {
            thresholdChangeCount++;
            threshold += thresholdStep();
            if (engine.logLevel > 5) {
               log(6, "EVENT,Silence detection threshold incremented to " + ClientContext.intToString(threshold)
               + " with " + ClientContext.intToString(thresholdStep())
               + " signal= " + ClientContext.intToString(signalFrames) + " " + ClientContext.intToString(maxSilence)
               + " silence= " + ClientContext.intToString(silenceFrameCount) + " " + ClientContext.intToString(minSignal));
            }
         }
         minSignal = maxValue;
         maxSilence = 0;
         signalFrames = 0;
         silenceFrameCount = 0;
      }
      // Logs only on a status change, not on every frame.
      if (lastVadStatus != vadStatus) {
         lastVadStatus = vadStatus;
         if (engine.logLevel > 5) {
            log(6, "EVENT,vad status " + ClientContext.intToString(vadStatus));
         }
      }
      return talking;
   }
   
   // threshold adjustment step: larger early in the session, 1 once it has settled
   int thresholdStep() {
      if (transitionCount > 12
              || thresholdChangeCount > 4000
              || ClientContext.currentTime() - firstActivityTime > 120000) {
         return 1;
      }
      // Example: before any flip, under 200 changes and within 10 s of the first frame the step is
      // 3; up to 40 s with under 6 flips and under 1000 changes it is 2.
      if (transitionCount < 2
              && thresholdChangeCount < 200
              && ClientContext.currentTime() - firstActivityTime < 10000) {
         return 3;
      }
      if (transitionCount < 6
              && thresholdChangeCount < 1000
              && ClientContext.currentTime() - firstActivityTime < 40000) {
         return 2;
      }
      return 1;
   }

   
}
