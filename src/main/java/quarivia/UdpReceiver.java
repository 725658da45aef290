/*
 * Receives UDP datagrams on ClientContext.localPort on its own thread and passes each non-empty
 * one, turned into a String, to onReceived, which subclasses override. startReceiving opens the
 * socket and starts the thread; stopReceiving sets the flag and then closes the socket so that a
 * blocked receive ends.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpReceiver extends Thread {
   
   boolean stopped = false;
   
   byte[] buffer = null;
   DatagramSocket socket = null;
   DatagramPacket packet = null;
   
   public boolean startReceiving() {
      try {
         socket = new DatagramSocket(ClientContext.localPort);
         buffer = new byte[3800];
         packet = new DatagramPacket(buffer, buffer.length - 100);
         start();
         return true;
      } catch (Throwable t) {
         t.printStackTrace();
         return false;
      }
   }
   
   public void stopReceiving() {
      stopped = true;
      if (socket != null) {
         socket.close();
      }
   }
   
   @Override
   public void run() {
      try {
         NetworkInit.init();
         while(!stopped) {
            // receive shrinks the packet length to the last datagram's size, so data and length
            // are reset to 3600 bytes before each call; longer datagrams are cut to that size.
            packet.setData(buffer, 0, buffer.length - 200);
            packet.setLength(buffer.length - 200);
            socket.receive(packet);
            if (packet != null && packet.getLength() > 0) {
               onReceived(ClientContext.bytesToString(packet.getData(), 0, packet.getLength()));
            }
         }
      } catch (Throwable t) {
         // The close by stopReceiving ends the loop quietly; any other error is reported.
         if (!stopped)
            t.printStackTrace();
      }
   }
   
   public void onReceived(String message) {}

   
}
