/*
 * Holds the settings, logging, counters and helpers that the SIP, media, codec and upload code
 * read and write directly through public fields. getInstance gives one shared object, but callers
 * and tests may also construct their own. The static fields (log list, account data, audio state,
 * port, stop flag) are shared by every instance. log and sendStatus feed two lists, each guarded
 * by its own lock. The rest are string, file, address and library-loading helpers.
 */
package quarivia;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared context of the library: settings, logging, platform and file helpers, and the state
 * that the SIP engine, the media engine, the codecs and the upload threads share.
 */
public class ClientContext {

   /**
    * Created lazily by getInstance; a context made with new is never stored here.
    */
   private static ClientContext instance = null;

   // logging
   public int logLevel = 1;
   public int eventLogLevel = 5;
   public int nativeLogLevel = 1;
   public boolean debugEnabled = false;
   /**
    * Static, so lines logged by any instance land in this one list. Code that reads it must
    * synchronize on it, as log does.
    */
   public static final List<String> logLines = new ArrayList<String>();
   public static int sessionCount = 0;

   // native library loading
   public String nativeLibUrl = "";
   public String nativeLibExtension = "";
   public String workDir = "";
   public String serverUrl = "";
   public String fallbackUrl = "";
   public String codeBase = "";
   public int serverDownload = 0;
   public int buildNumber = 0;
   public boolean use32bitJnlib = false;
   public int cacheIndex = 0;
   public String fileSeparator = File.separator;

   // network
   public static int localPort = 5060;
   public String externalIp = "";
   public String publicAddress = "";

   // audio state
   public static int nativeAudioMode = 1;
   public static int recordErrorCount = 0;
   public static int playErrorCount = 0;
   public static int audioDisabled = 0;
   public static int commDeviceMode = 0;
   public static int upnpMode = 0;
   public static int volumeCheckMode = 0;

   // opus
   public boolean initFailed = false;
   public long opusLoadState = 0;
   public final Object opusLock = new Object();
   public int opusStatus = 0;
   public int forceMode = 0;
   public int forceFec = -1;
   public int forceDtx = -1;
   public int dtxThreshold = 0;
   public int forceVbr = -1;
   public int forceSampleRate = -1;
   public int forceBitrate = -1;
   public int forceBandwidth = -1;
   public int forcePacketLoss = -1;
   public int forceComplexity = -1;
   public int decodeCount = 0;
   public int speedKbps = 10000;
   public static boolean preferLocalLoad = false;
   public static boolean forceLocalLoad = false;

   // voice activity
   public long inLevelSum = 0;
   public int inLevelCount = 0;
   public int inLevelMax = 0;
   public boolean inLevelUpdated = false;
   public long outLevelSum = 0;
   public int outLevelCount = 0;
   public int outLevelMax = 0;
   public boolean outLevelUpdated = false;
   public int activeCount = 0;

   // uploads
   public long ftpActivityTime = 0;
   public int keepPendingUploads = 0;
   public String pendingUploads = "";
   public final Config config = new Config();
   public int uploadCounter = 0;
   public String userFtpUrl = "";
   public String defaultFtpUrl = "";
   public int ftpFallbackLevel = 0;
   public String serverHost = "";
   public String recordingFile = "";
   /** The settings stored by the SIP engine's setParameter. */
   public final Map<String, String> settings = new HashMap<String, String>();
   /** Status lines waiting for the SIP engine's poll. */
   public final List<String> statusLines = new ArrayList<String>();

   // SIP session state
   public long threadId = 0;
   public int videoSlot = 0;
   public int mode = 0;
   public boolean idle = false;
   public String uiState = "";
   public int bluetoothState = 0;
   public int speakerState = 0;
   public int accountState = 0;
   public static boolean stopFlag = false;
   public static String accountUser = "";
   public static String accountSecret = "";
   public static String accountServer = "";
   public static int accountType = 0;

   /** Holds the time of the last change that asks for the configuration to be saved. */
   public static class Config {
      public long asynccfgsave = 0;
   }

   /**
    * Synchronized so that two threads asking at once cannot each create a context.
    */
   public static synchronized ClientContext getInstance() {
      if (instance == null) {
         instance = new ClientContext();
      }
      return instance;
   }

   public void log(int level, String text) {
      // Levels 0 and 1 always pass; a higher level passes only when it is not above logLevel. With
      // the default logLevel 1 a level-5 event is dropped, and the level-9 thread marks need
      // logLevel 9.
      if (level > 1 && level > logLevel) {
         return;
      }
      // Each line is the HHmmss time, the level and the text. It goes both to standard output and
      // to logLines.
      String line = timeString() + " " + intToString(level) + " " + text;
      System.out.println(line);
      synchronized (logLines) {
         logLines.add(line);
      }
   }

