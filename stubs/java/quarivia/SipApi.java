/*
 * Calls flow from the API methods into the MainThread line array, picked through line(), which
 * maps 0 or less to currentLine and gives null while the engine is not running. Each state move on
 * a line goes through change(), which records lastCallDetails and the rating flag when a call
 * ends, stamps the connect time, updates common.activeCount and queues the STATUS line. Most
 * methods lock this instance, so API_WaitFor blocks until API_Stop clears the running flag and
 * calls notifyAll. Settings are read from the work folder's settings file on start and written by
 * SaveSettings. HTTP goes through fetch with ten-second timeouts.
 */
package quarivia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import quarivia.MainThread.Line;

/**
 * Stand-in for the SIP engine, which is not available: it sends no SIP and keeps everything in
 * memory. It has only the members that SipBridge calls, plus simulateIncoming, which plays the far
 * end of an incoming call; the far end of an outgoing call answers at once. Lines are numbered
 * 1..LINES and a line number of 0 or less means the current line. HTTP and files are real.
 * Every change queues a status line for API_Poll through ClientContext.sendStatus:
 * "STATUS,line,state,peer[,reason]", "REGISTERED,user@server", "REGFAILED,reason", "UNREGISTERED",
 * "STARTED,version", "STOPPED", and for the rest the request's name followed by its fields.
 */
public class SipApi {

   static final int LINES = 8;
   static final String SETTINGS_FILE = "settings.cfg";
   private static final String[] CONTACT_FIELDS = {"name", "phone", "sip", "speeddial", "status"};
   private static final int NAME = 0, PHONE = 1, SIP = 2, SPEED = 3, STATUS = 4;

   public ClientContext common;
   public MainThread mainthread;

   private int currentLine = 1;
   private String credUser = "", credSecret = "", credServer = "";
   private boolean registered, noUnregister, settingsChanged, ratingDue;
   private int regState;
   private String regFailReason = "", lastCallDetails = "", lastInvite = "", presence = "";
   private final int[] volume = {100, 100};
   private final List<String> sentSip = new ArrayList<String>();
   private final List<String> receivedSip = new ArrayList<String>();
   private final Map<String, String> sipHeaders = new HashMap<String, String>();
   private final TreeSet<String> subscriptions = new TreeSet<String>();
   private final Map<String, String[]> contacts = new LinkedHashMap<String, String[]>();
   private final List<String> blacklist = new ArrayList<String>();
   private final List<String> recFiles = new ArrayList<String>();
   private OutputStream recording = null;
   private String recordingFile = "";

   public SipApi(ClientContext common) {
      this.common = common;
   }

   // ---- the far end ----

   /**
    * Plays the far end of an incoming call: rings the first idle line, keeps the INVITE as the last
    * received one and rejects the call at once when the caller is blacklisted. Returns the line, or
    * -1 when the engine is not running or no line is free.
    */
   public synchronized int simulateIncoming(String caller, String invite) {
      Line l = running() ? mainthread.first(MainThread.IDLE) : null;
      if (l == null) {
         return -1;
      }
      lastInvite = invite;
      receivedSip.add(invite);
      l.peer = caller;
      l.incoming = true;
      Matcher video = Pattern.compile("m=video (\\d+)").matcher(invite);
      l.videoOffer = video.find();
      l.videoPort = l.videoOffer ? Integer.parseInt(video.group(1)) : 0;
      change(l, MainThread.RINGING, "");
      if (blocked(caller)) {
         change(l, MainThread.IDLE, "Blacklisted");
      }
      return l.number;
   }

   // ---- start and stop ----

   public synchronized void API_Start() {
      if (running()) {
         return;
      }
      File f = file(SETTINGS_FILE);
      mainthread = new MainThread(LINES);
      ClientContext.sessionCount++;
      settingsChanged = false;
      if (f != null && f.isFile()) {
         Properties p = new Properties();
         try (InputStream in = new FileInputStream(f)) {
            p.load(in);
            synchronized (common.settings) {
               for (String name : p.stringPropertyNames()) {
                  common.settings.put(name, p.getProperty(name));
               }
            }
         } catch (Exception e) {
            common.logException(2, "load settings", e);
         }
      }
      common.log(5, "EVENT,stack started, session " + ClientContext.sessionCount);
      common.sendStatus("STARTED," + API_GetVersion());
   }

   public synchronized boolean API_StartStack() {
      API_Start();
      return running();
   }

   public synchronized boolean API_ReStart() {
      if (!running()) {
         return false;
      }
      API_Stop(false);
      API_Start();
      return true;
   }

   /** Hangs up every line; with the flag it also unregisters unless API_NoUnregister was called. */
   public synchronized void API_Stop(boolean unregister) {
      if (!running()) {
         return;
      }
      for (int i = 1; i <= LINES; i++) {
         if (mainthread.lines[i].state != MainThread.IDLE) {
            change(mainthread.lines[i], MainThread.IDLE, "Stopped");
         }
      }
      if (unregister && !noUnregister) {
         API_Unregister();
      }
      stopRecording();
      mainthread.running = false;
      common.log(5, "EVENT,stack stopped");
      common.sendStatus("STOPPED");
      notifyAll();
   }

   public synchronized void API_Exit() {
      API_Stop(true);
      mainthread = null;
   }

   public synchronized void API_ExitEx() {
      SaveSettings();
      API_Exit();
   }

   public synchronized void API_WaitFor() {
      while (running()) {
         try {
            wait();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
         }
      }
   }

   public void SaveSettings() {
      File f = file(SETTINGS_FILE);
      if (f == null) {
         return;
      }
      Properties p = new Properties();
      synchronized (common.settings) {
         p.putAll(common.settings);
      }
      try (OutputStream out = new FileOutputStream(f)) {
         p.store(out, null);
         common.log(5, "EVENT,settings saved to " + f);
      } catch (Exception e) {
         common.logException(2, "save settings", e);
      }
   }

