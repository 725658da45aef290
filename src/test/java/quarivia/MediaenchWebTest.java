/*
 * Starts a local HTTP server on a free port that serves the built engine library and counts the
 * requests. A ClientContext with nativeLibUrl "web" points Mediaench at that server and at a
 * per-test temporary workDir. The test expects exactly one download, written at full size into
 * workDir, and then a loaded engine at state 5 and version 8 that accepts a 640-byte write.
 * Finally it expects that shutdown sets stopRequested, drops the state to 1 and lets the engine
 * thread finish.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mediaench downloads the engine from the server into workDir, loads it, and shuts it down. */
class MediaenchWebTest {
    @TempDir Path dir;

    @Test
    void downloadsLoadsAndDestroys() throws Exception {
        // The library is read from the build output before the server starts, so the test fails
        // with an IOException if it has not been built.
        byte[] lib = Files.readAllBytes(Paths.get("target/native/libmediaench2x64.so"));
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/mediaench2x64.so", x -> {
            hits.incrementAndGet();
            x.sendResponseHeaders(200, lib.length);
            try (OutputStream o = x.getResponseBody()) { o.write(lib); }
        });
        srv.start();
        try {
            ClientContext ctx = new ClientContext();
            ctx.nativeLibUrl = "web";
            ctx.serverUrl = "http://127.0.0.1:" + srv.getAddress().getPort();
            ctx.workDir = dir.toString();
            Mediaench m = new Mediaench(ctx, 0, true);
            for (int i = 0; i < 200 && m.state < 5; i++) Thread.sleep(50);
            assertEquals(5, m.state);
            assertEquals(8, m.version);
            // A single request proves the library was fetched once and not again after it was
            // saved.
            assertEquals(1, hits.get());
            assertTrue(new File(dir.toFile(), "mediaench2x64.so").length() == lib.length);
            assertEquals(640, m.writeAudioPlay(0, new byte[640], 640));
            m.shutdown();
            assertTrue(Mediaench.stopRequested);
            assertEquals(1, m.state);
            // The wait is bounded at 5 seconds, so a thread that never ends fails the next
            // assertion instead of hanging the build.
            m.join(5000);
            assertFalse(m.isAlive());
        } finally {
            // The server is stopped at once, without a grace period, even when an assertion above
            // fails.
            srv.stop(0);
        }
    }
}
