package quarivia;

/**
 * Stand-in for the SIP engine's main thread, which is not available: it sends no SIP and runs no
 * thread. It holds the lines of the in-memory engine (SipApi) and counts the calls on them.
 */
public class MainThread {

   public static final int IDLE = 0;
   public static final int RINGING = 1;
   public static final int CONNECTED = 2;
   static final String[] STATE_TEXT = {"Idle", "Ringing", "Speaking"};

   /** One line and the call on it. */
   static class Line {
      final int number;
      int state = IDLE;
      String peer = "";
      String dtmf = "";
      boolean incoming, hold, conf, video, videoOffer, videoAnswered;
      int mute, videoPort;
      long videoBytes, since;

      Line(int number) {
         this.number = number;
      }

      void clear() {
         state = IDLE;
         peer = "";
         dtmf = "";
         incoming = hold = conf = video = videoOffer = videoAnswered = false;
         mute = videoPort = 0;
         videoBytes = since = 0;
      }

      String text() {
         return hold ? "On Hold" : STATE_TEXT[state];
      }
   }

   final Line[] lines;
   boolean running = true;

   MainThread(int count) {
      lines = new Line[count + 1];
      for (int i = 1; i <= count; i++) {
         lines[i] = new Line(i);
      }
   }

   /** Null for a number outside 1..count. */
   Line line(int number) {
      return number >= 1 && number < lines.length ? lines[number] : null;
   }

   Line first(int state) {
      for (int i = 1; i < lines.length; i++) {
         if (lines[i].state == state) {
            return lines[i];
         }
      }
      return null;
   }

   private int count(int state, boolean heldToo) {
      int n = 0;
      for (int i = 1; i < lines.length; i++) {
         if (lines[i].state == state && (heldToo || !lines[i].hold)) {
            n++;
         }
      }
      return n;
   }

   /** A line that rings or is connected. */
   public boolean hasCallInProgress() {
      return count(RINGING, true) + count(CONNECTED, true) > 0;
   }

   /** A connected line that is not on hold. */
   public boolean hasCallInSpeaking() {
      return count(CONNECTED, false) > 0;
   }

   /** CONNECTED with a connected line, else RINGING with a ringing line, else IDLE. */
   public int getCallState() {
      return count(CONNECTED, true) > 0 ? CONNECTED : count(RINGING, true) > 0 ? RINGING : IDLE;
   }

   public int getConnectedCount() {
      return count(CONNECTED, true);
   }
}