   public String API_GetVersion() {
      return ClientContext.intToString(common.buildNumber);
   }

   public synchronized String API_GetStatus(int line) {
      Line l = line(line);
      return l == null ? "" : l.text();
   }

   public synchronized int API_GetStatusId(int line) {
      Line l = line(line);
      return l == null ? -1 : l.state;
   }

   /** With info above 0 the peer follows the state text. */
   public synchronized String API_GetStatus(int line, int info) {
      Line l = line(line);
      return l == null ? "" : info > 0 ? l.text() + "," + common.escapeField(l.peer) : l.text();
   }

   public int API_GetLineStatus(int line) {
      return API_GetStatusId(line);
   }

   public String API_GetLineStatusText(int line) {
      return API_GetStatus(line);
   }

   public boolean API_IsOnline() {
      return running();
   }

   public boolean API_Test() {
      return running();
   }

   public String API_TestEcho(String value) {
      return value;
   }

   /** True once after each connected call that ended. */
   public synchronized boolean API_NeedRatingRequest() {
      boolean due = ratingDue;
      ratingDue = false;
      return due;
   }

   /** 1 when parameters changed while running, until the next start. */
   public synchronized int API_ShouldReset() {
      return settingsChanged ? 1 : 0;
   }

   public synchronized boolean API_ShouldResetBeforeCall() {
      return settingsChanged && running() && !mainthread.hasCallInProgress();
   }

   // ---- credentials and registration ----

   public synchronized boolean API_SetCredentialsMD5(String user, String authUser, String hash1, String hash2) {
      common.log(5, "EVENT,md5 credentials, auth user " + authUser);
      return credentials(credServer, user, hash1);
   }

   public synchronized boolean API_SetCredentials(String server, String user, String secret) {
      return credentials(server, user, secret);
   }

   public synchronized boolean API_SetCredentials(String server, String user, String secret, String extra, String algorithm) {
      common.log(5, "EVENT,credentials " + extra + " " + algorithm);
      return credentials(server, user, secret);
   }

   public synchronized boolean API_SetCredentials() {
      return credentials(ClientContext.accountServer, ClientContext.accountUser, ClientContext.accountSecret);
   }

   public synchronized boolean API_ClearCredentials() {
      credentials("", "", "");
      return true;
   }

   public synchronized boolean API_CredentialsChanged(String user, String server) {
      return !user.equals(user()) || !server.equals(server());
   }

   public synchronized boolean API_Register() {
      return register("", 3600);
   }

   /** The call id and display name are only logged; an expiry of 0 unregisters. */
   public synchronized boolean API_Register(String registrar, String callid, String expires, String displayName, String regHeader, boolean clear) {
      common.log(5, "EVENT,register " + callid + " " + displayName);
      if (clear) {
         API_Unregister();
      }
      if (regHeader.length() > 0) {
         API_SetSIPHeader(0, regHeader);
      }
      return register(registrar, number(expires, 3600));
   }

   /** Takes "server=...;user=...;password=...;expires=...", each part optional. */
   public synchronized boolean API_RegisterEx(String params) {
      Map<String, String> p = new HashMap<String, String>();
      for (String part : params.split(";")) {
         int eq = part.indexOf('=');
         if (eq > 0) {
            p.put(part.substring(0, eq).trim().toLowerCase(), part.substring(eq + 1).trim());
         }
      }
      if (p.containsKey("user")) {
         credentials(credServer, p.get("user"), p.containsKey("password") ? p.get("password") : credSecret);
      }
      return register(p.containsKey("server") ? p.get("server") : "", number(p.get("expires"), 3600));
   }

   public synchronized boolean API_Unregister() {
      if (!registered) {
         return false;
      }
      registered = false;
      regState = 0;
      common.sendStatus("UNREGISTERED");
      return true;
   }

   public synchronized void API_NoUnregister() {
      noUnregister = true;
   }

   public synchronized boolean API_IsRegistered() {
      return registered;
   }

   public synchronized boolean API_Registered() {
      return regState == 1;
   }

   /** 1 registered, -1 the last attempt failed, 0 otherwise. */
   public synchronized int API_IsRegisteredEx() {
      return regState;
   }

   /** The reason of the last failed attempt; "" while registered when the flag is set. */
   public synchronized String API_GetRegFailReason(boolean whenRegistered) {
      return whenRegistered && registered ? "" : regFailReason;
   }

   public synchronized boolean API_NATKeepAlive(String value) {
      common.log(5, "EVENT,nat keepalive " + value);
      return registered;
   }

   public boolean API_HTTPKeepAlive() {
      return common.serverUrl.length() > 0 && request(common.serverUrl, null) != null;
   }

   public synchronized boolean API_CapabilityRequest(String user, String authUser) {
      if (!running() || user.isEmpty()) {
         return false;
      }
      common.sendStatus("OPTIONS," + common.escapeField(user));
      return true;
   }

   public synchronized boolean API_NewUser(String user) {
      if (user.isEmpty()) {
         return false;
      }
      API_Unregister();
      credentials(credServer, user, "");
      contacts.clear();
      blacklist.clear();
      subscriptions.clear();
      presence = "";
      common.sendStatus("USER," + common.escapeField(user));
      return true;
   }

   // ---- lines ----

   public synchronized boolean API_SetLine(int line) {
      if (line < 1 || line > LINES) {
         return false;
      }
      currentLine = line;
      common.log(5, "EVENT,line " + line);
      return true;
   }

   public boolean API_SetLineEx(String line) {
      return API_SetLine(number(line, -1));
   }

   public synchronized int API_GetLine() {
      return currentLine;
   }

   /** A free line for a call besides the current one, -1 when none is free. */
   public synchronized int API_HiddenLine() {
      Line l = running() ? mainthread.first(MainThread.IDLE) : null;
      return l == null ? -1 : l.number;
   }

