package quarivia;

import java.security.Security;

/**
 * One-time network setup of the process. Every network thread calls init; only the first call
 * does the work.
 */
public class NetworkInit {

   private static boolean done = false;

   public static synchronized void init() {
      if (done) {
         return;
      }
      done = true;
      System.setProperty("java.net.preferIPv4Stack", "true");
      Security.setProperty("networkaddress.cache.ttl", "60");
   }
}
