/*
 * Checks rules SipBridge keeps by itself. It returns fixed fallback values when it has no api or
 * its SipApi has no context. It writes Bluetooth, speaker and account state into the
 * ClientContext. It holds log lines until a session has been counted. setUp resets the static
 * ClientContext fields (sessionCount, logLines, the account fields and accountType), because they
 * persist between tests and across test classes.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

/** SipBridge's own rules: fallbacks, state kept in ClientContext, logs and account info. */
class SipBridgeTest {
    ClientContext c;
    SipBridge b;

    @BeforeEach
    void setUp() {
        c = new ClientContext();
        b = new SipBridge();
        b.api = new SipApi(c);
        ClientContext.sessionCount = 0;
        ClientContext.logLines.clear();
        ClientContext.accountUser = ClientContext.accountSecret = ClientContext.accountServer = "";
        ClientContext.accountType = 0;
    }

    @Test
    void fallbacksWithoutApiOrCommon() {
        // Without any api, each query returns its fixed fallback value instead of failing.
        SipBridge none = new SipBridge();
        assertFalse(none.startSipStack());
        assertEquals("Unknown", none.getVersion());
        assertEquals("Not Initialized", none.getStatus(1));
        assertEquals(126, none.getVideoPayload());
        assertTrue(none.needRatingRequest());
        assertTrue(none.shouldResetBeforeCall());
        assertEquals(-1, none.isMuted(1));
        assertEquals(0, none.isInCall());
        // Once it has a SipApi with a null context, calls that need the context fail softly, and a
        // start that throws is reported as false.
        none.api = new SipApi(null);
        assertEquals(-1, none.getLine());
        assertFalse(none.setMode(1), "common is null");
        assertEquals("Not started", none.testEcho("x"));
        assertFalse(none.startSipStack(), "a start that throws reports false");
        assertFalse(none.hasCallInProgress(), "no mainthread");
    }

    @Test
    void startStoresCallingThreadId() {
        assertTrue(b.startSipStack());
        // The start records the id of the thread that called it.
        assertEquals(Thread.currentThread().getId(), c.threadId);
    }

    @Test
    void bluetoothAndSpeakerStates() {
        // Switching Bluetooth on sets state 8 unless the state is already higher, so 10 stays 10;
        // switching it off sets 4, but only from 8 and above, so 3 stays 3.
        b.setBluetooth(true);
        assertEquals(8, c.bluetoothState);
        assertTrue(b.isBluetoothOn() && b.isBluetoothActive());
        b.setBluetooth(false);
        assertEquals(4, c.bluetoothState);
        assertFalse(b.isBluetoothOn());
        c.bluetoothState = 10;
        b.setBluetooth(true);
        assertEquals(10, c.bluetoothState, "10 is never lowered to 8");
        c.bluetoothState = 3;
        b.setBluetooth(false);
        assertEquals(3, c.bluetoothState, "off lowers only 8 and above");
        // Speaker mode on is state 2 and off is state 1.
        b.setSpeakerMode(true);
        assertEquals(2, c.speakerState);
        assertTrue(b.isSpeakerMode());
        b.setSpeakerMode(false);
        assertEquals(1, c.speakerState);
        assertFalse(b.isSpeakerMode());
    }

    @Test
    void logsAreJoinedAndEmptiedOnlyOnceASessionIsCounted() {
        // Logged lines stay queued while sessionCount is 0; after a session is counted, getLogs
        // returns each line with its time and level, ending in "\n", and empties the list.
        c.log(1, "a");
        assertEquals("", b.getLogs());
        assertEquals(1, ClientContext.logLines.size(), "kept for later");
        ClientContext.sessionCount = 1;
        c.log(1, "b");
        String logs = b.getLogs();
        assertTrue(logs.matches("(?s)\\d+ 1 a\n\\d+ 1 b\n"), logs);
        assertTrue(ClientContext.logLines.isEmpty());
        assertEquals("", b.getLogs());
    }

    @Test
    void accountInfoBranches() {
        // Modes 4 and -2 are refused, and mode 1 is refused while no user is given or stored; none
        // of these calls writes anything.
        assertFalse(b.setAccountInfo(4, "u", "p", "h"));
        assertFalse(b.setAccountInfo(-2, "u", "p", "h"));
        assertFalse(b.setAccountInfo(1, "", "p", "h"), "positive mode without any user");
        assertEquals("", ClientContext.accountSecret, "nothing written");

        assertTrue(b.setAccountInfo(1, "u", "p", "h"));
        // Mode 1 with user, secret and host upgrades the stored type to 3, and accountState also
        // becomes 3.
        assertEquals(3, ClientContext.accountType, "1 with all three becomes 3");
        assertEquals(3, c.accountState);
        assertEquals("u,p,h", ClientContext.accountUser + "," + ClientContext.accountSecret + "," + ClientContext.accountServer);

        // Mode 2 accepts an empty user because one is stored, and it leaves the stored server at
        // "h".
        assertTrue(b.setAccountInfo(2, "", "", "other"), "stored user is enough");
        assertEquals("h", ClientContext.accountServer, "mode 2 ignores the host");
        assertTrue(b.setAccountInfo(1, "v", "q", "h2"));
        // With the stored type at 2, mode 1 is kept as 1 rather than upgraded, and this time the
        // new host is stored.
        assertEquals(1, ClientContext.accountType, "no upgrade while stored type is 2");
        assertEquals("h2", ClientContext.accountServer);

        // With accountState at 12 and no server stored, the call returns false, yet it stores the
        // new user, keeps the secret "q" because the given one is empty, and leaves the state at
        // 12.
        c.accountState = 12;
        ClientContext.accountServer = "";
        assertFalse(b.setAccountInfo(1, "w", "", ""), "no account without a server");
        assertEquals("w", ClientContext.accountUser, "stored anyway");
        assertEquals("q", ClientContext.accountSecret, "empty leaves it unchanged");
        assertEquals(12, c.accountState, "10 and above are kept");
        // Mode 0 succeeds without storing the host, so the server stays empty.
        assertTrue(b.setAccountInfo(0, "", "", "x"));
        assertEquals("", ClientContext.accountServer, "mode 0 ignores the host");
    }

    @Test
    void intAndBoolParametersAreStoredAsText() {
        // Integer and boolean parameters are stored as the text "5070" and "true".
        assertTrue(b.setParameterInt("port", 5070));
        assertTrue(b.setParameterBool("srtp", true));
        assertEquals("5070", c.readSetting("port"));
        assertEquals("true", b.getParameter("srtp"));
    }
}