   public synchronized boolean API_Call(int line, String target) {
      Line l = line(line, MainThread.IDLE);
      if (l == null || target.isEmpty()) {
         return false;
      }
      currentLine = l.number;
      l.peer = target;
      change(l, MainThread.CONNECTED, "");
      return true;
   }

   public synchronized boolean API_CallEx(int line, String target, int audioFlag) {
      common.log(5, "EVENT,call audio " + audioFlag);
      return API_Call(line, target);
   }

   public synchronized boolean API_Accept(int line) {
      return accept(line < 1 && running() ? mainthread.first(MainThread.RINGING) : line(line, MainThread.RINGING));
   }

   public synchronized boolean API_AcceptStrict(int line) {
      return accept(line < 1 ? null : line(line, MainThread.RINGING));
   }

   public boolean API_Reject(int line) {
      return API_RejectEx(line, "Rejected");
   }

   public synchronized boolean API_RejectEx(int line, String reason) {
      return end(line(line, MainThread.RINGING), reason);
   }

   public synchronized boolean API_Ignore(int line) {
      return end(line(line, MainThread.RINGING), "Ignored");
   }

   public synchronized boolean API_Forward(int line, String target) {
      return !target.isEmpty() && end(line(line, MainThread.RINGING), "Forwarded to " + target);
   }

   public boolean API_Hangup() {
      return API_Hangup(0);
   }

   public boolean API_Hangup(int line) {
      return API_Hangup(line, "Hangup");
   }

   public synchronized boolean API_Hangup(int line, String reason) {
      Line l = line(line);
      return l != null && l.state != MainThread.IDLE && end(l, reason);
   }

   public synchronized boolean API_Transfer(int line, String target) {
      return !target.isEmpty() && end(line(line, MainThread.CONNECTED), "Transferred to " + target);
   }

   public synchronized boolean API_StartRing(int line) {
      return ring(line, true);
   }

   public synchronized boolean API_StopRing(int line) {
      return ring(line, false);
   }

   /** Calls the target on a free line into a conference with the current connected line. */
   public synchronized boolean API_Conf(String target) {
      return conference(line(0, MainThread.CONNECTED), target);
   }

   /** Joins the target into a conference with the line, or with join false takes the line out. */
   public synchronized boolean API_ConfEx(int line, String target, boolean join) {
      Line l = line(line, MainThread.CONNECTED);
      if (l == null || join) {
         return conference(l, target);
      }
      l.conf = false;
      change(l, l.state, "");
      return true;
   }

   public synchronized boolean API_Hold(int line, boolean hold) {
      Line l = line(line, MainThread.CONNECTED);
      if (l == null) {
         return false;
      }
      l.hold = hold;
      change(l, l.state, "");
      return true;
   }

   public synchronized boolean API_HoldChange(int line) {
      Line l = line(line, MainThread.CONNECTED);
      return l != null && API_Hold(line, !l.hold);
   }

   public synchronized int API_IsOnHold(int line) {
      Line l = line(line, MainThread.CONNECTED);
      return l == null ? -1 : l.hold ? 1 : 0;
   }

   /** Mode 1 mutes the microphone, 2 the speaker, anything else both. */
   public synchronized boolean API_MuteEx(int line, boolean mute, int mode) {
      Line l = line(line, MainThread.CONNECTED);
      if (l == null) {
         return false;
      }
      int bits = mode == 1 || mode == 2 ? mode : 3;
      l.mute = mute ? l.mute | bits : l.mute & ~bits;
      common.sendStatus("MUTE," + l.number + "," + l.mute);
      return true;
   }

   /** The muted directions as bits (1 microphone, 2 speaker); -1 without a connected line. */
   public synchronized int API_IsMuted(int line) {
      Line l = line(line, MainThread.CONNECTED);
      return l == null ? -1 : l.mute;
   }

   public synchronized boolean API_Dtmf(int line, String digits) {
      Line l = line(line, MainThread.CONNECTED);
      if (l == null || !digits.matches("[0-9*#A-Da-d]+")) {
         return false;
      }
      l.dtmf += digits;
      common.sendStatus("DTMF," + l.number + "," + digits);
      return true;
   }

   public synchronized boolean API_IsSpeaking() {
      return mainthread != null && mainthread.hasCallInSpeaking();
   }

   public synchronized String API_GetCallerID() {
      return API_GetCallerID(0);
   }

   public synchronized String API_GetCallerID(int line) {
      Line l = line(line);
      return l == null ? "" : l.peer;
   }

   /** Flags 1 gives the display name, anything else the whole peer. */
   public synchronized String API_GetCallerID(int line, int flags) {
      Line l = line(line);
      return l == null ? "" : flags == 1 ? display(l.peer) : l.peer;
   }

   public synchronized String API_GetIncomingDisplay(int line) {
      Line l = line(line);
      return l == null || !l.incoming ? "" : display(l.peer);
   }

   public synchronized String API_GetLineDetails(int line) {
      Line l = line(line);
      return l == null ? "" : details(l);
   }

   public synchronized String API_GetLastCallDetails() {
      return lastCallDetails;
   }

   /** Reasons are kept as text, so the text is the reason itself. */
   public String API_GetDiscReasonText(String reason) {
      return reason;
   }

   // ---- video ----

   public synchronized boolean API_AddVideo(int line, int port) {
      Line l = line(line, MainThread.CONNECTED);
      return l != null && port > 0 && video(l, true, port);
   }

   public synchronized void API_VideoAccept(int line, boolean enabled) {
      Line l = line(line, MainThread.CONNECTED);
      if (l != null && l.videoOffer && !l.videoAnswered) {
         l.videoAnswered = true;
         video(l, enabled, l.videoPort);
      }
   }

   /** An incoming video offer on the current line that is not answered yet. */
   public synchronized boolean API_VideoDisplayAccept() {
      Line l = line(0, MainThread.CONNECTED);
      return l != null && l.videoOffer && !l.videoAnswered;
   }

