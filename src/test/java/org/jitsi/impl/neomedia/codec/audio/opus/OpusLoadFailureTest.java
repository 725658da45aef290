package org.jitsi.impl.neomedia.codec.audio.opus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quarivia.ClientContext;

/**
 * Surefire's JVM finds the library on java.library.path, so the failure runs in a child JVM whose
 * library path, work dir and current dir are an empty folder and that has no server to download from.
 */
class OpusLoadFailureTest {

   @TempDir
   Path empty;

   /** The child: prints whether init failed and what encode gave. */
   public static void main(String[] args) throws InterruptedException {
      ClientContext ctx = new ClientContext();
      ctx.workDir = args[0];
      Opus o = new Opus();
      o.init(ctx, true, -1013);
      for (int i = 0; i < 100 && !ctx.initFailed; i++) {
         Thread.sleep(100);
      }
      byte[] pcm = OpusTest.toneFrame(ctx, 1);
      System.out.println("RESULT initFailed=" + ctx.initFailed + " encode=" + o.encode(pcm, pcm.length, new byte[Opus.MAX_PACKET_SIZE]));
      o.destroy();
      System.exit(0);
   }

   @Test
   void missingLibraryMarksInitFailedAndEncodesNothing() throws Exception {
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      Process p = new ProcessBuilder(java, "-Djava.library.path=" + empty, "-cp", System.getProperty("java.class.path"),
              OpusLoadFailureTest.class.getName(), empty.toString())
              .directory(empty.toFile()).redirectErrorStream(true).start();
      assertTrue(p.waitFor(60, TimeUnit.SECONDS), "child JVM did not finish");
      String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(output.contains("RESULT initFailed=true encode=0"), output);
   }
}