   public void logException(int level, String text, Throwable t) {
      // Prefixes ERROR, and appends the throwable's toString; the level filter of log still
      // applies.
      log(level, "ERROR," + text + ": " + t);
   }

   public static void logFatal(String text) {
      System.err.println(text);
   }

   public static long currentTime() {
      return System.currentTimeMillis();
   }

   public static void sleepMillis(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         // Restores the interrupt flag that catching cleared, so a caller's loop can still see it.
         // The sleep itself ends early.
         Thread.currentThread().interrupt();
      }
   }

   public static String intToString(int value) {
      return Integer.toString(value);
   }

   public static String floatToString(float value) {
      return Float.toString(value);
   }

   public static String boolText(boolean value) {
      return value ? "true" : "false";
   }

   public static String formatDuration(long ms) {
      // Whole seconds and three-digit milliseconds: 61005 gives 61.005 s.
      return String.format("%d.%03d s", ms / 1000, ms % 1000);
   }

   public static String dateString() {
      // A new formatter on each call, since SimpleDateFormat is not safe to share between threads.
      // The three patterns give 8, 6, and 8_6 digits.
      return new SimpleDateFormat("yyyyMMdd").format(new Date());
   }

   public static String timeString() {
      return new SimpleDateFormat("HHmmss").format(new Date());
   }

   public static String dateTimeString() {
      return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
   }

   public static String bytesToString(byte[] bytes, int offset, int length) {
      return new String(bytes, offset, length, StandardCharsets.UTF_8);
   }

   /** The native engine takes C strings, so a zero byte can be added at the end. */
   public static byte[] stringToBytes(String text, boolean zeroTerminated) {
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      if (!zeroTerminated) {
         return bytes;
      }
      // The array is one byte longer and Java fills new arrays with zeros, so the last byte stays
      // 0: "ab" gives 97, 98, 0.
      byte[] result = new byte[bytes.length + 1];
      System.arraycopy(bytes, 0, result, 0, bytes.length);
      return result;
   }

   public static String getProperty(String name) {
      // A missing property gives an empty string, never null, so the platform checks below can
      // call methods on the result.
      return System.getProperty(name, "");
   }

   /** Keeps a field from breaking a comma-separated status line. */
   public String escapeField(String text) {
      // Example: "a,b" followed by a newline and "c" becomes "a;b c".
      return text.replace(',', ';').replace('\r', ' ').replace('\n', ' ');
   }

   public String extractFileName(String path) {
      // Cuts after the last slash or backslash. With neither, lastIndexOf gives -1 and the whole
      // path is kept; C:\rec\a.wav gives a.wav.
      return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
   }

   public String withExtension(String path, String extension) {
      int dot = path.lastIndexOf('.');
      // A dot that is absent or sits before the last separator belongs to a folder name, so the
      // extension is appended. dir.v1/rec with wav gives dir.v1/rec.wav, while rec.raw gives
      // rec.wav.
      if (dot <= Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))) {
         return path + "." + extension;
      }
      return path.substring(0, dot + 1) + extension;
   }

   public String replace(String text, String token, String value, boolean all) {
      // replaceFirst takes a regular expression and a replacement pattern, so both are quoted to
      // treat dots, dollars and backslashes literally.
      return all ? text.replace(token, value) : text.replaceFirst(java.util.regex.Pattern.quote(token),
              java.util.regex.Matcher.quoteReplacement(value));
   }

   public boolean isSet(String value) {
      return value != null && value.length() > 0;
   }

   public static boolean isWindows() {
      return getProperty("os.name").toLowerCase().startsWith("windows");
   }

   public boolean isMac() {
      return getProperty("os.name").toLowerCase().startsWith("mac");
   }

   public static boolean is32Bit() {
      return getProperty("sun.arch.data.model").equals("32");
   }

   public String getLibExtension() {
      if (isWindows()) {
         return "dll";
      }
      return isMac() ? "dylib" : "so";
   }

   /** A file at least minBytes long: a library cut short by a download doesn't count. */
   public boolean fileExists(String path, int minBytes) {
      File file = new File(path);
      // isFile rules out folders; a minBytes of 1 only excludes empty files.
      return file.isFile() && file.length() >= minBytes;
   }

   public boolean isBlocked(String path) {
      return !new File(path).canRead();
   }

   public boolean copyFile(String from, String to) {
      try {
         // Overwrites an existing target. Any failure is logged at level 4 and turned into false.
         Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
         return true;
      } catch (Throwable t) {
         logException(4, "copy " + from + " to " + to, t);
         return false;
      }
   }

   public boolean deleteFile(String path) {
      return new File(path).delete();
   }

   public boolean loadSystemLibrary(String name) {
      try {
         // Throwable is caught because a missing library raises UnsatisfiedLinkError, an Error
         // rather than an Exception.
         System.loadLibrary(name);
         return true;
      } catch (Throwable t) {
         logException(5, "load system library " + name, t);
         return false;
      }
   }

   public boolean loadLocalLibrary(String name) {
      // Tries workDir first, then the current folder, and returns on the first library that loads;
      // an empty workDir is skipped. On Linux, work dir w and name opx64 give w/opx64.so. A file
      // that is present but fails to load is logged, and the next folder is tried.
      for (String dir : new String[] {workDir, getProperty("user.dir")}) {
         String path = dir + fileSeparator + name + "." + getLibExtension();
         if (dir.length() > 0 && fileExists(path, 1)) {
            try {
               System.load(path);
               return true;
            } catch (Throwable t) {
               logException(5, "load local library " + path, t);
            }
         }
      }
      return false;
   }

   /** The folder or URL the library was loaded from. */
   public String getCodeBase() {
      return codeBase;
   }

   public boolean isNativeAllowed() {
      return nativeAudioMode != 0;
   }

   public void prepareHttps() {
      System.setProperty("https.protocols", "TLSv1.2,TLSv1.3");
   }

   /** Null when the text is no valid URL. */
   public URL createUrl(String text) {
      try {
         return new URL(text);
      } catch (Throwable t) {
         logException(4, "url " + text, t);
         return null;
      }
   }

   public int getSpeedKbps() {
      return speedKbps;
   }

   /** A dotted IPv4 address. */
   public boolean isValidIp(String ip) {
      String[] parts = ip.split("\\.", -1);
      if (parts.length != 4) {
         return false;
      }
      for (String part : parts) {
         if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
            return false;
         }
      }
      return true;
   }

   /** Loopback, link-local and private ranges. */
   public boolean isLocalAddress(String ip) {
      // Only prefixes are compared; the rest of the text is not checked to be an address.
      if (ip.startsWith("127.") || ip.startsWith("10.") || ip.startsWith("192.168.") || ip.startsWith("169.254.")) {
         return true;
      }
      if (ip.startsWith("172.")) {
         String[] parts = ip.split("\\.");
         int second = parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : -1;
         return second >= 16 && second <= 31;
      }
      return false;
   }

   /** Keeps the address as the public one that the SIP engine reports. */
   public void applyExternalIp(String ip) {
      publicAddress = ip;
      log(5, "EVENT,public address is " + ip);
   }

   public void registerThread(String name) {
      markThread(name);
   }

   /** Logs the mark of the calling thread for diagnostics, at a high level. */
   public void markThread(String mark) {
      String thread = Thread.currentThread().getName();
      log(9, "EVENT,thread " + thread + " at " + mark);
   }

   public void markThreadIdle(String mark) {
      markThread(mark + " idle");
   }

   public boolean isActive() {
      return activeCount > 0;
   }

   public String readSetting(String name) {
      synchronized (settings) {
         String value = settings.get(name);
         return value == null ? "" : value;
      }
   }

   /** Queues a status line for the SIP engine's poll. */
   public void sendStatus(String line) {
      // Locked because other threads queue lines while the poll side reads them. Each line is also
      // logged at level 5.
      synchronized (statusLines) {
         statusLines.add(line);
      }
      log(5, "STATUS," + line);
   }

   /** The maker's hidden strings stay hidden: nothing is decoded. */
   public String decodeString(String encoded) {
      return "";
   }

   public String stringResource(int id) {
      return "";
   }

   public void reset() {
      // Clears only these session fields; mode, settings, queued lines and the static account
      // fields keep their values.
      threadId = 0;
      videoSlot = 0;
      idle = false;
      uiState = "";
      activeCount = 0;
   }

   public void apply() {
      log(5, "EVENT,mode set to " + intToString(mode));
   }

   public boolean setIdleFlag(boolean flag, int level) {
      idle = flag;
      log(level, "EVENT,idle " + boolText(flag));
      return true;
   }

   public int getAccountCount() {
      // Counts one account only when both user and server are non-empty; the secret is not
      // checked.
      return accountUser.length() > 0 && accountServer.length() > 0 ? 1 : 0;
   }
}