   public synchronized boolean API_IsIncomingVideo() {
      Line l = line(0);
      return l != null && l.videoOffer;
   }

   public synchronized String API_VideoGetCodec() {
      return activeVideo() == null ? "" : setting("videocodec", "H264");
   }

   public synchronized String API_VideoGetCointainer() {
      return activeVideo() == null ? "" : setting("videocontainer", "RTP");
   }

   public int API_VideoGetPayload() {
      return number(setting("videopayload", ""), 126);
   }

   public synchronized boolean API_StopVideo(int slot) {
      Line l = line(slot, MainThread.CONNECTED);
      return l != null && l.video && video(l, false, l.videoPort);
   }

   public synchronized String API_GetVideoRTPAddrForPlayback() {
      Line l = activeVideo();
      return l == null ? "" : "127.0.0.1:" + l.videoPort;
   }

   public synchronized boolean API_SendVideoRTP(byte[] data, int length) {
      Line l = activeVideo();
      if (l == null || length < 0 || length > data.length) {
         return false;
      }
      l.videoBytes += length;
      return true;
   }

   // ---- chat, presence, voicemail ----

   /** An empty target means the peer of the line. */
   public synchronized boolean API_SendChat(int line, String target, String text) {
      String to = chatTarget(line, target);
      if (to.isEmpty()) {
         return false;
      }
      common.sendStatus("CHAT," + common.escapeField(to) + "," + common.escapeField(text));
      return true;
   }

   public synchronized boolean API_SendChatIsComposing(int line, String target) {
      String to = chatTarget(line, target);
      if (to.isEmpty()) {
         return false;
      }
      common.sendStatus("COMPOSING," + common.escapeField(to));
      return true;
   }

   public synchronized String API_GetPresenceStatus() {
      return presence;
   }

   public synchronized boolean API_SetPresenceStatus(String status) {
      if (!running()) {
         return false;
      }
      presence = status;
      common.sendStatus("PRESENCE," + common.escapeField(user()) + "," + common.escapeField(status));
      return true;
   }

   public synchronized boolean API_CheckPresence(String target) {
      return subscribe("presence", target);
   }

   public synchronized boolean API_CheckBLF(String target) {
      return subscribe("blf", target);
   }

   public synchronized boolean API_Unsubscribe() {
      if (subscriptions.isEmpty()) {
         return false;
      }
      for (String s : subscriptions) {
         common.sendStatus("UNSUBSCRIBE," + s);
      }
      subscriptions.clear();
      return true;
   }

   public synchronized boolean API_CheckVoicemail(int count) {
      if (!registered) {
         return false;
      }
      common.sendStatus("VOICEMAIL," + count);
      return true;
   }

   // ---- contacts and blacklist ----

   public synchronized boolean API_AddContact(String key) {
      if (key.isEmpty() || contacts.containsKey(key)) {
         return false;
      }
      contacts.put(key, new String[] {key, "", "", "", ""});
      return true;
   }

   /** Adds the contact if needed; a value with "@" is its SIP address, other values its phone. */
   public synchronized boolean API_SetContact(String key, String value) {
      API_AddContact(key);
      return contactField(key, value.contains("@") ? SIP : PHONE, value);
   }

   public synchronized boolean API_SetContactName(String key, String value) {
      return contactField(key, NAME, value);
   }

   public synchronized boolean API_SetContactPhone(String key, String value) {
      return contactField(key, PHONE, value);
   }

   public synchronized boolean API_SetContactSIP(String key, String value) {
      return contactField(key, SIP, value);
   }

   public synchronized boolean API_SetContactSpeedDial(String key, String value) {
      return contactField(key, SPEED, value);
   }

   public synchronized boolean API_SetContactStatus(String key, String value) {
      boolean ok = contactField(key, STATUS, value);
      if (ok) {
         common.sendStatus("PRESENCE," + common.escapeField(key) + "," + common.escapeField(value));
      }
      return ok;
   }

   public synchronized String API_GetContactName(String key) {
      return contactField(key, NAME);
   }

   public synchronized String API_GetContactPhone(String key) {
      return contactField(key, PHONE);
   }

   public synchronized String API_GetContactSIP(String key) {
      return contactField(key, SIP);
   }

   public synchronized String API_GetContactSpeedDial(String key) {
      return contactField(key, SPEED);
   }

   public synchronized String API_GetContactPresence(String key) {
      return contactField(key, STATUS);
   }

   /** "name (status)", or the name alone while the status is unknown. */
   public synchronized String API_GetContactPresenceStr(String key) {
      String status = contactField(key, STATUS);
      return status.isEmpty() ? contactField(key, NAME) : contactField(key, NAME) + " (" + status + ")";
   }

   /** "key,name,phone,sip,speeddial,status", or "" for an unknown key. */
   public synchronized String API_GetContact(String key) {
      String[] c = contacts.get(key);
      if (c == null) {
         return "";
      }
      StringBuilder sb = new StringBuilder(common.escapeField(key));
      for (String v : c) {
         sb.append(',').append(common.escapeField(v));
      }
      return sb.toString();
   }

   public synchronized boolean API_DelContact(String key) {
      return contacts.remove(key) != null;
   }

   /** Whether the caller on the current line is a contact's phone or SIP address. */
   public synchronized boolean API_NumExists() {
      Line l = line(0);
      if (l == null || l.peer.isEmpty()) {
         return false;
      }
      String user = userPart(l.peer);
      for (String[] c : contacts.values()) {
         if (user.equals(c[PHONE]) || user.equals(userPart(c[SIP]))) {
            return true;
         }
      }
      return false;
   }

   public synchronized boolean API_SetContacts(String xml) {
      contacts.clear();
      return API_PushContactlist(xml);
   }

