/*
 * Runs FtpUploadThread against an in-process FTP server on loopback. It checks the one status line
 * each upload sends, the files that arrive in the server home, the pending-upload list, and which
 * local files are kept or deleted. A fresh server with user u, password p and write access runs
 * for each test. arrived and content poll the server folder, since storing can finish after the
 * client is done. Status lines start VREC,-1,3,2, on success and VREC,-1,4,2, on failure.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpUploadThreadTest {

   /**
    * home is the server user's folder; local holds the files to upload.
    */
   @TempDir Path home;
   @TempDir Path local;
   DefaultFtpServer server;
   String base;
   /**
    * JUnit makes a new test object per test, so each test gets its own context, though the static
    * fields of ClientContext stay shared.
    */
   final ClientContext ctx = new ClientContext();

   @BeforeEach
   void startServer() throws Exception {
      ListenerFactory lf = new ListenerFactory();
      lf.setServerAddress("127.0.0.1");
      // Port 0 lets the listener take a free port, which is read back below into base.
      lf.setPort(0);
      FtpServerFactory sf = new FtpServerFactory();
      sf.addListener("default", lf.createListener());
      BaseUser user = new BaseUser();
      user.setName("u");
      user.setPassword("p");
      user.setHomeDirectory(home.toString());
      user.setAuthorities(List.of(new WritePermission()));
      UserManager um = new PropertiesUserManagerFactory().createUserManager();
      um.save(user);
      sf.setUserManager(um);
      server = (DefaultFtpServer) sf.createServer();
      server.start();
      base = "ftp://u:p@127.0.0.1:" + server.getListener("default").getPort() + "/";
   }

   @AfterEach
   void stopServer() {
      server.stop();
   }

   Path file(String name, byte[] data) throws Exception {
      return Files.write(local.resolve(name), data);
   }

   /** Runs the thread as a caller would and returns the one status line it sent. */
   String finish(FtpUploadThread t) throws Exception {
      // Cleared first so that the one-line check counts only this upload's line.
      ctx.statusLines.clear();
      t.start();
      // Waits at most 30 s; the next assertion fails if the thread is still running.
      t.join(30000);
      assertFalse(t.isAlive());
      assertEquals(1, ctx.statusLines.size(), ctx.statusLines.toString());
      return ctx.statusLines.get(0);
   }

   static List<String> names(Path dir) throws Exception {
      try (Stream<Path> s = Files.list(dir)) {
         return s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
      }
   }

   /** The server may still be storing after the client closed; waits for n files. */
   List<String> arrived(int n) throws Exception {
      for (int i = 0; i < 200 && names(home).size() < n; i++) Thread.sleep(50);
      return names(home);
   }

   byte[] content(String name, int length) throws Exception {
      Path p = home.resolve(name);
      for (int i = 0; i < 200 && !(Files.exists(p) && Files.size(p) >= length); i++) Thread.sleep(50);
      return Files.readAllBytes(p);
   }

   @Test
   void uploadsToExplicitUrl() throws Exception {
      byte[] data = new byte[5000];
      new Random(7).nextBytes(data);
      Path p = file("rec.wav", data);
      // The URL's FILENAME token is replaced by the given name, so the file arrives as rec.wav.
      String s = finish(new FtpUploadThread(base + "FILENAME", p.toString(), "rec.wav", ctx));
      assertTrue(s.startsWith("VREC,-1,3,2,") && s.contains("uploaded 5000 bytes"), s);
      assertArrayEquals(data, content("rec.wav", 5000));
      assertTrue(Files.exists(p));
   }

   @Test
   void choosesUserOrDefaultUrl() throws Exception {
      ctx.userFtpUrl = base + "u-FILENAME";
      ctx.defaultFtpUrl = base + "d-THEFILE";
      Path a = file("a.wav", new byte[] {1});
      Path b = file("b.wav", new byte[] {2});
      // The constructor without a URL takes userFtpUrl.
      assertTrue(finish(new FtpUploadThread(a.toString(), "a.wav", ctx, 3)).startsWith("VREC,-1,3,2,"));
      // An empty URL falls back to defaultFtpUrl, whose THEFILE token is also replaced by the
      // name.
      assertTrue(finish(new FtpUploadThread("", b.toString(), "b.wav", ctx)).startsWith("VREC,-1,3,2,"));
      assertEquals(List.of("d-b.wav", "u-a.wav"), arrived(2));
   }

   @Test
   void replacesTokens() throws Exception {
      Path p = file("rec.wav", new byte[] {1, 2, 3});
      ctx.userFtpUrl = base + "CALLID-USER-CALLER-CALLED-COUNTER-FILENAME";
      finish(new FtpUploadThread(p.toString(), "rec.wav", ctx, 3, "c1", "bob", "100", "200"));
      // Each token takes the matching constructor argument in order: call id c1, user bob, caller
      // 100, called 200. COUNTER shows 1, the counter after one increment from 0.
      assertEquals(List.of("c1-bob-100-200-1-rec.wav"), arrived(1));
      ctx.uploadCounter = 41;
      finish(new FtpUploadThread(base + "DATETIME-DATE_TIME-DATE-TIME-COUNTER-FILENAME",
              p.toString(), "rec.wav", ctx));
      List<String> got = arrived(2);
      assertEquals(2, got.size(), got.toString());
      // With the counter set to 41 this upload shows 42. The dated name sorts first because digits
      // sort before the letter c.
      assertTrue(got.get(0).matches("\\d{8}_\\d{6}-\\d{8}_\\d{6}-\\d{8}-\\d{6}-42-rec\\.wav"), got.toString());
   }

   @Test
   void pendingEntryRemovedOnlyAfterSuccess() throws Exception {
      ctx.keepPendingUploads = 1;
      ctx.userFtpUrl = base + "FILENAME";
      Path p = file("rec.wav", new byte[] {1});
      String entry = "rec.wav," + p + ",";
      FtpUploadThread ok = new FtpUploadThread(p.toString(), "rec.wav", ctx, 3);
      // With keepPendingUploads set, the constructor has already appended the name,path, entry
      // before the thread starts.
      assertEquals(entry, ctx.pendingUploads);
      assertTrue(finish(ok).startsWith("VREC,-1,3,2,"));
      assertEquals("", ctx.pendingUploads);

      // A wrong password makes the server reject the login, so this upload fails.
      ctx.userFtpUrl = base.replace("u:p@", "u:wrong@") + "FILENAME";
      String s = finish(new FtpUploadThread(p.toString(), "rec.wav", ctx, 2));
      assertTrue(s.startsWith("VREC,-1,4,2,"), s);
      // After the failure the entry still leads the list, and the local file stays.
      assertTrue(ctx.pendingUploads.startsWith(entry), ctx.pendingUploads);
      assertTrue(Files.exists(p));
   }

   @Test
   void modeTwoDeletesFileAndSiblings() throws Exception {
      Path p = file("rec.raw", new byte[] {1, 2});
      for (String e : new String[] {"wav", "mp3", "ogg", "gsm", "txt"}) file("rec." + e, new byte[] {0});
      ctx.userFtpUrl = base + "FILENAME";
      ctx.recordingFile = p.toString();
      assertTrue(finish(new FtpUploadThread(p.toString(), "rec.raw", ctx, 2)).startsWith("VREC,-1,3,2,"));
      // Mode 2 removes the uploaded file and its .wav, .mp3, .ogg and .gsm siblings, and leaves
      // the .txt file.
      assertEquals(List.of("rec.txt"), names(local));
      assertEquals("", ctx.recordingFile);
   }

   @Test
   void missingOrEmptyFileFails() throws Exception {
      String s = finish(new FtpUploadThread(base + "FILENAME", local.resolve("no.wav").toString(), "no.wav", ctx));
      assertTrue(s.startsWith("VREC,-1,4,2,"), s);
      Path empty = file("empty.wav", new byte[0]);
      s = finish(new FtpUploadThread(base + "FILENAME", empty.toString(), "empty.wav", ctx));
      // An empty file fails with "no upload data" rather than uploading zero bytes.
      assertTrue(s.startsWith("VREC,-1,4,2,") && s.contains("no upload data"), s);
   }

   @Test
   void fallbackWithoutUrlFails() throws Exception {
      ctx.ftpFallbackLevel = 2;
      ctx.serverHost = "127.0.0.1";
      Path p = file("rec.wav", new byte[] {1});
      String s = finish(new FtpUploadThread(p.toString(), "rec.wav", ctx, 3));
      // Fallback level 2, with no URL set, builds a target from serverHost. The failure status
      // names that target, and the file is kept.
      assertTrue(s.startsWith("VREC,-1,4,2,@127.0.0.1:27/rec.wav"), s);
      assertTrue(Files.exists(p));
   }

   @Test
   void failedFlushIsAnUploadError() throws Exception {
      // A URL stream handler factory can be set only once per JVM, so only this test installs one.
      // Returning null for every other protocol keeps the default handlers.
      URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("lossy") ? null : new URLStreamHandler() {
         @Override
         protected URLConnection openConnection(URL u) {
            return new URLConnection(u) {
               @Override
               public void connect() {}

               @Override
               public OutputStream getOutputStream() {
                  // Writes are accepted and dropped and only flush fails, so the error the upload
                  // must report arises after all data was written.
                  return new OutputStream() {
                     @Override
                     public void write(int b) {}

                     @Override
                     public void flush() throws IOException {
                        throw new IOException("connection reset");
                     }
                  };
               }
            };
         }
      });
      ctx.userFtpUrl = "lossy://host/FILENAME";
      ctx.keepPendingUploads = 1;
      Path p = file("rec.wav", new byte[] {1});
      String s = finish(new FtpUploadThread(p.toString(), "rec.wav", ctx, 2));
      assertTrue(s.startsWith("VREC,-1,4,2,") && s.contains("connection reset"), s);
      assertTrue(Files.exists(p));
   }
}
