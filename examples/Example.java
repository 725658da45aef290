/*
 * Runs each part of the library once, all on the shared context from getInstance, and prints each
 * result. A SIP account registers, calls, sends a key and hangs up. A generated key tone goes
 * through an Opus encoder, an Opus decoder and the voice activity detector. Three A-law codes are
 * decoded through a stream, and the media engine plays and records one frame. Given a URL
 * argument, the tone frame is uploaded by FTP. The SIP bridge is started first and stopped last,
 * so its poll can still show the upload's status line.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import quarivia.AudioBytes;
import quarivia.ClientContext;
import quarivia.CodecInputStream;
import quarivia.DtmfTone;
import quarivia.FtpUploadThread;
import quarivia.Mediaench;
import quarivia.SipApi;
import quarivia.SipBridge;
import quarivia.VoiceActivityDetector;

/** Uses the library's parts as a caller would and prints what they return. Optional argument: an FTP URL. */
public class Example {

   public static void main(String[] args) throws Exception {
      ClientContext ctx = ClientContext.getInstance();

      SipBridge sip = new SipBridge();
      sip.api = new SipApi(ctx);
      sip.startSipStack();
      sip.setAccountInfo(1, "alice", "secret", "sip.example.com");
      System.out.println("register: " + sip.registerDefault() + ", registered: " + sip.isRegistered());
      System.out.println("call: " + sip.call(1, "200") + ", dtmf: " + sip.dtmf(1, "5") + ", hangup: " + sip.hangupCall(1));
      sip.addLog("example call finished");
      System.out.println("poll:\n" + sip.poll());
      System.out.println("logs:\n" + sip.getLogs());

      // 20 ms of the key "5" at 48 kHz, through Opus and the voice activity detector
      short[] tone = new DtmfTone(ctx, "5").generateTone(48000, 16);
      // 1920 bytes hold 960 16-bit samples, which is 20 ms at 48 kHz. The frame starts 2400
      // samples (50 ms) into the tone, past the 2160 samples of leading silence.
      byte[] pcm = new byte[1920];
      for (int i = 0; i < 960; i++) {
         AudioBytes.writeShort(tone[2400 + i], pcm, 2 * i, false);
      }
      Opus encoder = new Opus();
      encoder.init(ctx, true, -1013);
      Opus decoder = new Opus();
      decoder.init(ctx, false, -1013);
      byte[] packet = new byte[Opus.MAX_PACKET_SIZE];
      // Room for 1920 samples, twice one decoded frame.
      byte[] decoded = new byte[3840];
      int packetLength = 0;
      int decodedLength = 0;
      // Retries every 50 ms, at most 100 times, and stops at the first pass where decoding yields
      // bytes. A zero packet length skips the decode.
      for (int i = 0; i < 100 && decodedLength == 0; i++) {
         Thread.sleep(50);
         packetLength = encoder.encode(pcm, pcm.length, packet);
         decodedLength = packetLength > 0 ? decoder.decode(packet, packetLength, decoded, 0) : 0;
      }
      System.out.println("opus: " + pcm.length + " bytes -> " + packetLength + " byte packet -> " + decodedLength + " bytes");
      encoder.destroy();
      decoder.destroy();
      VoiceActivityDetector vad = new VoiceActivityDetector(false, ctx, VoiceActivityDetector.MODE_NORMAL, "in", "");
      // Only the first decodedLength bytes are passed, so a round trip that never succeeded hands
      // the detector zero bytes.
      System.out.println("voice activity on the decoded tone: " + (vad.processBuffer(decoded, decodedLength) ? "talk" : "silence"));

      byte[] alaw = {0x00, 0x01, (byte) 0xFF};
      byte[] linear = new byte[6];
      // Each A-law byte becomes one 16-bit little-endian sample, so three codes fill all six bytes
      // of linear.
      int read = new CodecInputStream(new ByteArrayInputStream(alaw), true).read(linear, 0, linear.length);
      System.out.print("a-law " + alaw.length + " bytes -> " + read + " bytes:");
      for (int i = 0; i < read; i += 2) {
         System.out.print(" " + AudioBytes.readShort(linear, i, false));
      }
      System.out.println();

      Mediaench media = new Mediaench(ctx, 0, true);
      // Waits up to about 5 s for the engine's static maxState to reach 5 before opening devices.
      // The loop ends either way.
      for (int i = 0; i < 100 && Mediaench.maxState < 5; i++) {
         Thread.sleep(50);
      }
      media.initAudioPlay(0, "", 48000, 0);
      media.openAudioPlay(0);
      media.initAudioRec(0, "", 48000, 0);
      media.openAudioRec(0);
      byte[] recorded = new byte[1920];
      System.out.println("media engine state " + Mediaench.maxState + ", devices: " + media.getAudioPlayDevList(0)
              + ", played " + media.writeAudioPlay(0, pcm, pcm.length) + " bytes, recorded back "
              + media.readAudioRec(0, recorded, recorded.length, 0) + " bytes");
      media.shutdown();

      if (args.length > 0) {
         File file = File.createTempFile("example", ".raw");
         Files.write(file.toPath(), pcm);
         FtpUploadThread upload = new FtpUploadThread(args[0], file.getPath(), file.getName(), ctx);
         upload.start();
         upload.join();
         System.out.println("upload: " + sip.poll());
         file.delete();
      }
      sip.stop();
   }
}