   /** Adds or updates the contacts of a list like API_GetContacts gives; API_SetContacts replaces. */
   public synchronized boolean API_PushContactlist(String xml) {
      Matcher m = Pattern.compile("<contact\\s([^>]*?)/?>").matcher(xml);
      int n = 0;
      while (m.find()) {
         Map<String, String> a = new HashMap<String, String>();
         Matcher am = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(m.group(1));
         while (am.find()) {
            a.put(am.group(1), am.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
         }
         String key = a.containsKey("key") ? a.get("key") : a.get("name");
         if (key == null || key.isEmpty()) {
            continue;
         }
         API_AddContact(key);
         for (int i = 0; i < CONTACT_FIELDS.length; i++) {
            if (a.containsKey(CONTACT_FIELDS[i])) {
               contacts.get(key)[i] = a.get(CONTACT_FIELDS[i]);
            }
         }
         n++;
      }
      common.sendStatus("CONTACTS," + contacts.size());
      return n > 0;
   }

   /** {@code <contacts><contact key="" name="" phone="" sip="" speeddial="" status=""/></contacts>} */
   public synchronized String API_GetContacts() {
      StringBuilder sb = new StringBuilder("<contacts>");
      for (Map.Entry<String, String[]> e : contacts.entrySet()) {
         sb.append("<contact key=\"").append(xml(e.getKey())).append('"');
         for (int i = 0; i < CONTACT_FIELDS.length; i++) {
            sb.append(' ').append(CONTACT_FIELDS[i]).append("=\"").append(xml(e.getValue()[i])).append('"');
         }
         sb.append("/>");
      }
      return sb.append("</contacts>").toString();
   }

   /** Rules separated by commas or newlines; see API_AddToBlacklist. */
   public synchronized boolean API_SetBlacklist(String list) {
      blacklist.clear();
      for (String rule : list.split("[,\n]")) {
         API_AddToBlacklist(rule);
      }
      return true;
   }

   /** A number or SIP user, or a prefix ending in "*". */
   public synchronized boolean API_AddToBlacklist(String rule) {
      rule = rule.trim();
      if (rule.isEmpty() || blacklist.contains(rule)) {
         return false;
      }
      return blacklist.add(rule);
   }

   public synchronized String API_GetBlacklist() {
      return String.join(",", blacklist);
   }

   // ---- audio ----

   public boolean API_SetVolumeIn(int percent) {
      return API_SetVolume(0, percent);
   }

   public boolean API_SetVolumeOut(int percent) {
      return API_SetVolume(1, percent);
   }

   /** Device 0 is the microphone, 1 the speaker. */
   public synchronized boolean API_SetVolume(int device, int percent) {
      if (device < 0 || device > 1 || percent < 0 || percent > 100) {
         return false;
      }
      volume[device] = percent;
      common.log(5, "EVENT,volume " + device + " " + percent);
      return true;
   }

   public synchronized int API_GetVolume(int device) {
      return device < 0 || device > 1 ? -1 : volume[device];
   }

   /** The system's devices, comma separated: 0 recording, 1 playback; "Default" comes first. */
   public String API_GetAudioDeviceList(int type) {
      StringBuilder sb = new StringBuilder("Default");
      try {
         javax.sound.sampled.Line.Info want = new javax.sound.sampled.Line.Info(type == 0 ? TargetDataLine.class : SourceDataLine.class);
         for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            if (AudioSystem.getMixer(mi).isLineSupported(want)) {
               sb.append(',').append(common.escapeField(mi.getName()));
            }
         }
      } catch (Throwable t) {
         common.logException(4, "audio devices", t);
      }
      return sb.toString();
   }

   /** Keeps the choice as the parameter audio_in or audio_out; the name must be in the list. */
   public boolean API_SetAudioDevice(int type, String name) {
      if (!("," + API_GetAudioDeviceList(type) + ",").contains("," + common.escapeField(name) + ",")) {
         return false;
      }
      return API_SetParameter(type == 0 ? "audio_in" : "audio_out", name);
   }

   public boolean API_SetAudioDevice(int type, String name, int flags) {
      common.log(5, "EVENT,audio device flags " + flags);
      return API_SetAudioDevice(type, name);
   }

   /** The file must exist; played to the far end (remote) it needs a connected line. */
   public synchronized boolean API_PlaySound(int line, String filename, int c, boolean d, boolean loop, boolean remote, int index, String h, boolean i) {
      File f = new File(filename);
      if (!running() || !f.isFile() || (remote && line(line, MainThread.CONNECTED) == null)) {
         return false;
      }
      common.log(5, "EVENT,play " + f + " loop " + loop + " index " + index);
      common.sendStatus("PLAY," + (remote ? line(line).number : 0) + "," + common.escapeField(filename));
      return true;
   }

