/*
 * Drives SipBridge through the calls a client makes, over a SipApi built on a fresh ClientContext
 * whose workDir is a per-test temporary directory. Each test starts the SIP stack and drains one
 * poll first, so later poll checks see only events raised by that test. poll returns queued events
 * as newline-joined lines of comma-separated fields, such as STATUS, REGISTERED, CHAT, HTTP and
 * FILE. The tests cover the stack lifecycle, registration, calls and lines, video, chat and
 * presence, contacts, audio and recording, settings and files, HTTP against a local server, raw
 * SIP messages and logging.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** SipBridge as a caller uses it, over the in-memory SipApi stand-in. */
class SipBridgeApiTest {
    ClientContext c;
    SipApi api;
    SipBridge b;
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        c = new ClientContext();
        c.workDir = dir.toString();
        api = new SipApi(c);
        b = new SipBridge();
        b.api = api;
        // The account fields are static and outlive each test, so they are cleared to make
        // registerDefault start with no server.
        ClientContext.accountUser = ClientContext.accountSecret = ClientContext.accountServer = "";
        assertTrue(b.startSipStack());
        // Drains the events produced by the start, so each test's poll assertions see only its own
        // events.
        b.poll();
    }

    @Test
    void lifecycle() throws Exception {
        // sessionCount is static and shared with other tests, so the test compares against this
        // baseline; startStack and restart each add one, giving sessions + 2.
        int sessions = ClientContext.sessionCount;
        c.buildNumber = 42;
        assertEquals("42", b.getVersion());
        assertTrue(b.call(1, "sip:bob@h"));
        b.poll();
        // waitFor blocks its thread; after a 100 ms join the waiter must still be alive, and stop
        // must release it within 2 seconds.
        Thread waiter = new Thread(b::waitFor);
        waiter.start();
        waiter.join(100);
        assertTrue(waiter.isAlive());
        b.stop();
        waiter.join(2000);
        assertFalse(waiter.isAlive(), "waitFor returns once stopped");
        assertEquals("STATUS,1,Idle,sip:bob@h,Stopped\nSTOPPED", b.poll());
        assertFalse(b.isOnline());
        // restart refuses while the stack is stopped and succeeds again once startStack has run.
        assertFalse(b.restart(), "nothing to restart");
        assertTrue(b.startStack());
        assertTrue(b.restart());
        assertEquals(sessions + 2, ClientContext.sessionCount);
        b.exit();
        // exit must leave api.mainthread null.
        assertNull(api.mainthread);
    }

    @Test
    void registrationAndAccount() {
        // With no account stored, registration fails, the reason is "No server" and isRegisteredEx
        // reports -1.
        assertFalse(b.registerDefault());
        assertEquals("No server", b.getRegFailReason(false));
        assertEquals(-1, b.isRegisteredEx());
        b.setAccountInfo(1, "alice", "pw", "sip.example");
        assertTrue(b.registerDefault());
        assertTrue(b.isRegistered() && b.isRegisteredFlag());
        assertEquals(1, b.isRegisteredEx());
        assertEquals("", b.getRegFailReason(false));
        assertTrue(b.poll().endsWith("REGISTERED,alice@sip.example"));
        assertTrue(b.unregister());
        assertFalse(b.unregister(), "already unregistered");
        assertTrue(b.setCredentials("pbx", "bob", "secret"));
        // setCredentials takes the server first, while credentialsChanged takes the user first;
        // the pair just stored compares as unchanged.
        assertFalse(b.credentialsChanged("bob", "pbx"));
        assertTrue(b.registerFull("", "id", "3600", "Bob", "", false));
        // An expiry of "0" still returns true, but it leaves the account unregistered.
        assertTrue(b.registerFull("", "id", "0", "Bob", "", false), "expiry 0 unregisters");
        assertFalse(b.isRegistered());
        // registerEx reads semicolon-separated key=value pairs, and the REGISTERED event then
        // names user@server from them.
        assertTrue(b.registerEx("server=s2;user=carol"));
        assertTrue(b.poll().endsWith("REGISTERED,carol@s2"));
    }

    @Test
    void callsAndLines() {
        assertTrue(b.setLine(2));
        assertFalse(b.setLine(9));
        // A line of -1 means the current line, which setLine just made 2, as getStatus(2)
        // confirms.
        assertTrue(b.call(-1, "sip:bob@h"), "the current line");
        assertEquals("Speaking", b.getStatus(2));
        assertEquals(2, b.isInCall());
        assertEquals(1, c.activeCount);
        assertFalse(b.call(2, "sip:x@h"), "line busy");
        assertTrue(b.hold(2, true));
        assertEquals("On Hold", b.getLineStatusText(2));
        // A held call is not counted as speaking.
        assertFalse(b.hasCallInSpeaking());
        assertTrue(b.holdChange(2) && b.mute(2, true, 1));
        assertEquals(1, b.isMuted(2));
        assertTrue(b.dtmf(2, "12#"));
        // "x" is refused as DTMF, so the line keeps only the accepted digits "12#".
        assertFalse(b.dtmf(2, "x"));
        assertTrue(b.getLineDetails(2).contains("hold=0,mute=1,conf=0,video=0,videobytes=0,dtmf=12#"));

        int in = api.simulateIncoming("\"Ann\" <sip:ann@h>", "INVITE sip:me@h SIP/2.0");
        assertEquals(1, in);
        assertEquals(1, b.getStatusId(in));
        assertEquals("Ann", b.getIncomingDisplay(in));
        assertFalse(b.dtmf(in, "1"), "not connected");
        assertFalse(b.acceptStrict(0));
        assertTrue(b.accept(0));
        assertEquals(in, b.getLine());
        assertEquals("\"Ann\" <sip:ann@h>", b.getCallerId());
        assertTrue(b.conf(0, "sip:carol@h"));
        assertEquals(3, b.getConnectedCallCount());
        assertTrue(b.getLineDetails(in).contains("conf=1"));
        assertTrue(b.transfer(3, "sip:dave@h"));
        assertTrue(b.hangupEx(2, "486"));
        assertTrue(b.getLastCallDetails().endsWith("reason=486"));
        // Hanging up the last connected call makes needRatingRequest return true and leaves no
        // call in progress.
        assertTrue(b.hangupCall(in) && b.needRatingRequest());
        assertFalse(b.hasCallInProgress());

        // Rejecting, forwarding and ignoring each end their incoming call, so activeCount returns
        // to 0.
        assertTrue(b.reject(api.simulateIncoming("sip:a@h", "")));
        assertTrue(b.forward(api.simulateIncoming("sip:a@h", ""), "sip:vm@h"));
        assertTrue(b.ignore(api.simulateIncoming("sip:a@h", "")));
        assertEquals(0, c.activeCount);
        assertTrue(b.poll().contains("STATUS,1,Idle,sip:a@h,Forwarded to sip:vm@h"));
    }

    @Test
    void video() {
        // The SDP after the blank line carries an m=video line on port 5004, which later appears
        // in the video RTP address.
        int in = api.simulateIncoming("sip:v@h", "INVITE\r\n\r\nm=video 5004 RTP/AVP 126");
        assertTrue(b.accept(in) && b.isIncomingVideo() && b.videoDisplayAccept());
        b.videoAccept(in, true);
        assertFalse(b.videoDisplayAccept());
        assertEquals("127.0.0.1:5004", b.getVideoRtpAddress());
        assertFalse(b.addVideo(2, 6000), "no call on line 2");
        assertTrue(b.call(2, "sip:w@h") && b.addVideo(2, 6000));
        assertEquals(2, b.getVideoSlot());
        assertEquals("H264", b.getVideoCodec());
        // Only the given length of 12 bytes is sent from the 20-byte buffer, and the line's
        // videobytes counts exactly that.
        assertTrue(b.sendVideoRtp(new byte[20], 12));
        assertTrue(b.getLineDetails(2).contains("videobytes=12"));
        assertTrue(b.stopVideo(2));
        assertEquals(0, b.getVideoSlot());
        assertEquals("", b.getVideoContainer());
        // After stopVideo there is no video slot or container, so sending is refused.
        assertFalse(b.sendVideoRtp(new byte[20], 12));
    }

    @Test
    void chatAndPresence() {
        assertFalse(b.sendChat(1, "", "hi"), "no target and no peer");
        assertTrue(b.sendChat(1, "sip:bob@h", "hi, there"));
        assertTrue(b.sendChatIsComposing(1, "sip:bob@h"));
        assertTrue(b.setPresenceStatus("Away"));
        assertEquals("Away", b.getPresenceStatus());
        // Presence checks need a registration; after credentials and registerDefault they succeed,
        // as do the BLF and voicemail subscriptions.
        assertFalse(b.checkPresence("sip:bob@h"), "not registered");
        b.setCredentials("pbx", "me", "");
        b.registerDefault();
        assertTrue(b.checkPresence("sip:bob@h") && b.checkBlf("sip:carol@h") && b.checkVoicemail(2));
        assertTrue(b.unsubscribe());
        // A second unsubscribe finds nothing left to end and returns false.
        assertFalse(b.unsubscribe());
        String polled = b.poll();
        // The comma inside the chat text comes back as ";" in the CHAT event.
        for (String s : new String[] {"CHAT,sip:bob@h,hi; there", "COMPOSING,sip:bob@h", "SUBSCRIBE,blf,sip:carol@h", "VOICEMAIL,2"}) {
            assertTrue(polled.contains(s), s);
        }
    }

    @Test
    void contactsAndBlacklist() {
        assertTrue(b.addContact("bob"));
        assertTrue(b.setContactName("bob", "Bob B") && b.setContactPhone("bob", "555") && b.setContactSpeedDial("bob", "7"));
        assertTrue(b.setContactStatus("bob", "Online"));
        // The contact reads as id, name, phone, an empty field this test never sets, speed dial
        // and status.
        assertEquals("bob,Bob B,555,,7,Online", b.getContact("bob"));

        assertTrue(b.setBlacklist("sip:troll@h"));
        assertEquals("sip:troll@h", b.getBlacklist());
    }

    @Test
    void audio() throws Exception {
        assertTrue(b.setVolumeIn(30) && b.setVolumeOut(70));
        // getVolume(0) returns the input volume and getVolume(1) the output volume.
        assertEquals(30, b.getVolume(0));
        assertEquals(70, b.getVolume(1));
        assertTrue(b.getAudioDeviceList(1).startsWith("Default"));
        assertTrue(b.setAudioDevice(1, "Default"));
        // The chosen output device is stored as the parameter audio_out.
        assertEquals("Default", b.getParameter("audio_out"));
        assertFalse(b.setAudioDevice(0, "no such device"));
        File wav = Files.write(dir.resolve("a.wav"), new byte[4]).toFile();
        assertTrue(b.playSound(1, wav.getPath(), false, false, 0));
        // The same file fails when played remotely because no call is up, and a missing file also
        // fails.
        assertFalse(b.playSound(1, wav.getPath(), false, true, 0), "remote needs a call");
        assertFalse(b.playSound(1, "missing.wav", false, false, 0));

        assertTrue(b.voiceRecord(1, 1, "memo.raw"));
        assertTrue(b.streamSoundBuff(0, 0, new byte[] {1, 2, 3}, 3));
        assertTrue(b.streamSoundStream(0, 0, new ByteArrayInputStream(new byte[5])));
        assertTrue(b.voiceRecord(1, 0, ""));
        // The memo holds the 3 buffered bytes plus the 5 streamed bytes, so it is 8 bytes long.
        assertEquals(8, new File(b.getLastRecFileName()).length());
        assertFalse(b.record(1), "no call to record");
        // record needs a call; record(1) starts recording and record(0) stops it, setting the last
        // recording name.
        assertTrue(b.call(1, "sip:bob@h") && b.record(1) && b.record(0));
        File call = new File(b.getLastRecFileName());
        // recFilesDel removes the call recording from disk and clears the last recording name.
        assertTrue(b.recFilesDel());
        assertFalse(call.exists());
        assertEquals("", b.getLastRecFileName());
        assertTrue(b.getVad().startsWith("VAD,"));
    }

    @Test
    void settingsFilesAndHttp() throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records the path and body of every request and echoes back the method, path
        // and body, so each reply shows which request reached it.
        server.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posted.add(x.getRequestURI().getPath() + " " + body);
            byte[] out = (x.getRequestMethod() + " " + x.getRequestURI().getPath() + " " + body).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            c.serverUrl = url;
            // setParameters takes newline-separated key=value lines; transport=tls makes
            // isEncrypted 1, and shouldReset reports 1 because the stack is running.
            assertTrue(b.setParameters("transport=tls\na=1"));
            assertEquals(1, b.isEncrypted());
            assertEquals(1, b.shouldReset(), "changed while running");
            assertFalse(b.getConfigHash().isEmpty());
            assertTrue(b.setParameter("a", "3"));
            assertEquals("3", b.getParameter("a"));
            // saveSettings writes SETTINGS_FILE into workDir, and delSettings(1) deletes it and
            // also forgets the in-memory value of "a".
            b.saveSettings();
            assertTrue(dir.resolve(SipApi.SETTINGS_FILE).toFile().exists());
            assertTrue(b.delSettings(1));
            assertFalse(dir.resolve(SipApi.SETTINGS_FILE).toFile().exists());
            assertEquals("", b.getParameter("a"));

            assertEquals(dir.toString(), b.getWorkdir());
            assertTrue(b.saveFile("n.txt", "h\u00e9") && b.saveFileRaw("r.bin", "\u00ff"));
            assertEquals("h\u00e9", b.loadFile("n.txt"));
            assertArrayEquals(new byte[] {-1}, Files.readAllBytes(dir.resolve("r.bin")));

            // A GET carries no body, so the echo ends with a trailing space.
            assertEquals("GET /x ", b.httpGet(url + "/x"));
            assertTrue(b.httpPost(url + "/p", "d1") && b.httpKeepAlive());
            assertEquals("POST /q d2", b.httpReq(url + "/q", "d2"));
            // saveFileRemote posts the text to serverUrl plus "/up.txt", and loadFileRemoteSync
            // fetches serverUrl plus "/f".
            assertTrue(b.saveFileRemote("up.txt", "d3"));
            assertTrue(posted.contains("/up.txt d3"));
            assertEquals("GET /f ", b.loadFileRemoteSync("f"));
            // Clears any queued events before the async requests, so the loop below collects only
            // their results.
            b.poll();
            assertTrue(b.httpReqAsync(url + "/a", "") && b.loadFileRemote("g.txt"));
            String polled = "";
            // Calls pollSync up to 200 times, joining the replies, and stops once two event lines
            // have been collected.
            for (int i = 0; i < 200 && polled.split("\n").length < 2; i++) {
                polled += (polled.isEmpty() ? "" : "\n") + b.pollSync();
            }
            assertTrue(polled.contains("HTTP," + url + "/a,GET /a ") && polled.contains("FILE,g.txt,ok"), polled);
            // The async download wrote the server's reply into g.txt in workDir.
            assertEquals("GET /g.txt ", b.loadFile("g.txt"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void sipMessages() {
        String msg = "MESSAGE sip:bob@h SIP/2.0\r\nX-A: 1\r\n\r\nbody";
        assertTrue(b.sendSip(msg));
        // Selector (0, 0, 0) returns the whole message, (1, 1, 0) only the start line and headers
        // without the blank line and body, and selector 2 returns "".
        assertEquals(msg, b.getSipMessage(0, 0, 0));
        assertEquals("MESSAGE sip:bob@h SIP/2.0\r\nX-A: 1", b.getSipMessage(1, 1, 0));
        assertEquals("", b.getSipMessage(2, 0, 0));
        assertTrue(b.setSipHeader(0, "X-Tag: blue"));
        // Header lookup ignores case, and a header set on message 0 is not seen on message 1.
        assertEquals("blue", b.getSipHeader(0, "x-tag"));
        assertEquals("", b.getSipHeader(1, "X-Tag"));
        String invite = "INVITE sip:me@h SIP/2.0\r\nFrom: <sip:ann@h>";
        api.simulateIncoming("sip:ann@h", invite);
        assertEquals(invite, b.getLastRecInvite());
        // getLastRecSipMessage returns the last received message that contains the given text, and
        // "" when none does.
        assertEquals(invite, b.getLastRecSipMessage("From: <sip:ann@h>"));
        assertEquals("", b.getLastRecSipMessage("BYE"));
    }

    @Test
    void pollAndLogs() {
        c.sendStatus("A");
        c.sendStatus("B");
        // poll returns every queued status joined by newlines and empties the queue, pollAlt then
        // finds nothing, and pollSync returns the next status.
        assertEquals("A\nB", b.poll());
        assertEquals("", b.pollAlt());
        c.sendStatus("C");
        assertEquals("C", b.pollSync());
        ClientContext.logLines.clear();
        // Both calls return true, but the level-9 entry is dropped because it lies above logLevel;
        // stored lines end with the level and the text.
        assertTrue(b.addLog("hello") && b.addLogLevel(9, "quiet"));
        assertEquals(1, ClientContext.logLines.size(), "level 9 is above logLevel");
        assertTrue(ClientContext.logLines.get(0).endsWith(" 1 hello"));
    }
}
