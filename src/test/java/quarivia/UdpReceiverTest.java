/*
 * Tests UdpReceiver, a thread that listens on ClientContext.localPort and passes each datagram's
 * text to onReceived. Each test finds a free port by opening and closing a probe socket, then
 * sends a datagram over loopback. The first test expects the text to be delivered and the thread
 * to end after stopReceiving. The second expects an exception thrown by onReceived to end the
 * thread and to be printed to System.err.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class UdpReceiverTest {

   @Test
   void datagramReachesOnReceivedUntilStopped() throws Exception {
      try (DatagramSocket probe = new DatagramSocket(0)) {
         // The probe socket is closed before the receiver binds, so the port it was given is free
         // for the receiver.
         ClientContext.localPort = probe.getLocalPort();
      }
      BlockingQueue<String> received = new LinkedBlockingQueue<>();
      UdpReceiver receiver = new UdpReceiver() {
         @Override
         public void onReceived(String s) {
            received.add(s);
         }
      };
      assertTrue(receiver.startReceiving());
      byte[] data = "OPTIONS sip:test".getBytes("UTF-8");
      try (DatagramSocket sender = new DatagramSocket()) {
         sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), ClientContext.localPort));
      }
      // poll waits up to 5 seconds and returns null on timeout, which fails the comparison.
      assertEquals("OPTIONS sip:test", received.poll(5, TimeUnit.SECONDS));
      receiver.stopReceiving();
      receiver.join(5000);
      assertFalse(receiver.isAlive());
   }

   @Test
   void handlerErrorEndsTheReceiverAndIsReported() throws Exception {
      try (DatagramSocket probe = new DatagramSocket(0)) {
         ClientContext.localPort = probe.getLocalPort();
      }
      UdpReceiver receiver = new UdpReceiver() {
         @Override
         public void onReceived(String s) {
            throw new IllegalStateException("handler failed on " + s);
         }
      };
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      PrintStream saved = System.err;
      // System.err is swapped for an auto-flushing buffer so the printed failure can be checked,
      // and it is restored in the finally block for later tests.
      System.setErr(new PrintStream(err, true));
      try {
         assertTrue(receiver.startReceiving());
         try (DatagramSocket sender = new DatagramSocket()) {
            sender.send(new DatagramPacket(new byte[] {'x'}, 1, InetAddress.getLoopbackAddress(), ClientContext.localPort));
         }
         // The join returns once the handler's exception has ended the thread, or after 5 seconds.
         receiver.join(5000);
      } finally {
         System.setErr(saved);
      }
      assertFalse(receiver.isAlive());
      assertTrue(err.toString().contains("handler failed on x"), err.toString());
   }
}