   public boolean API_StreamSoundStream(int gain, int flags, InputStream in) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         in.transferTo(bytes);
         return API_StreamSoundBuff(gain, flags, bytes.toByteArray(), bytes.size());
      } catch (Exception e) {
         common.logException(2, "stream sound", e);
         return false;
      }
   }

   /** Plays nothing, but a running recording keeps the bytes. */
   public synchronized boolean API_StreamSoundBuff(int gain, int flags, byte[] data, int length) {
      if (!running() || length < 0 || length > data.length) {
         return false;
      }
      if (recording != null) {
         try {
            recording.write(data, 0, length);
         } catch (Exception e) {
            common.logException(2, "record", e);
            return false;
         }
      }
      return true;
   }

   /** Type 1 records the connected current line into the work folder, type 0 stops. */
   public synchronized boolean API_Record(int type) {
      if (type == 0) {
         return stopRecording();
      }
      Line l = line(0, MainThread.CONNECTED);
      return l != null && startRecording("call_" + l.number + "_" + ClientContext.dateTimeString() + ".raw");
   }

   /** Action 1 starts a voice recording named text (or after the id), 0 stops it. */
   public synchronized boolean API_VoiceRecord(int id, int action, String text) {
      if (action == 0) {
         return stopRecording();
      }
      return running() && startRecording(text.isEmpty() ? "voice_" + id + ".raw" : text);
   }

   public synchronized String API_GetLastRecFileName() {
      return recFiles.isEmpty() ? "" : recFiles.get(recFiles.size() - 1);
   }

   public synchronized boolean API_RecFiles_Del() {
      boolean ok = true;
      for (String f : recFiles) {
         ok &= new File(f).delete();
      }
      recFiles.clear();
      return ok;
   }

   public synchronized boolean API_RecFiles_Clear() {
      recFiles.clear();
      return true;
   }

   /** Posts every recorded file to the server and forgets the ones that arrived. */
   public synchronized boolean API_RecFiles_Upload() {
      if (recFiles.isEmpty() || common.serverUrl.isEmpty()) {
         return false;
      }
      boolean ok = true;
      for (String f : new ArrayList<String>(recFiles)) {
         try {
            if (request(remote(f), Files.readAllBytes(new File(f).toPath())) != null) {
               recFiles.remove(f);
               continue;
            }
         } catch (Exception e) {
            common.logException(2, "upload " + f, e);
         }
         ok = false;
      }
      return ok;
   }

   /** "VAD,in average,in max,out average,out max" from the levels in the context. */
   public String API_VAD() {
      return "VAD," + (common.inLevelCount == 0 ? 0 : common.inLevelSum / common.inLevelCount) + "," + common.inLevelMax + ","
              + (common.outLevelCount == 0 ? 0 : common.outLevelSum / common.outLevelCount) + "," + common.outLevelMax;
   }

   // ---- parameters, files and HTTP ----

   /** Lines of name=value. */
   public boolean API_SetParameters(String text) {
      boolean ok = true;
      for (String line : text.split("\r?\n")) {
         int eq = line.indexOf('=');
         if (!line.trim().isEmpty()) {
            ok &= eq > 0 && API_SetParameter(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
         }
      }
      return ok;
   }

   public synchronized boolean API_SetParameter(String name, String value) {
      if (name.isEmpty()) {
         return false;
      }
      synchronized (common.settings) {
         common.settings.put(name, value);
      }
      common.config.asynccfgsave = ClientContext.currentTime();
      settingsChanged |= running();
      common.log(5, "EVENT,parameter " + name + "=" + value);
      return true;
   }

   public String API_GetParameter(String name) {
      return common.readSetting(name);
   }

   public boolean API_SetSSID(String value) {
      return API_SetParameter("ssid", value);
   }

   /** Deletes the saved settings file; a flag other than 0 also forgets the settings in memory. */
   public boolean API_DelSettings(int flag) {
      File f = file(SETTINGS_FILE);
      if (flag != 0) {
         synchronized (common.settings) {
            common.settings.clear();
         }
      }
      return f != null && (f.delete() || !f.exists());
   }

   public String API_GetConfigHash() {
      StringBuilder sb = new StringBuilder();
      synchronized (common.settings) {
         for (Map.Entry<String, String> e : new TreeMap<String, String>(common.settings).entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
         }
      }
      try {
         StringBuilder hex = new StringBuilder();
         for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
         }
         return hex.toString();
      } catch (Exception e) {
         return "";
      }
   }

   public int API_IsEncrypted() {
      return common.readSetting("transport").equalsIgnoreCase("tls") ? 1 : 0;
   }

   public String API_GetBindir() {
      return common.getCodeBase();
   }

   public String API_GetWorkdir() {
      return common.workDir;
   }

   public String API_GetAltWorkdir() {
      return System.getProperty("java.io.tmpdir");
   }

   public String API_GetAddress() {
      String ip = common.publicAddress;
      if (ip.isEmpty()) {
         try {
            ip = InetAddress.getLocalHost().getHostAddress();
         } catch (Exception e) {
            ip = InetAddress.getLoopbackAddress().getHostAddress();
         }
      }
      return ip + ":" + ClientContext.localPort;
   }

   /** The first hardware address, as aa:bb:cc:dd:ee:ff. */
   public String API_GetMAC() {
      try {
         for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
            if (mac != null && mac.length == 6) {
               StringBuilder sb = new StringBuilder();
               for (byte b : mac) {
                  sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
               }
               return sb.toString();
            }
         }
      } catch (Exception e) {
         common.logException(4, "mac", e);
      }
      return "";
   }

   public synchronized String API_GetDeviceID() {
      String id = common.readSetting("deviceid");
      if (id.isEmpty()) {
         id = UUID.randomUUID().toString();
         API_SetParameter("deviceid", id);
      }
      return id;
   }

   public boolean API_SaveFile(String name, String data) {
      return write(name, data, StandardCharsets.UTF_8);
   }

   /** One byte per character, for binary data carried in a string. */
   public boolean API_SaveFileRaw(String name, String data) {
      return write(name, data, StandardCharsets.ISO_8859_1);
   }

   public String API_LoadFile(String name) {
      File f = file(name);
      try {
         return f != null && f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
      } catch (Exception e) {
         common.logException(2, "load " + name, e);
         return "";
      }
   }

   public boolean API_SaveFileRemote(String name, String data) {
      return common.serverUrl.length() > 0 && request(remote(name), data.getBytes(StandardCharsets.UTF_8)) != null;
   }

   /** Fetches serverUrl/path in the background into the work folder; queues "FILE,path,ok|failed". */
   public boolean API_LoadFileRemote(final String path) {
      if (common.serverUrl.isEmpty()) {
         return false;
      }
      new Thread(() -> {
         byte[] body = fetch(remote(path), null);
         boolean ok = body != null && API_SaveFileRaw(path, new String(body, StandardCharsets.ISO_8859_1));
         common.sendStatus("FILE," + common.escapeField(path) + "," + (ok ? "ok" : "failed"));
      }, "LoadFileRemote").start();
      return true;
   }

   public String API_LoadFileRemoteSync(String path) {
      return API_HTTPGet(common.serverUrl.isEmpty() ? "" : remote(path));
   }

   public String API_HTTPGet(String url) {
      String body = request(url, null);
      return body == null ? "" : body;
   }

   public boolean API_HTTPPost(String url, String data) {
      return request(url, data.getBytes(StandardCharsets.UTF_8)) != null;
   }

   /** GET without data, POST with data; the answer's body, or "" on failure. */
   public String API_HTTPReq(String url, String data) {
      String body = request(url, data.isEmpty() ? null : data.getBytes(StandardCharsets.UTF_8));
      return body == null ? "" : body;
   }

   /** Like API_HTTPReq in the background; queues "HTTP,url,body" (body "" on failure). */
   public boolean API_HTTPReqAsync(final String url, final String data) {
      if (url.isEmpty()) {
         return false;
      }
      new Thread(() -> common.sendStatus("HTTP," + common.escapeField(url) + "," + common.escapeField(API_HTTPReq(url, data))),
              "HTTPReqAsync").start();
      return true;
   }

   // ---- SIP messages ----

   public synchronized boolean API_SendSIP(String message) {
      if (!running() || message.isEmpty()) {
         return false;
      }
      sentSip.add(message);
      common.sendStatus("SIP," + common.escapeField(message.split("\r?\n", 2)[0]));
      return true;
   }

   /** Message n (from 1) of those sent, the last one for 0 or less; flags 1 leaves out the body. */
   public synchronized String API_GetSIPMessage(int msgId, int flags, int style) {
      int i = msgId < 1 ? sentSip.size() - 1 : msgId - 1;
      if (i < 0 || i >= sentSip.size()) {
         return "";
      }
      String m = sentSip.get(i);
      return (flags & 1) != 0 ? m.split("\r?\n\r?\n", 2)[0] : m;
   }

   /** Keeps "Name: value" for messages of the style. */
   public synchronized boolean API_SetSIPHeader(int style, String header) {
      int colon = header.indexOf(':');
      if (colon < 1) {
         return false;
      }
      sipHeaders.put(style + ":" + header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
      return true;
   }

   public synchronized String API_GetSIPHeader(int style, String name) {
      String v = sipHeaders.get(style + ":" + name.trim().toLowerCase());
      return v == null ? "" : v;
   }

   public synchronized String API_GetLastRecInvite() {
      return lastInvite;
   }

   public synchronized String API_GetLastRecSIPMessage(String text) {
      for (int i = receivedSip.size() - 1; i >= 0; i--) {
         if (receivedSip.get(i).contains(text)) {
            return receivedSip.get(i);
         }
      }
      return "";
   }

   // ---- poll and log ----

   public String API_Poll() {
      synchronized (common.statusLines) {
         String lines = String.join("\n", common.statusLines);
         common.statusLines.clear();
         return lines;
      }
   }

   /** Like API_Poll, but waits up to a second for a line. */
   public String API_PollSync() {
      String lines = API_Poll();
      for (int i = 0; i < 100 && lines.isEmpty(); i++) {
         ClientContext.sleepMillis(10);
         lines = API_Poll();
      }
      return lines;
   }

   public boolean API_AddLog(String text) {
      return API_AddLog(1, text);
   }

   public boolean API_AddLog(int level, String text) {
      common.log(level, text);
      return true;
   }

   // ---- helpers ----

   private boolean running() {
      return mainthread != null && mainthread.running;
   }

   private Line line(int number) {
      return running() ? mainthread.line(number < 1 ? currentLine : number) : null;
   }

   private Line line(int number, int state) {
      Line l = line(number);
      return l != null && l.state == state ? l : null;
   }

   /** Moves the line to the state, keeps the active count in step and queues its status. */
   private void change(Line l, int state, String reason) {
      String peer = l.peer;
      if (state == MainThread.IDLE) {
         lastCallDetails = details(l) + ",duration=" + (l.since == 0 ? 0 : ClientContext.currentTime() - l.since)
                 + ",reason=" + common.escapeField(reason);
         ratingDue |= l.state == MainThread.CONNECTED;
         if (common.videoSlot == l.number) {
            common.videoSlot = 0;
         }
         l.clear();
      } else if (state == MainThread.CONNECTED && l.state != state) {
         l.since = ClientContext.currentTime();
      }
      l.state = state;
      common.activeCount = mainthread.getConnectedCount();
      common.log(5, "EVENT,line " + l.number + " " + l.text());
      common.sendStatus("STATUS," + l.number + "," + l.text() + "," + common.escapeField(peer)
              + (reason.isEmpty() ? "" : "," + common.escapeField(reason)));
   }

   private boolean end(Line l, String reason) {
      if (l == null) {
         return false;
      }
      change(l, MainThread.IDLE, reason);
      return true;
   }

   private boolean accept(Line l) {
      if (l == null) {
         return false;
      }
      currentLine = l.number;
      change(l, MainThread.CONNECTED, "");
      return true;
   }

   private boolean ring(int line, boolean on) {
      Line l = line(line, MainThread.RINGING);
      if (l == null) {
         return false;
      }
      common.sendStatus("RING," + l.number + "," + (on ? "on" : "off"));
      return true;
   }

   private boolean conference(Line base, String target) {
      Line free = running() ? mainthread.first(MainThread.IDLE) : null;
      if (base == null || free == null || !API_Call(free.number, target)) {
         return false;
      }
      base.conf = true;
      free.conf = true;
      common.sendStatus("CONF," + base.number + "," + free.number);
      return true;
   }

   private boolean video(Line l, boolean on, int port) {
      l.video = on;
      l.videoPort = port;
      if (on) {
         common.videoSlot = l.number;
      } else if (common.videoSlot == l.number) {
         common.videoSlot = 0;
      }
      common.sendStatus("VIDEO," + l.number + "," + (on ? "on" : "off"));
      return true;
   }

   private Line activeVideo() {
      Line l = common.videoSlot < 1 ? null : line(common.videoSlot, MainThread.CONNECTED);
      return l != null && l.video ? l : null;
   }

   private String details(Line l) {
      return "line=" + l.number + ",state=" + l.text() + ",peer=" + common.escapeField(l.peer) + ",direction=" + (l.incoming ? "in" : "out")
              + ",hold=" + (l.hold ? 1 : 0) + ",mute=" + l.mute + ",conf=" + (l.conf ? 1 : 0) + ",video=" + (l.video ? 1 : 0)
              + ",videobytes=" + l.videoBytes + ",dtmf=" + l.dtmf;
   }

   private boolean credentials(String server, String user, String secret) {
      credServer = server;
      credUser = user;
      credSecret = secret;
      common.log(5, "EVENT,credentials for " + user + "@" + server);
      return !user.isEmpty();
   }

   private String user() {
      return credUser.isEmpty() ? ClientContext.accountUser : credUser;
   }

   private String server() {
      return credServer.isEmpty() ? ClientContext.accountServer : credServer;
   }

   private boolean register(String server, int expires) {
      if (!server.isEmpty()) {
         credServer = server;
      }
      String reason = !running() ? "Not started" : server().isEmpty() ? "No server" : user().isEmpty() ? "No user" : "";
      if (!reason.isEmpty()) {
         registered = false;
         regState = -1;
         regFailReason = reason;
         common.sendStatus("REGFAILED," + reason);
         return false;
      }
      if (expires == 0) {
         return API_Unregister();
      }
      registered = true;
      regState = 1;
      regFailReason = "";
      common.sendStatus("REGISTERED," + common.escapeField(user() + "@" + server()));
      return true;
   }

   private boolean subscribe(String kind, String target) {
      if (!registered || target.isEmpty()) {
         return false;
      }
      subscriptions.add(kind + "," + common.escapeField(target));
      common.sendStatus("SUBSCRIBE," + kind + "," + common.escapeField(target));
      return true;
   }

   private String chatTarget(int line, String target) {
      if (!running()) {
         return "";
      }
      Line l = line(line);
      return !target.isEmpty() ? target : l == null ? "" : l.peer;
   }

   private boolean contactField(String key, int field, String value) {
      String[] c = contacts.get(key);
      if (c == null) {
         return false;
      }
      c[field] = value;
      return true;
   }

   private String contactField(String key, int field) {
      String[] c = contacts.get(key);
      return c == null ? "" : c[field];
   }

   private boolean blocked(String caller) {
      String user = userPart(caller);
      for (String rule : blacklist) {
         if (rule.endsWith("*") ? user.startsWith(rule.substring(0, rule.length() - 1)) : user.equals(userPart(rule))) {
            return true;
         }
      }
      return false;
   }

   /** "Bob" <sip:bob@host;x> gives bob. */
   private static String userPart(String peer) {
      int lt = peer.indexOf('<');
      String uri = lt >= 0 ? peer.substring(lt + 1, peer.indexOf('>', lt) < 0 ? peer.length() : peer.indexOf('>', lt)) : peer.trim();
      uri = uri.replaceFirst("^(sips?|tel):", "");
      return uri.split("[@;]", 2)[0];
   }

   /** The display name of "Bob" <sip:bob@host>, else the user part. */
   private static String display(String peer) {
      int lt = peer.indexOf('<');
      String name = lt > 0 ? peer.substring(0, lt).trim().replace("\"", "") : "";
      return name.isEmpty() ? userPart(peer) : name;
   }

   private static String xml(String text) {
      return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
   }

   private static int number(String text, int fallback) {
      try {
         return Integer.parseInt(text.trim());
      } catch (Exception e) {
         return fallback;
      }
   }

   private String setting(String name, String fallback) {
      String v = common.readSetting(name);
      return v.isEmpty() ? fallback : v;
   }

   /** A file in the work folder; null while no work folder is set. */
   private File file(String name) {
      return common.workDir.isEmpty() ? null : new File(common.workDir, common.extractFileName(name));
   }

   private String remote(String name) {
      return common.serverUrl + "/" + common.extractFileName(name);
   }

   private boolean write(String name, String data, Charset charset) {
      File f = file(name);
      try {
         if (f != null) {
            Files.write(f.toPath(), data.getBytes(charset));
         }
         return f != null;
      } catch (Exception e) {
         common.logException(2, "save " + name, e);
         return false;
      }
   }

   private boolean startRecording(String name) {
      File f = file(name);
      if (recording != null || f == null) {
         return false;
      }
      try {
         recording = new FileOutputStream(f);
      } catch (Exception e) {
         common.logException(2, "record " + name, e);
         return false;
      }
      recordingFile = f.getPath();
      common.sendStatus("RECORD," + common.escapeField(recordingFile) + ",on");
      return true;
   }

   private boolean stopRecording() {
      if (recording == null) {
         return false;
      }
      try {
         recording.close();
      } catch (Exception e) {
         common.logException(2, "record", e);
      }
      recording = null;
      recFiles.add(recordingFile);
      common.sendStatus("RECORD," + common.escapeField(recordingFile) + ",off");
      return true;
   }

   /** The body of the answer as text, or null when the request fails. */
   private String request(String url, byte[] post) {
      byte[] body = fetch(url, post);
      return body == null ? null : new String(body, StandardCharsets.UTF_8);
   }

   /** The bytes of the answer, or null when the request fails or the status is 400 or above. */
   private byte[] fetch(String url, byte[] post) {
      URL u = url.isEmpty() ? null : common.createUrl(url);
      if (u == null) {
         return null;
      }
      try {
         HttpURLConnection c = (HttpURLConnection) u.openConnection();
         c.setConnectTimeout(10000);
         c.setReadTimeout(10000);
         if (post != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
               out.write(post);
            }
         }
         int code = c.getResponseCode();
         if (code >= 400) {
            common.log(2, "EVENT,http " + code + " from " + url);
            return null;
         }
         try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
         }
      } catch (Exception e) {
         common.logException(2, "http " + url, e);
         return null;
      }
   }
}
