/*
 * Checks that the Opus wrapper, pointed at a local HTTP server through its context, downloads its
 * native library into the work dir and can then encode. The server answers each request with the
 * library bytes and counts the requests.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quarivia.ClientContext;

/** Its own class, so its JVM has not loaded the library from java.library.path yet. */
class OpusDownloadTest {

   @TempDir
   Path workDir;

   @Test
   void downloadsTheLibraryIntoTheWorkDirAndEncodes() throws Exception {
      // The served bytes come from target/native; the test fails at once if that file is absent.
      byte[] lib = Files.readAllBytes(Path.of("target", "native", "libopx64.so"));
      AtomicInteger requests = new AtomicInteger();
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/opx64.so", exchange -> {
         requests.incrementAndGet();
         exchange.sendResponseHeaders(200, lib.length);
         exchange.getResponseBody().write(lib);
         exchange.close();
      });
      server.start();
      Opus o = new Opus();
      try {
         ClientContext ctx = new ClientContext();
         ctx.nativeLibUrl = "web";
         // Port 0 above lets the system pick a free port, which is read back here for the server
         // URL.
         ctx.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
         ctx.workDir = workDir.toString();
         o.init(ctx, true, -1013);
         byte[] out = new byte[Opus.MAX_PACKET_SIZE];
         int n = OpusTest.encodeWhenReady(o, OpusTest.toneFrame(ctx, 1), out);
         assertTrue(n > 0, "no packet after the download");
         assertTrue(requests.get() > 0);
         // An equal size shows that the whole file was written as opx64.so in the work dir.
         assertTrue(Files.size(workDir.resolve("opx64.so")) == lib.length);
      } finally {
         o.destroy();
         server.stop(0);
      }
   }
}
