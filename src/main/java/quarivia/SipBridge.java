/*
 * Exposes a large SIP client API as plain Java methods. Each method forwards to one call on the
 * SipApi held in api, or returns a fixed fallback such as false, "", 0 or -1 when api is not set
 * (and, for many methods, when api.common is not set). Some wrappers catch every Throwable and
 * hand it to logError, which logs through api.common at level 1 for startup and level 2 otherwise;
 * the rest let exceptions reach the caller. A few methods skip the api calls and read or write
 * fields of api.common, api.mainthread or the static ClientContext directly, such as speaker and
 * bluetooth state, queued log lines and account details. api must be assigned before any call does
 * real work, and startSipStack records the starting thread on api.common, when common is set,
 * before the stack starts.
 */
package quarivia;

import java.io.InputStream;

public class SipBridge {
    /**
     * Set from outside this class. While it is null, every method returns its fallback at once and
     * nothing is logged, because logError also needs it.
     */
    public SipApi api = null;
    /**
     * Created on the first getLogs call that finds queued lines and emptied with setLength(0) on
     * later calls, so one builder is reused for each bridge.
     */
    StringBuilder logBuffer = null;
/**
 * Returns true only when API_Start returns normally. A null api gives false with no log, and any
 * Throwable from starting is logged at level 1, the only level-1 call here, before false is
 * returned.
 */
public boolean startSipStack() {
  try {
    if (api == null) return false;
    Thread apiThread = Thread.currentThread();
    // The thread id is written before API_Start, so it is already on api.common while the stack
    // starts. With no common, the start still runs but without the id.
    if (api.common != null && apiThread != null) {
      api.common.threadId = apiThread.getId();
    }
    api.API_Start();
    return true;
  } catch (Throwable e) {
    logError(1, "SIPStack Start", e);
  }
  return false;
}

/**
 * Unlike startSipStack, this records no thread id and has no catch, so an exception from
 * API_StartStack reaches the caller.
 */
public boolean startStack() {
  if (api == null) return false;
  return api.API_StartStack();
}

/**
 * No catch here: a failure inside API_ReStart propagates, and only a null api is turned into
 * false.
 */
public boolean restart() {
  if (api == null) return false;
  return api.API_ReStart();
}

/**
 * Reads the stop flag from the static ClientContext.stopFlag at call time; stopWithFlag lets the
 * caller pass one. Errors are logged at level 2 and swallowed.
 */
public void stop() {
  try {
    if (api == null) return;
    api.API_Stop(ClientContext.stopFlag);
  } catch (Throwable e) {
    logError(2, "SIPStack Stop", e);
  }
}

public void stopWithFlag(boolean stopFlag) {
  try {
    if (api == null) return;
    api.API_Stop(stopFlag);
  } catch (Throwable e) {
    logError(2, "SIPStack Stop", e);
  }
}

/**
 * Neither exit nor exitEx catches, so failures propagate to the caller.
 */
public void exit() {
  if (api == null) return;
  api.API_Exit();
}

public void exitEx() {
  if (api == null) return;
  api.API_ExitEx();
}

/**
 * Any Throwable from API_WaitFor is logged and swallowed, so this method returns normally whatever
 * happens during the wait.
 */
public void waitFor() {
  try {
    if (api == null) return;
    api.API_WaitFor();
  } catch (Throwable e) {
    logError(2, "SIPStack WaitFor", e);
  }
}

public void saveSettings() {
  try {
    if (api == null) return;
    api.SaveSettings();
  } catch (Throwable e) {
    logError(2, "SIPStack SaveSettings", e);
  }
}

/**
 * Does nothing when either api or api.common is missing. Otherwise it calls common.reset directly,
 * not through an API_ call.
 */
public void resetCommonState() {
  if (api == null) return;
  if (api.common == null) return;
  api.common.reset();
}

/**
 * "Unknown" marks the missing api; any other text comes from API_GetVersion.
 */
public String getVersion() {
  if (api == null) return "Unknown";
  return api.API_GetVersion();
}

/**
 * The fallback text "Not Initialized" is shared with getStatusEx, which calls the two-argument
 * API_GetStatus overload.
 */
public String getStatus(int statusId) {
  if (api == null) return "Not Initialized";
  return api.API_GetStatus(statusId);
}

/**
 * Returns 0 when there is no api; otherwise it returns whatever API_GetStatusId gives for the id.
 */
public int getStatusId(int statusId) {
  if (api == null) return 0;
  return api.API_GetStatusId(statusId);
}

public String getStatusEx(int statusId, int info) {
  if (api == null) return "Not Initialized";
  return api.API_GetStatus(statusId, info);
}

public boolean voiceRecord(int recordId, int action, String text) {
  if (api == null) return false;
  return api.API_VoiceRecord(recordId, action, text);
}

public boolean setCredentialsMd5(String user, String authUser, String hash1, String hash2) {
  if (api == null) return false;
  return api.API_SetCredentialsMD5(user, authUser, hash1, hash2);
}

public boolean setCredentials(String serverInfo, String authUser, String passHash) {
  if (api == null) return false;
  return api.API_SetCredentials(serverInfo, authUser, passHash);
}

public boolean setCredentialsEx(String serverInfo, String authUser, String passHash, String extra, String algorithm) {
  if (api == null) return false;
  return api.API_SetCredentials(serverInfo, authUser, passHash, extra, algorithm);
}

/**
 * Calls the no-argument API_SetCredentials overload; the two setters above pass their values to
 * the three- and five-argument overloads.
 */
public boolean setStoredCredentials() {
  if (api == null) return false;
  return api.API_SetCredentials();
}

public boolean registerEx(String params) {
  if (api == null) return false;
  return api.API_RegisterEx(params);
}

/**
 * Uses the same six-argument API_Register as registerFull. It passes its three strings in the
 * first three positions and empty strings in the fourth and fifth.
 */
public boolean registerSimple(String server, String expires, String user, boolean clear) {
  if (api == null) return false;
  return api.API_Register(server, expires, user, "", "", clear);
}

public boolean registerFull(String registrar, String callid, String expires, String displayName, String regHeader, boolean clear) {
  if (api == null) return false;
  return api.API_Register(registrar, callid, expires, displayName, regHeader, clear);
}

/**
 * Calls the no-argument API_Register overload, with no catch around it.
 */
public boolean registerDefault() {
  if (api == null) return false;
  return api.API_Register();
}

/**
 * Returns false both when there is no api and when API_Unregister throws; the throw is logged at
 * level 2.
 */
public boolean unregister() {
  try {
    if (api == null) return false;
    return api.API_Unregister();
  } catch (Throwable e) {
    logError(2, "SIPStack Unregister", e);
  }
  return false;
}

public boolean httpKeepAlive() {
  try {
    if (api == null) return false;
    return api.API_HTTPKeepAlive();
  } catch (Throwable e) {
    logError(2, "SIPStack HTTPKeepAlive", e);
  }
  return false;
}

public boolean stopRing(int lineId) {
  if (api == null) return false;
  return api.API_StopRing(lineId);
}

public boolean startRing(int lineId) {
  if (api == null) return false;
  return api.API_StartRing(lineId);
}

public boolean natKeepAlive(String value) {
  if (api == null) return false;
  return api.API_NATKeepAlive(value);
}

public boolean capabilityRequest(String user, String authUser) {
  if (api == null) return false;
  return api.API_CapabilityRequest(user, authUser);
}

/**
 * setLine and setLineEx log and swallow failures, while getLine below has no catch.
 */
public boolean setLine(int lineId) {
  try {
    if (api == null) return false;
    return api.API_SetLine(lineId);
  } catch (Throwable e) {
    logError(2, "SIPStack SetLine", e);
  }
  return false;
}

public boolean setLineEx(String lineInfo) {
  try {
    if (api == null) return false;
    return api.API_SetLineEx(lineInfo);
  } catch (Throwable e) {
    logError(2, "SIPStack SetLineEx", e);
  }
  return false;
}

/**
 * Needs api.common as well as api, unlike setLine; returns -1 when either is missing.
 */
public int getLine() {
  if (api == null || api.common == null) return -1;
  return api.API_GetLine();
}

public boolean call(int lineId, String target) {
  try {
    if (api == null) return false;
    return api.API_Call(lineId, target);
  } catch (Throwable e) {
    logError(2, "SIPStack Call", e);
  }
  return false;
}

public boolean callWithFlag(int lineId, String lineInfo, boolean hidden) {
  try {
    if (api == null) return false;
    return api.API_Call(lineId, lineInfo);
  } catch (Throwable e) {
    logError(2, "SIPStack Call", e);
  }
  return false;
}

/**
 * No catch here, unlike call, so an exception from API_CallEx reaches the caller.
 */
public boolean callEx(int lineId, String target, int audioFlag) {
  if (api == null) return false;
  return api.API_CallEx(lineId, target, audioFlag);
}

public boolean addVideo(int lineId, int port) {
  if (api == null) return false;
  return api.API_AddVideo(lineId, port);
}

public void videoAccept(int lineId, boolean enabled) {
  if (api == null) return;
  api.API_VideoAccept(lineId, enabled);
}

public boolean videoDisplayAccept() {
  if (api == null) return false;
  return api.API_VideoDisplayAccept();
}

public String getVideoCodec() {
  if (api == null) return "";
  return api.API_VideoGetCodec();
}

public String getVideoContainer() {
  if (api == null) return "";
  return api.API_VideoGetCointainer();
}

/**
 * Reads videoSlot straight from api.common instead of asking the api, so it reflects whatever was
 * last stored there. Returns 0 when api or common is absent.
 */
public int getVideoSlot() {
  if (api == null || api.common == null) return 0;
  return api.common.videoSlot;
}

/**
 * Without an api this returns the fixed value 126 instead of asking API_VideoGetPayload.
 */
public int getVideoPayload() {
  if (api == null) return 126;
  return api.API_VideoGetPayload();
}

public boolean stopVideo(int slot) {
  if (api == null) return false;
  return api.API_StopVideo(slot);
}

public String getVideoRtpAddress() {
  if (api == null) return "";
  return api.API_GetVideoRTPAddrForPlayback();
}

/**
 * data and length are passed on unchanged; keeping length within the bounds of data is up to the
 * caller.
 */
public boolean sendVideoRtp(byte[] data, int length) {
  if (api == null) return false;
  return api.API_SendVideoRTP(data, length);
}

public boolean accept(int lineId) {
  if (api == null) return false;
  return api.API_Accept(lineId);
}

public boolean acceptStrict(int lineId) {
  if (api == null) return false;
  return api.API_AcceptStrict(lineId);
}

public boolean reject(int lineId) {
  if (api == null) return false;
  return api.API_Reject(lineId);
}

public boolean rejectEx(int lineId, String reason) {
  if (api == null) return false;
  return api.API_RejectEx(lineId, reason);
}

/**
 * hangup, hangupCall and hangupEx call the zero-, one- and two-argument API_Hangup overloads, and
 * they share one log message on failure.
 */
public boolean hangup() {
  try {
    if (api == null) return false;
    return api.API_Hangup();
  } catch (Throwable e) {
    logError(2, "SIPStack Hangup", e);
  }
  return false;
}

public boolean hangupCall(int lineId) {
  try {
    if (api == null) return false;
    return api.API_Hangup(lineId);
  } catch (Throwable e) {
    logError(2, "SIPStack Hangup", e);
  }
  return false;
}

public boolean hangupEx(int lineId, String reason) {
  try {
    if (api == null) return false;
    return api.API_Hangup(lineId, reason);
  } catch (Throwable e) {
    logError(2, "SIPStack Hangup", e);
  }
  return false;
}

public boolean transfer(int lineId, String target) {
  if (api == null) return false;
  return api.API_Transfer(lineId, target);
}

public boolean conf(int lineId, String target) {
  if (api == null) return false;
  return api.API_Conf(target);
}

public boolean confEx(int lineId, String text, boolean flag) {
  if (api == null) return false;
  return api.API_ConfEx(lineId, text, flag);
}

/**
 * Forwards the same three arguments to API_MuteEx, exactly as muteEx does.
 */
public boolean mute(int flag, boolean muteValue, int mode) {
  if (api == null) return false;
  return api.API_MuteEx(flag, muteValue, mode);
}

public boolean muteEx(int flag, boolean muteValue, int mode) {
  if (api == null) return false;
  return api.API_MuteEx(flag, muteValue, mode);
}

/**
 * Returns -1 when there is no api, otherwise the int from API_IsMuted; isOnHold follows the same
 * pattern.
 */
public int isMuted(int flag) {
  if (api == null) return -1;
  return api.API_IsMuted(flag);
}

public int isOnHold(int flag) {
  if (api == null) return -1;
  return api.API_IsOnHold(flag);
}

public boolean ignore(int lineId) {
  if (api == null) return false;
  return api.API_Ignore(lineId);
}

public boolean forward(int lineId, String target) {
  if (api == null) return false;
  return api.API_Forward(lineId, target);
}

public boolean hold(int lineId, boolean value) {
  if (api == null) return false;
  return api.API_Hold(lineId, value);
}

public boolean holdChange(int lineId) {
  if (api == null) return false;
  return api.API_HoldChange(lineId);
}

public boolean dtmf(int lineId, String digits) {
  if (api == null) return false;
  return api.API_Dtmf(lineId, digits);
}

public boolean sendChat(int lineId, String target, String text) {
  if (api == null) return false;
  return api.API_SendChat(lineId, target, text);
}

public boolean sendChatIsComposing(int lineId, String target) {
  if (api == null) return false;
  return api.API_SendChatIsComposing(lineId, target);
}

public boolean setVolumeIn(int percent) {
  if (api == null) return false;
  return api.API_SetVolumeIn(percent);
}

public boolean setVolumeOut(int percent) {
  if (api == null) return false;
  return api.API_SetVolumeOut(percent);
}

public boolean setVolume(int percent, int value) {
  if (api == null) return false;
  return api.API_SetVolume(percent, value);
}

public int getVolume(int action) {
  if (api == null) return -1;
  return api.API_GetVolume(action);
}

public boolean setMode(int mode) {
  if (api == null || api.common == null) return false;
  // The mode is stored before apply() runs, so apply() sees the new value. This always returns
  // true once api and common are set.
  api.common.mode = mode;
  api.common.apply();
  return true;
}

/**
 * Guards on api.mainthread instead of api.common, so it answers false until mainthread exists.
 * hasCallInSpeaking, isInCall and getConnectedCallCount use the same guard.
 */
public boolean hasCallInProgress() {
  try {
    if (api == null || api.mainthread == null) return false;
    return api.mainthread.hasCallInProgress();
  } catch (Throwable e) {
    logError(2, "SIPStack HasCallInProgress", e);
  }
  return false;
}

public boolean hasCallInSpeaking() {
  try {
    if (api == null || api.mainthread == null) return false;
    return api.mainthread.hasCallInSpeaking();
  } catch (Throwable e) {
    logError(2, "SIPStack HasCallInSpeaking", e);
  }
  return false;
}

/**
 * The int comes from mainthread.getCallState. Returns 0 both when mainthread is missing and after
 * a logged failure.
 */
public int isInCall() {
  try {
    if (api == null || api.mainthread == null) return 0;
    return api.mainthread.getCallState();
  } catch (Throwable e) {
    logError(2, "SIPStack IsInCall", e);
  }
  return 0;
}

/**
 * Guards on api.common but asks API_IsSpeaking, not mainthread.
 */
public boolean isSpeaking() {
  if (api == null || api.common == null) return false;
  return api.API_IsSpeaking();
}

public int getConnectedCallCount() {
  try {
    if (api == null || api.mainthread == null) return 0;
    return api.mainthread.getConnectedCount();
  } catch (Throwable e) {
    logError(2, "SIPStack GetCurrentConnectedCallCount", e);
  }
  return 0;
}

/**
 * Passes the caller's flag, with a fixed second argument of 10, to common.setIdleFlag and returns
 * that result.
 */
public boolean setIdle(boolean flag) {
  try {
    if (api == null || api.common == null) return false;
    return api.common.setIdleFlag(flag, 10);
  } catch (Throwable e) {
    logError(2, "SIPStack SetIdle", e);
  }
  return false;
}

/**
 * Reads the idle field directly from api.common, not through an API_ call.
 */
public boolean isIdle() {
  try {
    if (api == null || api.common == null) return false;
    return api.common.idle;
  } catch (Throwable e) {
    logError(2, "SIPStack IsIdle", e);
  }
  return false;
}

public boolean isOnline() {
  try {
    if (api == null || api.common == null) return false;
    return api.API_IsOnline();
  } catch (Throwable e) {
    logError(2, "SIPStack IsOnline", e);
  }
  return false;
}

/**
 * Defaults to true, both when there is no api and after a logged failure.
 */
public boolean needRatingRequest() {
  try {
    if (api == null) return true;
    return api.API_NeedRatingRequest();
  } catch (Throwable e) {
    logError(2, "SIPStack NeedRatingRequest", e);
  }
  return true;
}

public String getRegFailReason(boolean registered) {
  if (api == null || api.common == null) return "";
  return api.API_GetRegFailReason(registered);
}

public String getDiscReasonText(String reason) {
  if (api == null || api.common == null) return "";
  return api.API_GetDiscReasonText(reason);
}

public String getUiState() {
  if (api == null || api.common == null) return "";
  return api.common.uiState;
}

public int shouldReset() {
  try {
    if (api == null) return 0;
    return api.API_ShouldReset();
  } catch (Throwable e) {
    logError(2, "SIPStack ShouldReset", e);
  }
  return 0;
}

/**
 * Without an api this answers true, but if API_ShouldResetBeforeCall throws it logs the error and
 * answers false.
 */
public boolean shouldResetBeforeCall() {
  try {
    if (api == null) return true;
    return api.API_ShouldResetBeforeCall();
  } catch (Throwable e) {
    logError(2, "SIPStack ShouldResetBeforeCall", e);
  }
  return false;
}

/**
 * A bluetoothState of 8 or more counts as active, matching what setBluetooth writes: on gives 8 or
 * keeps 10, off gives 4. For example, state 10 gives true and state 4 gives false. isBluetoothOn
 * applies the same test.
 */
public boolean isBluetoothActive() {
  if (api == null || api.common == null) return false;
  if (api.common.bluetoothState >= 8) return true;
  return false;
}

public boolean isBluetoothOn() {
  if (api == null || api.common == null) return false;
  if (api.common.bluetoothState >= 8) return true;
  return false;
}

/**
 * Fixes the extra API_PlaySound arguments: 0 and false before loop, and "" and false after index.
 */
public boolean playSound(int lineId, String filename, boolean loop, boolean remote, int index) {
  if (api == null) return false;
  return api.API_PlaySound(lineId, filename, 0, false, loop, remote, index, "", false);
}

/**
 * Both stream methods require api.common as well as api before handing gain, flags and the source
 * on.
 */
public boolean streamSoundStream(int gain, int flags, InputStream in) {
  if (api == null || api.common == null) return false;
  return api.API_StreamSoundStream(gain, flags, in);
}

public boolean streamSoundBuff(int gain, int flags, byte[] data, int length) {
  if (api == null || api.common == null) return false;
  return api.API_StreamSoundBuff(gain, flags, data, length);
}

public boolean reservedInts(int a, int b, int c) {
  if (api == null) return false;
  return false;
}

public boolean reservedString(String value) {
  if (api == null) return false;
  return false;
}

/**
 * The call is logged at level 5 before any change. Turning on sets the state to 8 unless it is
 * already 10, which is kept. Turning off drops any state of 8 or more to 4 and leaves lower states
 * alone. For example: 10 with on stays 10, 3 with on becomes 8, 10 with off becomes 4, and 6 with
 * off stays 6.
 */
public void setBluetooth(boolean on) {
  try {
    if (api == null || api.common == null) return;
    api.common.log(5, "EVENT,apicall SetBluetooth " + (on ? "true" : "false"));
    if (on) {
      if (api.common.bluetoothState != 10) {
        api.common.bluetoothState = 8;
      }
    } else {
      if (api.common.bluetoothState >= 8) {
        api.common.bluetoothState = 4;
      }
    }
  } catch (Throwable e) {
    logError(2, "SIPStack SetBluetooth", e);
  }
}

/**
 * Any speakerState above 1 counts as speaker on; setSpeakerMode only ever writes 2 for on and 1
 * for off.
 */
public boolean isSpeakerMode() {
  if (api == null || api.common == null) return false;
  if (api.common.speakerState > 1) return true;
  return false;
}

/**
 * Logs at level 5, then writes 2 or 1 straight into api.common.speakerState. Nothing is sent
 * through the api here.
 */
public void setSpeakerMode(boolean on) {
  try {
    if (api == null || api.common == null) return;
    api.common.log(5, "EVENT,apicall SetSpeakerMode " + (on ? "true" : "false"));
    if (on) {
      api.common.speakerState = 2;
    } else {
      api.common.speakerState = 1;
    }
  } catch (Throwable e) {
    logError(2, "SIPStack SetSpeakerMode", e);
  }
}

public String getIncomingDisplay(int lineId) {
  try {
    if (api == null) return "";
    return api.API_GetIncomingDisplay(lineId);
  } catch (Throwable e) {
    logError(2, "SIPStack GetIncomingDisplay", e);
  }
  return "";
}

// Joins the queued log lines with newlines and empties the queue.
public String getLogs() {
  try {
    // No logs are returned until ClientContext.sessionCount is at least 1, even if lines are
    // already queued.
    if (api == null || api.common == null || ClientContext.sessionCount < 1) return "";
    if (ClientContext.logLines == null) return "";
    // The empty check runs before the lock, so an empty queue returns "" without creating or
    // clearing the builder.
    if (ClientContext.logLines.size() <= 0) return "";
    if (logBuffer == null) {
      logBuffer = new StringBuilder();
    } else {
      logBuffer.setLength(0);
    }
    // Copying and clearing under one lock on the list means that lines added by code that also
    // locks this list cannot be dropped between the copy and the clear.
    synchronized (ClientContext.logLines) {
      for (int i = 0; i < ClientContext.logLines.size(); i++) {
        logBuffer.append(ClientContext.logLines.get(i));
        // Every line, including the last, ends in a newline: lines "a" and "b" give "a\nb\n".
        logBuffer.append('\n');
      }
      ClientContext.logLines.clear();
    }
    // toString builds a new String, so later calls that reuse logBuffer do not change text already
    // returned.
    return logBuffer.toString();
  } catch (Throwable e) {
    logError(2, "SIPStack GetLogs", e);
  }
  return "";
}

/**
 * Writes through api.common.logException and swallows anything thrown by the logging itself, so a
 * logging failure never escapes the wrappers that catch. With no api or common, the error is
 * dropped without a trace.
 */
private void logError(int level, String message, Throwable error) {
  try {
    if (api == null || api.common == null) return;
    api.common.logException(level, message, error);
  } catch (Throwable ignored) {
  }
}

/**
 * poll and pollAlt make the same API_Poll call; pollSync uses API_PollSync instead.
 */
public String poll() {
  if (api == null || api.common == null) return "";
  return api.API_Poll();
}

public String pollSync() {
  if (api == null || api.common == null) return "";
  return api.API_PollSync();
}

public String pollAlt() {
  if (api == null || api.common == null) return "";
  return api.API_Poll();
}

public String getAddress() {
  if (api == null || api.common == null) return "";
  return api.API_GetAddress();
}

public String getLastRecFileName() {
  if (api == null || api.common == null) return "";
  return api.API_GetLastRecFileName();
}

public boolean test() {
  if (api == null || api.common == null) return false;
  return api.API_Test();
}

/**
 * Returns "Not started" as the fallback text when api or common is missing.
 */
public String testEcho(String value) {
  if (api == null || api.common == null) return "Not started";
  return api.API_TestEcho(value);
}

/**
 * setParameters needs api.common, while the single-name setters below check only api.
 */
public boolean setParameters(String value) {
  if (api == null || api.common == null) return false;
  return api.API_SetParameters(value);
}

public boolean setParameter(String name, String value) {
  if (api == null) return false;
  return api.API_SetParameter(name, value);
}

public boolean setParameterInt(String name, int value) {
  if (api == null) return false;
  // The int is turned into text by ClientContext.intToString before being set as a string parameter.
  return api.API_SetParameter(name, ClientContext.intToString(value));
}

/**
 * The boolean is sent as whatever text ClientContext.boolText gives, through the same string
 * setter.
 */
public boolean setParameterBool(String name, boolean value) {
  if (api == null) return false;
  return api.API_SetParameter(name, ClientContext.boolText(value));
}

public String getParameter(String name) {
  if (api == null || api.common == null) return "";
  return api.API_GetParameter(name);
}

public boolean setSsid(String value) {
  if (api == null || api.common == null) return false;
  return api.API_SetSSID(value);
}

public boolean delSettings(int flag) {
  if (api == null || api.common == null) return false;
  return api.API_DelSettings(flag);
}

public String getConfigHash() {
  if (api == null || api.common == null) return "";
  return api.API_GetConfigHash();
}

/**
 * Returns -1 when api or common is missing.
 */
public int isEncrypted() {
  if (api == null || api.common == null) return -1;
  return api.API_IsEncrypted();
}

public String getBindir() {
  if (api == null || api.common == null) return "";
  return api.API_GetBindir();
}

public String getWorkdir() {
  if (api == null || api.common == null) return "";
  return api.API_GetWorkdir();
}

public String getAltWorkdir() {
  if (api == null || api.common == null) return "";
  return api.API_GetAltWorkdir();
}

public boolean recFilesDel() {
  if (api == null || api.common == null) return false;
  return api.API_RecFiles_Del();
}

public boolean recFilesClear() {
  if (api == null || api.common == null) return false;
  return api.API_RecFiles_Clear();
}

public boolean recFilesUpload() {
  if (api == null || api.common == null) return false;
  return api.API_RecFiles_Upload();
}

public String getVad() {
  if (api == null || api.common == null) return "";
  return api.API_VAD();
}

public boolean isRegistered() {
  if (api == null || api.common == null) return false;
  return api.API_IsRegistered();
}

public boolean isRegisteredFlag() {
  if (api == null || api.common == null) return false;
  return api.API_Registered();
}

/**
 * Returns an int, 0 when api or common is missing. isRegistered and isRegisteredFlag give booleans
 * from two different API calls.
 */
public int isRegisteredEx() {
  if (api == null || api.common == null) return 0;
  return api.API_IsRegisteredEx();
}

public boolean saveFile(String filename, String data) {
  if (api == null || api.common == null) return false;
  return api.API_SaveFile(filename, data);
}

public boolean saveFileRaw(String filename, String data) {
  if (api == null || api.common == null) return false;
  return api.API_SaveFileRaw(filename, data);
}

public boolean saveFileRemote(String filename, String data) {
  if (api == null || api.common == null) return false;
  return api.API_SaveFileRemote(filename, data);
}

public String loadFile(String filename) {
  if (api == null || api.common == null) return "";
  return api.API_LoadFile(filename);
}

public boolean loadFileRemote(String path) {
  if (api == null || api.common == null) return false;
  return api.API_LoadFileRemote(path);
}

public String loadFileRemoteSync(String path) {
  if (api == null || api.common == null) return "";
  return api.API_LoadFileRemoteSync(path);
}

public String httpGet(String url) {
  if (api == null || api.common == null) return "";
  return api.API_HTTPGet(url);
}

public boolean httpPost(String url, String data) {
  if (api == null || api.common == null) return false;
  return api.API_HTTPPost(url, data);
}

public String httpReq(String url, String data) {
  if (api == null || api.common == null) return "";
  return api.API_HTTPReq(url, data);
}

public boolean httpReqAsync(String url, String data) {
  if (api == null || api.common == null) return false;
  return api.API_HTTPReqAsync(url, data);
}

/**
 * Checks only api, not api.common, unlike most of the file and contact methods around it.
 */
public boolean clearCredentials() {
  if (api == null) return false;
  return api.API_ClearCredentials();
}

public boolean sendSip(String message) {
  if (api == null || api.common == null) return false;
  return api.API_SendSIP(message);
}

public String getSipHeader(int sipStyle, String name) {
  if (api == null || api.common == null) return "";
  return api.API_GetSIPHeader(sipStyle, name);
}

public String getSipMessage(int msgId, int flags, int allStyle) {
  if (api == null || api.common == null) return "";
  return api.API_GetSIPMessage(msgId, flags, allStyle);
}

public boolean setSipHeader(int sipStyle, String value) {
  if (api == null || api.common == null) return false;
  return api.API_SetSIPHeader(sipStyle, value);
}

public int getLineStatus(int lineId) {
  if (api == null || api.common == null) return -1;
  return api.API_GetLineStatus(lineId);
}

public String getLineStatusText(int lineId) {
  if (api == null || api.common == null) return "";
  return api.API_GetLineStatusText(lineId);
}

public String getLastCallDetails() {
  if (api == null || api.common == null) return "";
  return api.API_GetLastCallDetails();
}

public boolean isIncomingVideo() {
  if (api == null || api.common == null) return false;
  return api.API_IsIncomingVideo();
}

public String getLastRecInvite() {
  if (api == null || api.common == null) return "";
  return api.API_GetLastRecInvite();
}

public String getLastRecSipMessage(String value) {
  if (api == null || api.common == null) return "";
  return api.API_GetLastRecSIPMessage(value);
}

public boolean addLog(String value) {
  if (api == null || api.common == null) return false;
  return api.API_AddLog(value);
}

public boolean addLogLevel(int level, String value) {
  if (api == null || api.common == null) return false;
  return api.API_AddLog(level, value);
}

public boolean pushContactlist(String data) {
  if (api == null || api.common == null) return false;
  return api.API_PushContactlist(data);
}

public String getPresenceStatus() {
  if (api == null || api.common == null) return "";
  return api.API_GetPresenceStatus();
}

public boolean setPresenceStatus(String status) {
  if (api == null || api.common == null) return false;
  return api.API_SetPresenceStatus(status);
}

public boolean checkPresence(String target) {
  if (api == null || api.common == null) return false;
  return api.API_CheckPresence(target);
}

public boolean checkBlf(String target) {
  if (api == null || api.common == null) return false;
  return api.API_CheckBLF(target);
}

public boolean unsubscribe() {
  if (api == null || api.common == null) return false;
  return api.API_Unsubscribe();
}

public boolean newUser(String user) {
  if (api == null || api.common == null) return false;
  return api.API_NewUser(user);
}

public boolean setBlacklist(String list) {
  if (api == null || api.common == null) return false;
  return api.API_SetBlacklist(list);
}

public boolean addToBlacklist(String rule) {
  if (api == null || api.common == null) return false;
  return api.API_AddToBlacklist(rule);
}

public String getBlacklist() {
  if (api == null || api.common == null) return "";
  return api.API_GetBlacklist();
}

public boolean numExists() {
  if (api == null || api.common == null) return false;
  return api.API_NumExists();
}

public boolean setContact(String name, String value) {
  if (api == null || api.common == null) return false;
  return api.API_SetContact(name, value);
}

public boolean setContactPhone(String key, String phone) {
  if (api == null || api.common == null) return false;
  return api.API_SetContactPhone(key, phone);
}

public boolean setContactSip(String key, String sip) {
  if (api == null || api.common == null) return false;
  return api.API_SetContactSIP(key, sip);
}

public boolean setContactName(String key, String name) {
  if (api == null || api.common == null) return false;
  return api.API_SetContactName(key, name);
}

public boolean setContactSpeedDial(String key, String speedDial) {
  if (api == null || api.common == null) return false;
  return api.API_SetContactSpeedDial(key, speedDial);
}

public boolean setContactStatus(String key, String status) {
  if (api == null || api.common == null) return false;
  return api.API_SetContactStatus(key, status);
}

public String getContactPhone(String key) {
  if (api == null || api.common == null) return "";
  return api.API_GetContactPhone(key);
}

public String getContactSip(String key) {
  if (api == null || api.common == null) return "";
  return api.API_GetContactSIP(key);
}

public String getContactName(String key) {
  if (api == null || api.common == null) return "";
  return api.API_GetContactName(key);
}

public String getContactSpeedDial(String key) {
  if (api == null || api.common == null) return "";
  return api.API_GetContactSpeedDial(key);
}

public boolean addContact(String key) {
  if (api == null || api.common == null) return false;
  return api.API_AddContact(key);
}

public boolean delContact(String key) {
  if (api == null || api.common == null) return false;
  return api.API_DelContact(key);
}

public String getContact(String key) {
  if (api == null || api.common == null) return "";
  return api.API_GetContact(key);
}

public String getContactPresence(String key) {
  if (api == null || api.common == null) return "";
  return api.API_GetContactPresence(key);
}

public String getContactPresenceStr(String key) {
  if (api == null || api.common == null) return "";
  return api.API_GetContactPresenceStr(key);
}

public boolean setContacts(String xml) {
  if (api == null || api.common == null) return false;
  return api.API_SetContacts(xml);
}

public String getContacts() {
  if (api == null || api.common == null) return "";
  return api.API_GetContacts();
}

public boolean checkVoicemail(int count) {
  if (api == null || api.common == null) return false;
  return api.API_CheckVoicemail(count);
}

public boolean record(int type) {
  if (api == null || api.common == null) return false;
  return api.API_Record(type);
}

public String getMac() {
  if (api == null || api.common == null) return "";
  return api.API_GetMAC();
}

public String getAudioDeviceList(int value) {
  if (api == null || api.common == null) return "";
  return api.API_GetAudioDeviceList(value);
}

public boolean setAudioDevice(int type, String name) {
  if (api == null || api.common == null) return false;
  return api.API_SetAudioDevice(type, name);
}

public String getAudioDeviceListAlt(int value) {
  if (api == null || api.common == null) return "";
  return api.API_GetAudioDeviceList(value);
}

/**
 * Calls the three-argument API_SetAudioDevice; setAudioDevice uses the two-argument overload, and
 * both list getters make the same API_GetAudioDeviceList call.
 */
public boolean setAudioDeviceEx(int type, String name, int flags) {
  if (api == null || api.common == null) return false;
  return api.API_SetAudioDevice(type, name, flags);
}

public String getCallerId() {
  if (api == null || api.common == null) return "";
  return api.API_GetCallerID();
}

/**
 * getCallerId, getCallerIdByLine and getCallerIdEx call the zero-, one- and two-argument
 * API_GetCallerID overloads.
 */
public String getCallerIdByLine(int line) {
  if (api == null || api.common == null) return "";
  return api.API_GetCallerID(line);
}

public String getCallerIdEx(int line, int flags) {
  if (api == null || api.common == null) return "";
  return api.API_GetCallerID(line, flags);
}

public String getLineDetails(int line) {
  if (api == null || api.common == null) return "";
  return api.API_GetLineDetails(line);
}

public int getHiddenLine() {
  if (api == null || api.common == null) return -1;
  return api.API_HiddenLine();
}

public boolean credentialsChanged(String value, String extra) {
  if (api == null || api.common == null) return false;
  return api.API_CredentialsChanged(value, extra);
}

public void noUnregister() {
  if (api == null || api.common == null) return;
  api.API_NoUnregister();
}

public String getDeviceId() {
  if (api == null || api.common == null) return "";
  return api.API_GetDeviceID();
}

/**
 * Updates the static account fields in ClientContext instead of calling the api, then returns
 * whether the result is usable. mode must lie between -1 and 3. user, password and host must not
 * be null, because their lengths are read and nothing is caught. An empty string leaves the stored
 * value in place. For example, mode 1 with user "u", password "p" and host "h", and a stored type
 * other than 2, is stored as mode 3 with all three fields set.
 */
public boolean setAccountInfo(int mode, String user, String password, String host) {
  if (api == null || api.common == null) return false;
  if (mode < -1 || mode > 3) return false;
  // A positive mode needs a user, either given now or already stored; modes 0 and -1 accept an
  // empty one.
  if (user.length() < 1 && mode > 0 && ClientContext.accountUser.length() < 1) return false;
  // mode 1 with user, password and host given becomes mode 3 unless the stored mode is 2
  if (mode == 1 && host.length() > 0 && user.length() > 0 && password.length() > 0 && ClientContext.accountType != 2) {
    mode = 3;
  }
  // Written only after the check above has read the previous accountType.
  ClientContext.accountType = mode;
  // Any account state below 10 becomes 3; a state of 10 or above stays as it is.
  if (api.common.accountState < 10) api.common.accountState = 3;
  if (user.length() > 0) ClientContext.accountUser = user;
  if (password.length() > 0) ClientContext.accountSecret = password;
  // The server is stored only for modes 1 and 3; for -1, 0 and 2 the old server is kept.
  if (host.length() > 0 && mode > 0 && mode != 2) ClientContext.accountServer = host;
  // The fields written above stay updated even when this returns false because common reports
  // fewer than one account.
  if (mode > 0 && api.common.getAccountCount() < 1) return false;
  return true;
}
}
