/*
 * Wraps a QuariVia stack, and the PhoneEngine2 held in its common field, behind one object. The
 * most recently built object is kept in a static reference that getInstance and getActiveStack
 * read. Setup goes through initSipStack, startSipStack, getActiveStack or getCore, each of which
 * creates only the pieces that are still null; initSipStack and startSipStack also stamp the
 * calling thread as the engine's owner on every call. The core field mirrors stack.common so that
 * the shutdown-family requests can hand the engine to a WorkerThread together with a task code.
 * Most calls forward to an API_ method on the stack, while some read or write engine fields
 * directly, such as audioRoute, pendingLogs and the push settings, and some go through the stack's
 * mainthread. Guarded calls send failures to logError, which writes through the engine and stays
 * silent while there is none; unguarded calls let exceptions reach the caller.
 */
package quarivia;

import java.io.InputStream;

import javax.net.ssl.SSLContext;

/**
 * Facade over one QuariVia and its PhoneEngine2. Nearly every method returns a fixed fallback
 * (false, "", -1, 0, 1 or a fixed text) when the stack is null, so callers can use it before start
 * and after stop without null checks.
 */
public class PhoneApi
{
  /**
   * Most methods test this field first and return their fallback without touching the engine while
   * it is null. It is set by initSipStack, startSipStack and getActiveStack, and nothing in this
   * class sets it back to null.
   */
  public QuariVia stack;
  /**
   * Second reference to the engine, normally equal to stack.common. It is what the WorkerThread
   * requests receive, stopStack clears it while keeping stack, and getCore may fill it with a
   * detached engine when there is no stack.
   */
  public PhoneEngine2 core;
  /**
   * Overwritten by every constructor call, so the last PhoneApi built is the one getInstance
   * returns. The stop and exit requests clear it only while it still points at the object making
   * the request.
   */
  private static PhoneApi instance;
  /**
   * Lazily created by getLogs and reused across calls to avoid a new builder per poll.
   */
  StringBuilder logBuilder;

  public PhoneApi()
  {
    this.stack = null;
    this.core = null;

    this.logBuilder = null;
    // Also runs for the instance built inside getInstance, so that path and a direct new
    // PhoneApi() end up in the same state.
    instance = this;
    // exitRequested is static and shared by all instances, so building a new PhoneApi clears an
    // exit request raised earlier by requestShutdown on any other instance.
    PhoneEngine2.exitRequested = false;
  }

  /**
   * Builds whatever is missing without starting anything, so repeated calls reuse the existing
   * stack and engine. It returns false only if one of these steps throws. logError needs
   * stack.common, so a throw from new QuariVia itself is not logged, because stack is still null
   * at that point.
   */
  public boolean initSipStack()
  {
    try
    {
      if (this.stack == null) {
        this.stack = new QuariVia();
      }
      if (this.stack.common == null) {
        // The engine is stored as common before attachStack runs, so the engine is already
        // reachable from the stack when it is attached.
        this.stack.common = new PhoneEngine2();
        this.stack.common.attachStack(this.stack);
      }
      // Overwritten on every call, even when the engine already existed, so the last thread to
      // call init or start is recorded as the owner.
      this.stack.common.ownerThreadId = Thread.currentThread().getId();
      // Keeps core pointing at the same engine the stack uses, so the WorkerThread requests act on
      // it.
      this.core = this.stack.common;
    }
    catch (Throwable e)
    {
      logError(1, "SIPStack Init", e);
      return false;
    }
    return true;
  }

  /**
   * Same setup as initSipStack followed by API_Start. A throw from either the setup or the start
   * is logged at level 1 and reported as false.
   */
  public boolean startSipStack()
  {
    try
    {
      if (this.stack == null) {
        this.stack = new QuariVia();
      }
      if (this.stack.common == null) {
        this.stack.common = new PhoneEngine2();
        this.stack.common.attachStack(this.stack);
      }
      this.stack.common.ownerThreadId = Thread.currentThread().getId();
      this.core = this.stack.common;

      // API_Start runs only after the engine is attached and its owner thread is set.
      this.stack.API_Start();
    } catch (Throwable e) {
      logError(1, "SIPStack Start", e);
      return false;
    }
    return true;
  }

  /**
   * Unlike startSipStack, no objects are created here, so before init this just returns false.
   */
  public boolean startStack() {
    if (this.stack == null)
      return false;
    return this.stack.API_StartStack();
  }

  /**
   * Has three outcomes. When a stack exists, the result is always stack.common, built and attached
   * on demand, and core is not touched in that branch. When there is no stack, an existing core is
   * returned. Otherwise a new engine is made and stored in core.
   */
  public PhoneEngine2 getCore()
  {
    if (this.stack != null)
      if (this.stack.common != null)
        return this.stack.common;
      else {
        // core is left unchanged here, so it can still differ from stack.common until
        // initSipStack, startSipStack or getActiveStack runs.
        this.stack.common = new PhoneEngine2();
        this.stack.common.ownerThreadId = Thread.currentThread().getId();
        this.stack.common.attachStack(this.stack);
        return this.stack.common;
      }
    if (this.core != null)
      return this.core;
    // With no stack, attachStack receives null, and the engine lives only in core. A stack built
    // later by initSipStack will not use this engine, because init checks stack.common, which is a
    // fresh null field.
    this.core = new PhoneEngine2();
    this.core.ownerThreadId = Thread.currentThread().getId();
    this.core.attachStack(this.stack);
    return this.core;
  }

  /**
   * After a stop or exit request has cleared the static reference, the next call builds a new
   * PhoneApi with no stack and no engine until init or start runs.
   */
  public static PhoneApi getInstance()
  {
    if (instance != null)
      return instance;
    instance = new PhoneApi();
    return instance;
  }

  /**
   * Returns null when no PhoneApi exists yet. It does not build one, unlike getInstance.
   */
  public static QuariVia getActiveStack()
  {
    try {
      if (instance == null)
        return null;
      // An existing stack is returned as is, even if its common field is null; the engine is only
      // created together with a new stack.
      if (instance.stack != null)
        return instance.stack;
      instance.stack = new QuariVia();
      if (instance.stack.common == null) {
        instance.stack.common = new PhoneEngine2();
        instance.stack.common.attachStack(instance.stack);
      }
      // Only reached when the stack was just created, so an existing engine keeps its recorded
      // owner thread.
      instance.stack.common.ownerThreadId = Thread.currentThread().getId();
      instance.core = instance.stack.common;
      return instance.stack;
    } catch (Throwable e) {
    }
    // Any throw during creation ends here without logging, and stack may already hold the new
    // QuariVia.
    return null;
  }

  /**
   * Returns API_ReStart's result, or false before init.
   */
  public boolean restart()
  {
    checkIfStillBusy();

    if (this.stack == null) {
      return false;
    }
    return this.stack.API_ReStart();
  }

  /**
   * Sends the full stop task. Unlike the other requests, it raises the static exit flag first. Any
   * throw, including one from the WorkerThread constructor, is swallowed without logging, and the
   * method still returns normally.
   */
  public void requestShutdown() {
    try
    {
      // Set before the worker is created, so the flag is already raised whatever the task does.
      PhoneEngine2.exitRequested = true;
      // The WorkerThread constructor is used only for its side effect; the object is not kept.
      new WorkerThread(this.core, WorkerThread.TASK_API_FULL_STOP, this);
      // A PhoneApi built after this one is left in place, because the reference is cleared only
      // when it still names this instance.
      if (instance == this) {
        instance = null;
      }
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * The same pattern as requestShutdown, with TASK_API_STOP, and this instance is passed along. The
   * exit flag is not set here.
   */
  public void requestDestroy() {
    try {
      // core is passed as it stands, so before any init or after stopStack the worker receives
      // null.
      new WorkerThread(this.core, WorkerThread.TASK_API_STOP, this);
      if (instance == this)
        instance = null;
    } catch (Throwable e) {
    }
  }

  /**
   * Stops the stack synchronously on the caller's thread with API_Stop, unlike the request
   * methods, which go through WorkerThread. Throws are swallowed without logging.
   */
  public void stopStack(boolean immediate) {
    try {
      checkIfStillBusy();

      if (this.stack == null) {
        return;
      }
      // immediate is handed straight to API_Stop; the choice between a graceful and an immediate
      // stop is made there.
      this.stack.API_Stop(immediate);
      // Only core and the static reference are cleared. stack and stack.common stay, so methods
      // that test only stack keep forwarding to the stopped stack, and getCore still returns
      // stack.common.
      this.core = null;
      if (instance == this)
        instance = null;
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * TASK_API_EXIT. This also drops the static reference, so the next getInstance call builds a new
   * PhoneApi.
   */
  public void requestReconnect() {
    try {
      // As with the other requests, core may be null here; a throw is swallowed and leaves
      // instance unchanged.
      new WorkerThread(this.core, WorkerThread.TASK_API_EXIT, this);
      if (instance == this)
        instance = null;
    } catch (Throwable e) {
    }
  }

  /**
   * TASK_API_EXIT_EX. As with reconnect, the static reference is cleared while this instance
   * remains usable.
   */
  public void requestRefresh() {
    try {
      // Uses the same WorkerThread pattern as requestReconnect; only the task code differs.
      new WorkerThread(this.core, WorkerThread.TASK_API_EXIT_EX, this);
      if (instance == this)
        instance = null;
    } catch (Throwable e) {
    }
  }

  /**
   * Returns API_WaitFor's result. It gives false both before init and when the call throws, and a
   * throw is logged at level 2.
   */
  public boolean waitForStack() {
    try {
      if (this.stack == null) {
        return false;
      }
      return this.stack.API_WaitFor();
    } catch (Throwable e) {
      logError(2, "SIPStack WaitFor", e);
      return false;
    }
  }

  /**
   * timeout is passed through unchanged; its unit is defined by API_WaitFor. Every failure path
   * falls through to the false after the catch.
   */
  public boolean waitForStackTimeout(int timeout) {
    try {
      if (this.stack == null) {
        return false;
      }
      return this.stack.API_WaitFor(timeout);
    } catch (Throwable e) {
      logError(2, "SIPStack WaitFor", e);
    }return false;
  }

  /**
   * No result is reported back; before init this is a no-op, and a throw is only logged.
   */
  public void mightStop()
  {
    try {
      if (this.stack == null) {
        return;
      }
      this.stack.API_MightStop();
    } catch (Throwable e) {
      logError(2, "SIPStack API_MightStop", e);
    }
  }

  /**
   * Saving is skipped silently before init, and a throw is logged at level 2 without telling the
   * caller.
   */
  public void saveSettings() { try {
      if (this.stack == null) {
        return;
      }
      this.stack.SaveAllSettings();
    }
    catch (Throwable e)
    {
      logError(2, "SIPStack SaveSettings", e); return;
    }
  }

  /**
   * No try block here, so an exception from refresh reaches the caller; both missing-stack and
   * missing-engine cases return quietly.
   */
  public void refreshCommon()
  {
    if (this.stack == null)
      return;
    if (this.stack.common == null)
      return;
    this.stack.common.refresh();
  }

  /**
   * The fallback text is "Unknown", while the status getters below use "Not Initialized", so
   * callers can see the difference.
   */
  public String getVersion()
  {
    if (this.stack == null)
      return "Unknown";
    return this.stack.API_GetVersion();
  }

  public String getStatusText(int line)
  {
    if (this.stack == null)
      return "Not Initialized";
    return this.stack.API_GetStatus(line);
  }

  /**
   * Returns 0 before init, the same value as any status id 0 that the stack may report.
   */
  public int getStatusId(int line)
  {
    if (this.stack == null)
      return 0;
    return this.stack.API_GetStatusId(line);
  }

  /**
   * Same fallback as getStatusText; mode selects the API_GetStatus overload with two arguments.
   */
  public String getStatusDetail(int line, int mode)
  {
    if (this.stack == null)
      return "Not Initialized";
    return this.stack.API_GetStatus(line, mode);
  }

  /**
   * Without a format argument, the format is left to API_VoiceRecord's three-argument overload.
   */
  public boolean startVoiceRecord(int line, int mode, String fileName)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_VoiceRecord(line, mode, fileName);
  }

  public boolean startVoiceRecordEx(int line, int mode, String fileName, int format)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_VoiceRecord(line, mode, fileName, format);
  }

  /**
   * Sends an MD5 value in place of a plain password; all the values go to API_SetCredentialsMD5
   * unchanged.
   */
  public boolean setCredentialsMd5(String server, String username, String md5, String realm)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SetCredentialsMD5(server, username, md5, realm);
  }

  public boolean setCredentials(String server, String username, String password)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SetCredentials(server, username, password);
  }

  public boolean setCredentialsEx(String server, String username, String password, String proxy, String realm)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SetCredentials(server, username, password, proxy, realm);
  }

  /**
   * Calls API_SetCredentials with no arguments, so it applies whatever credentials the stack
   * already holds.
   */
  public boolean applyCredentials()
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SetCredentials();
  }

  public boolean registerEx(String parameters)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_RegisterEx(parameters);
  }

  /**
   * Equivalent to registerFull with an empty proxy and an empty realm.
   */
  public boolean register(String server, String username, String password, boolean refresh)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_Register(server, username, password, "", "", refresh);
  }

  public boolean registerFull(String server, String username, String password, String proxy, String realm, boolean refresh)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_Register(server, username, password, proxy, realm, refresh);
  }

  /**
   * No arguments, so registration uses the account data already stored in the stack.
   */
  public boolean registerAccount() {
    if (this.stack == null)
      return false;
    return this.stack.API_Register();
  }

  public boolean unregisterAll() {
    try {
      if (this.stack == null)
        return false;
      return this.stack.API_Unregister(0);
    } catch (Throwable e) {
      logError(2, "SIPStack Unregister", e);
    }return false;
  }

  public boolean unregisterLine(int line)
  {
    try {
      if (this.stack == null)
        return false;
      return this.stack.API_Unregister(line);
    } catch (Throwable e) {
      logError(2, "SIPStack Unregister", e);
    }return false;
  }

  /**
   * A throw is logged under the name API_CheckConnection and not reported to the caller.
   */
  public void checkConnection() {
    try {
      if (this.stack == null)
        return;
      this.stack.API_CheckConnection();
    }
    catch (Throwable e)
    {
      logError(2, "SIPStack API_CheckConnection", e);
    }
  }

  /**
   * Returns false before init and when API_HTTPKeepAlive throws, so a false result alone does not
   * tell the two cases apart.
   */
  public boolean sendHttpKeepAlive() {
    try {
      if (this.stack == null)
        return false;
      return this.stack.API_HTTPKeepAlive();
    } catch (Throwable e) {
      logError(2, "SIPStack HTTPKeepAlive", e);
    }return false;
  }

  public boolean stopRing(int line)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_StopRing(line);
  }

  public boolean startRing(int line)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_StartRing(line);
  }

  public boolean natKeepAlive(String target)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_NATKeepAlive(target);
  }

  public boolean requestCapability(String target, String options)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_CapabilityRequest(target, options);
  }

  /**
   * Returns "" both before init and on a throw, so an empty string means no call id could be
   * obtained.
   */
  public String lineToCallId(int line)
  {
    try {
      if (this.stack == null)
        return "";
      return this.stack.LineToCallID(line); } catch (Throwable e) {
      logError(2, "API_LineToCallID", e);
    }
    return "";
  }

  /**
   * -1 is the no-line result before init and after a throw. Example: callIdToLine("x") with no
   * stack returns -1 without any logging.
   */
  public int callIdToLine(String callId)
  {
    try {
      if (this.stack == null)
        return -1;
      return this.stack.CallIDToLine(callId); } catch (Throwable e) {
      logError(2, "API_CallIDToLine", e);
    }
    return -1;
  }

  /**
   * Line selection is guarded; a throw is logged as SetLine and reported as false.
   */
  public boolean setLine(int line)
  {
    try {
      if (this.stack == null)
        return false;
      return this.stack.API_SetLine(line); } catch (Throwable e) {
      logError(2, "SIPStack SetLine", e);
    }
    return false;
  }

  /**
   * lineSpec is passed as text to API_SetLineEx; no parsing happens here.
   */
  public boolean setLineEx(String lineSpec)
  {
    try {
      if (this.stack == null)
        return false;
      return this.stack.API_SetLineEx(lineSpec); } catch (Throwable e) {
      logError(2, "SIPStack SetLineEx", e);
    }
    return false;
  }

  /**
   * Requires the engine as well as the stack, unlike setLine, so a stack whose common is null also
   * gives -1.
   */
  public int getLine()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return -1;
    return this.stack.API_GetLine();
  }

  /**
   * Placing a call is guarded, so a throw from API_Call is logged at level 2 and returns false
   * instead of propagating.
   */
  public boolean call(int line, String number)
  {
    try {
      if (this.stack == null)
        return false;
      return this.stack.API_Call(line, number); } catch (Throwable e) {
      logError(2, "SIPStack Call", e);
    }
    return false;
  }

  public boolean callWithFlag(int line, String number, boolean flag)
  {
    try {
      if (this.stack == null)
        return false;
      return this.stack.API_Call(line, number); } catch (Throwable e) {
      logError(2, "SIPStack Call", e);
    }
    return false;
  }

  /**
   * Not guarded, unlike call, so exceptions from API_CallEx reach the caller.
   */
  public boolean callEx(int line, String number, int callType)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_CallEx(line, number, callType);
  }

  private boolean checkDisabled(String value)
  {
    return checkDisabledPair(value, "");
  }

  private boolean checkDisabledPair(String value, String extra) {
    return false;
  }

  public boolean checkIfStillBusy() {
    return false;
  }

  /**
   * Not guarded; video setup errors propagate to the caller.
   */
  public boolean addVideo(int line, int videoType, int flags) {
    if (this.stack == null)
      return false;
    return this.stack.API_AddVideo(line, videoType, flags);
  }

  private void videoAccept(int line, int mode, boolean accept)
  {
    if (this.stack == null)
      return;
    this.stack.API_VideoAccept(line, mode, accept);
  }

  private boolean isVideoDisplayAccepted()
  {
    if (this.stack == null)
      return false;
    return this.stack.API_VideoDisplayAccept();
  }

  private String getVideoCodec()
  {
    if (this.stack == null)
      return "";
    return this.stack.API_VideoGetCodec();
  }

  private String getVideoContainer()
  {
    if (this.stack == null)
      return "";
    return this.stack.API_VideoGetCointainer();
  }

  /**
   * Reads networkType straight from the engine field rather than through a stack method; 0 is the
   * fallback before init.
   */
  private int getNetworkType()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return 0;
    return this.stack.common.networkType;
  }

  private int getVideoPayload()
  {
    if (this.stack == null)
      return 126;
    return this.stack.API_VideoGetPayload();
  }

  private boolean stopVideo(int line, int mode)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_StopVideo(line, mode);
  }

  private String getVideoRtpAddress()
  {
    if (this.stack == null)
      return "";
    return this.stack.API_GetVideoRTPAddrForPlayback();
  }

  private boolean sendVideoRtp(int line, byte[] data, int length)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SendVideoRTP(line, data, length);
  }

  /**
   * acceptCall, acceptCallStrict, rejectCall and rejectCallEx are unguarded forwards; only the
   * missing-stack case is handled here.
   */
  public boolean acceptCall(int line)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_Accept(line);
  }

  public boolean acceptCallStrict(int line)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_AcceptStrict(line);
  }

  public boolean rejectCall(int line)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_Reject(line);
  }

  public boolean rejectCallEx(int line, String reason)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_RejectEx(line, reason);
  }

  /**
   * With no line, API_Hangup picks the target itself; hangupLine and hangupEx name a line, and
   * hangupEx also passes a reason.
   */
  public boolean hangup()
  {
    try {
      if (this.stack == null)
        return false;
      return this.stack.API_Hangup(); } catch (Throwable e) {
      logError(2, "SIPStack Hangup", e);
    }
    return false;
  }

  public boolean hangupLine(int line)
  {
    try {
      if (this.stack == null)
        return false;
      return this.stack.API_Hangup(line); } catch (Throwable e) {
      logError(2, "SIPStack Hangup", e);
    }
    return false;
  }

  public boolean hangupEx(int line, String reason)
  {
    try {
      if (this.stack == null)
        return false;
      return this.stack.API_Hangup(line, reason); } catch (Throwable e) {
      logError(2, "SIPStack Hangup", e);
    }
    return false;
  }

  public boolean transfer(int line, String target)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_Transfer(line, target);
  }

  public boolean conference(String target)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_Conf(target);
  }

  /**
   * Always passes true for the last argument; conferenceWithFlag lets the caller choose it.
   */
  public boolean conferenceEx(int line, String target)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_ConfEx(line, target, true);
  }

  public boolean conferenceWithFlag(int line, String target, boolean add)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_ConfEx(line, target, add);
  }

  /**
   * Makes the same API_MuteEx call as muteEx, with the same arguments.
   */
  public boolean mute(int line, boolean muted, int direction)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_MuteEx(line, muted, direction);
  }

  public boolean muteEx(int line, boolean muted, int direction)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_MuteEx(line, muted, direction);
  }

  /**
   * isMuted and isOnHold return an int rather than a boolean, with -1 as the result before init.
   */
  public int isMuted(int line)
  {
    if (this.stack == null)
      return -1;
    return this.stack.API_IsMuted(line);
  }

  public int isOnHold(int line) {
    if (this.stack == null)
      return -1;
    return this.stack.API_IsOnHold(line);
  }

  public boolean ignoreCall(int line)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_Ignore(line);
  }

  public boolean forwardCall(int line, String target)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_Forward(line, target);
  }

  public boolean hold(int line, boolean hold)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_Hold(line, hold);
  }

  public boolean holdChange(int line)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_HoldChange(line);
  }

  /**
   * digits is sent unchanged to API_Dtmf; which characters are accepted is decided there.
   */
  public boolean sendDtmf(int line, String digits)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_Dtmf(line, digits);
  }

  public boolean sendInfo(int line, String body)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_Info(line, body);
  }

  public boolean sendUssd(int line, String target, String message)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SendUSSD(line, target, message);
  }

  /**
   * chatTimestamp is reset to 0 before the chatMode check, so even a send refused for mode 0 or 2
   * clears it. Example: with chatMode 2, the timestamp becomes 0 and the method returns false
   * without calling API_SendChat.
   */
  public boolean sendChat(int line, String peer, String message)
  {
    if (this.stack == null)
      return false;
    if (this.stack.common != null)
      this.stack.common.chatTimestamp = 0L;
    if ((PhoneEngine2.chatMode == 0) || (PhoneEngine2.chatMode == 2))
    {
      return false;
    }
    return this.stack.API_SendChat(line, peer, message);
  }

  /**
   * Same gating as sendChat, with the extra argument passed to the four-argument API_SendChat.
   */
  public boolean sendChatEx(int line, String peer, String message, String extra)
  {
    if (this.stack == null)
      return false;
    if (this.stack.common != null)
      this.stack.common.chatTimestamp = 0L;
    if ((PhoneEngine2.chatMode == 0) || (PhoneEngine2.chatMode == 2))
    {
      return false;
    }
    return this.stack.API_SendChat(line, peer, message, extra);
  }

  public boolean sendChatTimed(int line, String peer, String message)
  {
    if (this.stack == null)
      return false;
    // Stores the current time instead of 0, still before the mode check, so a refused send leaves
    // the new timestamp in place.
    if (this.stack.common != null)
      this.stack.common.chatTimestamp = PhoneEngine2.now();
    if ((PhoneEngine2.chatMode == 0) || (PhoneEngine2.chatMode == 2))
    {
      return false;
    }
    // chatMode is static, so changing it to -1 affects every later send. Example: with mode 6, the
    // first timed send sets it to -1 and then sends; a second call no longer sees 6 and sends with
    // mode -1.
    if (PhoneEngine2.chatMode == 6)
    {
      PhoneEngine2.chatMode = -1;
    }
    return this.stack.API_SendChat(line, peer, message);
  }

  /**
   * The composing notice is not subject to the chatMode gate used by the chat senders above.
   */
  public boolean sendChatComposing(int line, String peer)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SendChatIsComposing(line, peer);
  }

  public boolean setVolumeIn(int volume)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SetVolumeIn(volume);
  }

  public boolean setVolumeOut(int volume)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SetVolumeOut(volume);
  }

  /**
   * setVolumeIn and setVolumeOut use their own stack calls; this form picks the device by number.
   */
  public boolean setVolume(int device, int volume)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SetVolume(device, volume);
  }

  /**
   * -1 marks a missing stack, apart from any volume level the stack returns.
   */
  public int getVolume(int device)
  {
    if (this.stack == null)
      return -1;
    return this.stack.API_GetVolume(device);
  }

  /**
   * Writes logLevel on the engine, then calls applyLogLevel so the new level takes effect. It
   * returns true whenever a stack exists, without checking what applyLogLevel did.
   */
  public boolean setDebugLevel(int level)
  {
    if (this.stack == null)
      return false;
    this.stack.common.logLevel = level;
    this.stack.common.applyLogLevel();
    return true;
  }

  /**
   * These call-state queries go to the stack's mainthread, not the engine, and give their fallback
   * while mainthread is null, for example before the stack is started.
   */
  public boolean hasCallInProgress()
  {
    try {
      if ((this.stack == null) || (this.stack.mainthread == null))
        return false;
      return this.stack.mainthread.hasCallInProgress(); } catch (Throwable e) {
      logError(2, "SIPStack HasCallInProgress", e);
    }
    return false;
  }

  public boolean hasCallInSpeaking()
  {
    try {
      if ((this.stack == null) || (this.stack.mainthread == null))
        return false;
      return this.stack.mainthread.hasCallInSpeaking(); } catch (Throwable e) {
      logError(2, "SIPStack HasCallInSpeaking", e);
    }
    return false;
  }

  /**
   * 0 is the fallback both before init and on a throw, so it is the same value as an in-call state
   * of 0 from the main thread.
   */
  public int getInCallState()
  {
    try {
      if ((this.stack == null) || (this.stack.mainthread == null))
        return 0;
      return this.stack.mainthread.getInCallState(); } catch (Throwable e) {
      logError(2, "SIPStack IsInCall", e);
    }
    return 0;
  }

  /**
   * Needs both stack and engine, though the answer comes from the stack.
   */
  public boolean isSpeaking()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_IsSpeaking();
  }

  /**
   * Returns 0 when there is no main thread, the same as a count of zero connected calls.
   */
  public int getConnectedCallCount()
  {
    try {
      if ((this.stack == null) || (this.stack.mainthread == null))
        return 0;
      return this.stack.mainthread.getConnectedCallCount(); } catch (Throwable e) {
      logError(2, "SIPStack GetCurrentConnectedCallCount", e);
    }
    return 0;
  }

  /**
   * Goes to the engine's setIdle with fixed extra arguments; false before init or on a throw.
   */
  public boolean setIdle(boolean idle)
  {
    try {
      if ((this.stack == null) || (this.stack.common == null))
        return false;
      return this.stack.common.setIdle(idle, 10, true); } catch (Throwable e) {
      logError(2, "SIPStack SetIdle", e);
    }
    return false;
  }

  public boolean isIdle()
  {
    try {
      if ((this.stack == null) || (this.stack.common == null))
        return false;
      return this.stack.common.isIdle(); } catch (Throwable e) {
      logError(2, "SIPStack IsIdle", e);
    }
    return false;
  }

  /**
   * The fallbacks differ by path: false before init, but true when API_IsOnline throws, because
   * the code after the catch returns true.
   */
  public boolean isOnline()
  {
    try {
      if ((this.stack == null) || (this.stack.common == null))
        return false;
      return this.stack.API_IsOnline(); } catch (Throwable e) {
      logError(2, "SIPStack IsOnline", e);
    }
    return true;
  }

  /**
   * 1 is returned both before init and on a throw, with no separate error value.
   */
  public int getOnlineState()
  {
    try {
      if ((this.stack == null) || (this.stack.common == null))
        return 1;
      return this.stack.common.getOnlineState(); } catch (Throwable e) {
      logError(2, "SIPStack IsOnline", e);
    }
    return 1;
  }

  /**
   * true before init and on a throw, so a failed check asks for a rating request.
   */
  public boolean needRatingRequest()
  {
    try {
      if (this.stack == null)
        return true;
      return this.stack.API_NeedRatingRequest(); } catch (Throwable e) {
      logError(2, "SIPStack NeedRatingRequest", e);
    }
    return true;
  }

  public String getRegFailReason(boolean detailed)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetRegFailReason(detailed);
  }

  public int getAccountRegState(String server, String username, String password, String proxy, boolean refresh, boolean detailed)
  {
    if (this.stack == null)
      return -1;
    return this.stack.API_GetAccountRegState(server, username, password, proxy, refresh, detailed);
  }

  public String getAccountRegStateString(String server, String username, String password, String proxy, boolean refresh, boolean detailed)
  {
    if (this.stack == null)
      return "SIP stack not initialized";
    return this.stack.API_GetAccountRegStateString(server, username, password, proxy, refresh, detailed);
  }

  public String getGlobalStatus()
  {
    if (this.stack == null)
      return "SIP stack not initialized";
    return this.stack.API_GetGlobalStatus();
  }

  public boolean peerIsMizu(int line)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_PeerIsMizu(line);
  }

  public boolean serverIsMizu()
  {
    if (this.stack == null)
      return false;
    return this.stack.API_ServerIsMizu();
  }

  public String getDiscReasonText(String reason)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetDiscReasonText(reason);
  }

  /**
   * 0 before init and on a throw.
   */
  public int shouldReset()
  {
    try {
      if (this.stack == null)
        return 0;
      return this.stack.API_ShouldReset(); } catch (Throwable e) {
      logError(2, "SIPStack ShouldReset", e);
    }
    return 0;
  }

  /**
   * The two fallbacks differ: true when there is no stack, but false when
   * API_ShouldResetBeforeCall throws.
   */
  public boolean shouldResetBeforeCall()
  {
    try {
      if (this.stack == null)
        return true;
      return this.stack.API_ShouldResetBeforeCall(); } catch (Throwable e) {
      logError(2, "SIPStack ShouldResetBeforeCall", e);
    }
    return false;
  }

  /**
   * Any audioRoute of 8 or more counts as Bluetooth. Example: route 8 or 10 gives true, route 4
   * gives false. isBluetoothActive below runs the same test.
   */
  public boolean isBluetoothMode()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    if (this.stack.common.audioRoute >= 8)
      return true;
    return false;
  }

  public boolean isBluetoothActive() {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    if (this.stack.common.audioRoute >= 8)
      return true;
    return false;
  }

  /**
   * Only the line, file, local and remote flags and mode come from the caller; the other
   * API_PlaySound arguments are fixed here.
   */
  public boolean playSound(int line, String fileName, boolean playLocal, boolean playRemote, int mode)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_PlaySound(line, fileName, 0, false, playLocal, playRemote, mode, "", false);
  }

  /**
   * The stream is handed over unchanged; who reads and closes it is up to API_StreamSoundStream.
   */
  public boolean streamSoundStream(int line, int format, InputStream stream)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_StreamSoundStream(line, format, stream);
  }

  /**
   * length is passed separately, so it can cover less than the whole array.
   */
  public boolean streamSoundBuffer(int line, int format, byte[] data, int length)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_StreamSoundBuff(line, format, data, length);
  }

  public boolean stubStart(int line, int mode, int value) {
    if (this.stack == null)
      return false;
    return false;
  }

  public boolean stubCheck(String value) {
    if (this.stack == null)
      return false;
    return false;
  }

  public boolean stubSet(String value, boolean enable) {
    if (this.stack == null)
      return false;
    return false;
  }

  /**
   * Changes only the audioRoute field; no stack call is made here. Examples: enabling from route 2
   * gives 8, enabling from route 10 keeps 10, disabling from 9 gives 4, and disabling from 2
   * leaves 2.
   */
  public void setBluetooth(boolean enabled) {
    try {
      if ((this.stack == null) || (this.stack.common == null)) {
        return;
      }
      // Logged at level 5 before the route changes, so the event is recorded even if the
      // assignment below throws.
      this.stack.common.log(5, "EVENT,apicall SetBluetooth " + (enabled ? "true" : "false"));

      if (enabled)
      {
        // A route of 10 is kept as it is, so enabling never overwrites route 10 with 8.
        if (this.stack.common.audioRoute != 10)
          this.stack.common.audioRoute = 8;
      }
      else if (this.stack.common.audioRoute >= 8)
        this.stack.common.audioRoute = 4;
    }
    catch (Throwable e)
    {
      logError(2, "SIPStack SetBluetooth", e);
    }
  }

  /**
   * Only a linkState above 1 counts; 0 and 1 both give false.
   */
  public boolean hasLinkState() {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    if (this.stack.common.linkState > 1)
      return true;
    return false;
  }

  /**
   * Speaker switching is guarded; a throw is logged and returned as false.
   */
  public boolean setSpeakerMode(boolean enabled)
  {
    try {
      if ((this.stack == null) || (this.stack.common == null))
        return false;
      return this.stack.API_SetSpeakerMode(enabled); } catch (Throwable e) {
      logError(2, "SIPStack SetSpeakerMode", e);
    }
    return false;
  }

  /**
   * Returns "" before init and on a throw.
   */
  public String getIncomingDisplay(int line)
  {
    try {
      if (this.stack == null)
        return "";
      return this.stack.API_GetIncomingDisplay(line); } catch (Throwable e) {
      logError(2, "SIPStack GetIncomingDisplay", e);
    }
    return "";
  }

  /**
   * Package-private, so only code in this package can supply the SSL context.
   */
  boolean setSslContext(SSLContext context)
  {
    try {
      if (this.stack == null)
        return false;
      return this.stack.API_SetSSLContext(context); } catch (Throwable e) {
      logError(2, "SIPStack API_SetSSLContext", e);
    }
    return false;
  }

  // Returns the queued log lines joined by newlines and empties the queue.
  public String getLogs()
  {
    try {
      // Returns "" unless the engine exists, log capture is enabled with logCapture at least 1,
      // and the queue exists.
      if ((this.stack == null) || (this.stack.common == null) || (this.stack.common.logCapture < 1) || (this.stack.common.pendingLogs == null))
        return "";
      // This size check runs outside the lock; an empty queue returns "" before the builder is
      // touched.
      if (this.stack.common.pendingLogs.size() <= 0)
        return "";
      if (this.logBuilder == null)
        this.logBuilder = new StringBuilder();
      // The builder is reused, so without clearing it, text from the previous call would be
      // returned again.
      this.logBuilder.setLength(0);
      // Copying and clearing happen under one lock on the list, so code that also locks the list
      // cannot add an entry between the two steps. Example: entries "a" and "b" give "a\nb\n", and
      // the list is empty afterwards.
      synchronized (this.stack.common.pendingLogs)
      {
        for (int i = 0; i < this.stack.common.pendingLogs.size(); i++) {
          this.logBuilder.append(this.stack.common.pendingLogs.get(i));
          this.logBuilder.append('\n');
        }
        this.stack.common.pendingLogs.clear();
      }
      return this.logBuilder.toString();
    } catch (Throwable e) {
      logError(2, "SIPStack GetLogs", e);
    }return "";
  }

  /**
   * Writes through the engine's logError and does nothing while there is no stack or engine. It
   * swallows any throwable, so logging cannot throw out of the catch blocks that call it.
   */
  private void logError(int level, String message, Throwable error)
  {
    try {
      if ((this.stack == null) || (this.stack.common == null))
        return;
      this.stack.common.logError(level, message, error);
    } catch (Throwable ignored) {
    }
  }

  /**
   * pollMessage and pollEvents make the same API_Poll call; pollSync uses API_PollSync instead.
   */
  public String pollMessage() {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_Poll();
  }

  public String pollSync()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_PollSync();
  }

  public String pollEvents() {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_Poll();
  }

  /**
   * Returns "" before init; the address text itself comes from API_GetAddress.
   */
  public String getAddress()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetAddress();
  }

  public String getLastRecFileName() {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetLastRecFileName();
  }

  public boolean test() {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_Test();
  }

  /**
   * The fallback text "Not started" is reported when either the stack or the engine is missing.
   */
  public String testEcho(String target)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "Not started";
    return this.stack.API_TestEcho(target);
  }

  /**
   * Unlike the setParameter overloads below, this also requires the engine.
   */
  public boolean setParameters(String parameters)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetParameters(parameters);
  }

  /**
   * The four setParameter forms differ only in the value type; Java overloading picks the matching
   * API_SetParameter by that type.
   */
  public boolean setParameter(String name, String value)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SetParameter(name, value);
  }

  public boolean setParameterInt(String name, int value)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SetParameter(name, value);
  }

  public boolean setParameterLong(String name, long value)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SetParameter(name, value);
  }

  public boolean setParameterBool(String name, boolean value)
  {
    if (this.stack == null)
      return false;
    return this.stack.API_SetParameter(name, value);
  }

  /**
   * Returns "" before init, so an unset parameter and a missing engine may look the same.
   */
  public String getParameter(String name)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetParameter(name);
  }

  public boolean setSsid(String ssid)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetSSID(ssid);
  }

  /**
   * mode is passed unchanged to API_DelSettings.
   */
  public boolean delSettings(int mode)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_DelSettings(mode);
  }

  public String getConfigHash()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetConfigHash();
  }

  /**
   * -1 before init, apart from the results API_IsEncrypted returns.
   */
  public int isEncrypted()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return -1;
    return this.stack.API_IsEncrypted();
  }

  public String getBindir()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetBindir();
  }

  public String getWorkdir()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetWorkdir();
  }

  public String getAltWorkdir()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetAltWorkdir();
  }

  /**
   * The record-file methods need the engine as well as the stack, and return false without it.
   */
  public boolean recFilesDelete()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_RecFiles_Del();
  }

  public boolean recFilesClear()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_RecFiles_Clear();
  }

  public boolean recFilesUpload() {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_RecFiles_Upload();
  }

  public String getVad()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_VAD();
  }

  public String getVadDetail(int line)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_VAD(line);
  }

  public String getRtpStat(int line)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_RTPStat(line);
  }

  /**
   * isRegistered, isRegisteredNow and isRegisteredEx call three different stack methods:
   * API_IsRegistered, API_Registered and API_IsRegisteredEx.
   */
  public boolean isRegistered() {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_IsRegistered();
  }

  public boolean isRegisteredNow()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_Registered();
  }

  /**
   * 0 is the fallback here, not -1 as in the other int getters.
   */
  public int isRegisteredEx()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return 0;
    return this.stack.API_IsRegisteredEx();
  }

  /**
   * The three save methods differ only in the stack call: API_SaveFile, API_SaveFileRaw and
   * API_SaveFileRemote.
   */
  public boolean saveFile(String fileName, String content)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SaveFile(fileName, content);
  }

  public boolean saveFileRaw(String fileName, String content)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SaveFileRaw(fileName, content);
  }

  public boolean saveFileRemote(String fileName, String content)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SaveFileRemote(fileName, content);
  }

  public String loadFile(String fileName)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_LoadFile(fileName);
  }

  /**
   * The remote load reports only success as a boolean; loadFileRemoteSync returns the loaded text.
   */
  public boolean loadFileRemote(String fileName)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_LoadFileRemote(fileName);
  }

  public String loadFileRemoteSync(String fileName)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_LoadFileRemoteSync(fileName);
  }

  /**
   * Not guarded, so network errors thrown by API_HTTPGet reach the caller; "" means only that the
   * engine is missing.
   */
  public String httpGet(String url)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_HTTPGet(url);
  }

  public boolean httpPost(String url, String body)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_HTTPPost(url, body);
  }

  public String httpRequest(String url, String body)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_HTTPReq(url, body);
  }

  /**
   * Returns as soon as the request is handed to API_HTTPReqAsync; the boolean is that call's
   * result.
   */
  public boolean httpRequestAsync(String url, String body)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_HTTPReqAsync(url, body);
  }

  /**
   * Needs only the stack, unlike most of the methods around it.
   */
  public boolean clearCredentials() {
    if (this.stack == null)
      return false;
    return this.stack.API_ClearCredentials();
  }

  public boolean sendSipMessage(int line, String target, String header, String body)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SendSIPMessage(line, target, header, body);
  }

  /**
   * message is passed as a whole to API_SendSIP; sendSipMessage instead passes line, target,
   * header and body separately.
   */
  public boolean sendSip(String message)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SendSIP(message);
  }

  public String getSipHeader(int line, String header)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetSIPHeader(line, header);
  }

  public String getSipMessage(int line, int direction, int type)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetSIPMessage(line, direction, type);
  }

  public boolean setSipHeader(int line, String header)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetSIPHeader(line, header);
  }

  public boolean setUui(int line, String uui, int mode)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetUUI(line, uui, mode);
  }

  /**
   * -1 before init; getLineStatusText gives the matching text, with "" as its fallback.
   */
  public int getLineStatus(int line)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return -1;
    return this.stack.API_GetLineStatus(line);
  }

  public String getLineStatusText(int line)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetLineStatusText(line);
  }

  public String getLastCallDetails()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetLastCallDetails();
  }

  public String getMySipUri(boolean full)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetMySIPURI(full);
  }

  public String getProfileStatusText(String profile)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetProfileStatusText(profile);
  }

  public boolean isIncomingVideo()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_IsIncomingVideo();
  }

  public String getLastRecInvite()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetLastRecInvite();
  }

  public String getLastSentInvite()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetLastSentInvite();
  }

  public String getLastRecSipMessage(String method)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetLastRecSIPMessage(method);
  }

  /**
   * The overload without a level leaves the level choice to API_AddLog.
   */
  public boolean addLog(String message)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_AddLog(message);
  }

  public boolean addLogLevel(int level, String message)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_AddLog(level, message);
  }

  public boolean pushContactList(String contacts)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_PushContactlist(contacts);
  }

  /**
   * The presence and BLF methods are plain forwards that need both stack and engine.
   */
  public String getPresenceStatus()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetPresenceStatus();
  }

  public boolean setPresenceStatus(String status)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetPresenceStatus(status);
  }

  public boolean checkPresence(String users)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_CheckPresence(users);
  }

  public boolean checkBlf(String users) {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_CheckBLF(users);
  }

  public boolean disableBlf(String users)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_DisableBLF(users);
  }

  public boolean unsubscribe()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_Unsubscribe();
  }

  public boolean newUser(String user)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_NewUser(user);
  }

  /**
   * setBlacklist passes the whole list, while addToBlacklist passes one number.
   */
  public boolean setBlacklist(String list)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetBlacklist(list);
  }

  public boolean addToBlacklist(String number)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_AddToBlacklist(number);
  }

  public String getBlacklist()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetBlacklist();
  }

  public boolean numExists()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_NumExists();
  }

  /**
   * The setContact methods each take a contact key and a value and call a separate stack method
   * for each field.
   */
  public boolean setContact(String contact, String value)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetContact(contact, value);
  }

  public boolean setContactPhone(String contact, String value)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetContactPhone(contact, value);
  }

  public boolean setContactSip(String contact, String value)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetContactSIP(contact, value);
  }

  public boolean setContactName(String contact, String value)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetContactName(contact, value);
  }

  public boolean setContactSpeedDial(String contact, String value)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetContactSpeedDial(contact, value);
  }

  public boolean setContactStatus(String contact, String value)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetContactStatus(contact, value);
  }

  /**
   * The contact getters return "" before init, the same as an empty field.
   */
  public String getContactPhone(String contact)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetContactPhone(contact);
  }

  public String getContactSip(String contact)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetContactSIP(contact);
  }

  public String getContactName(String contact)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetContactName(contact);
  }

  public String getContactSpeedDial(String contact)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetContactSpeedDial(contact);
  }

  public boolean addContact(String contact)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_AddContact(contact);
  }

  public boolean delContact(String contact)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_DelContact(contact);
  }

  public String getContact(String contact)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetContact(contact);
  }

  public String getContactPresence(String contact)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetContactPresence(contact);
  }

  public String getContactPresenceStr(String contact)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetContactPresenceStr(contact);
  }

  public boolean setContacts(String contacts)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetContacts(contacts);
  }

  public String getContacts()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetContacts();
  }

  public boolean checkVoicemail(int line)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_CheckVoicemail(line);
  }

  public boolean record(int line)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_Record(line);
  }

  /**
   * Returns "" before init rather than a placeholder address.
   */
  public String getMac()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetMAC();
  }

  /**
   * direction is passed unchanged and selects which device list API_GetAudioDeviceList returns.
   */
  public String getAudioDeviceList(int direction)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetAudioDeviceList(direction);
  }

  public boolean setAudioDevice(int direction, String device)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetAudioDevice(direction, device);
  }

  public String getAudioDevice(int direction)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetAudioDevice(direction);
  }

  /**
   * Adds flags to the same device selection that setAudioDevice makes.
   */
  public boolean setAudioDeviceEx(int direction, String device, int flags)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_SetAudioDevice(direction, device, flags);
  }

  public String getCallerId()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetCallerID();
  }

  /**
   * Three forms of caller id: no line, a given line, and a line with a mode, each going to the
   * API_GetCallerID overload of the same shape.
   */
  public String getCallerIdByLine(int line)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetCallerID(line);
  }

  public String getCallerIdEx(int line, int mode)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetCallerID(line, mode);
  }

  public String getLineDetails(int line)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetLineDetails(line);
  }

  /**
   * -1 before init.
   */
  public int getHiddenLine()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return -1;
    return this.stack.API_HiddenLine();
  }

  public boolean credentialsChanged(String username, String password)
  {
    if ((this.stack == null) || (this.stack.common == null))
      return false;
    return this.stack.API_CredentialsChanged(username, password);
  }

  /**
   * No result is returned, and nothing happens while the stack or engine is missing.
   */
  public void noUnregister()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return;
    this.stack.API_NoUnregister();
  }

  public String getDeviceId()
  {
    if ((this.stack == null) || (this.stack.common == null))
      return "";
    return this.stack.API_GetDeviceID();
  }

  // Maps the internal push state to 0, 1, 2 or 3.
  public int getPushNotifications()
  {
    try {
      // 1 is both the fallback and the mapped value for unknown states.
      if ((this.stack == null) || (this.stack.common == null))
        return 1;
      // Passes true; getPushNotificationsEx lets the caller choose this argument.
      int state = this.stack.common.getPushState(true);
      if (this.stack.common.logLevel >= 5)
        this.stack.common.logDetail("apireq2 " + PhoneEngine2.intToString(state));
      // Mapping: raw 0 gives 0, 23 gives 3, 12 or 13 gives 2, and every other raw value gives 1.
      // Example: a raw state of 5 is returned as 1.
      if (state == 0)
        return 0;
      if (state == 23)
        return 3;
      if ((state == 12) || (state == 13))
        return 2;
      return 1;
    }
    catch (Throwable e)
    {
      logError(2, "SIPStack API_GetPushNotifications", e);
    }return 1;
  }

  /**
   * Returns the raw push state unmapped, with -1 for a missing engine or a throw, so it stays
   * apart from every value getPushNotifications can return.
   */
  public int getPushNotificationsEx(boolean refresh)
  {
    try
    {
      if ((this.stack == null) || (this.stack.common == null))
        return -1;
      int state = this.stack.common.getPushState(refresh);
      if (this.stack.common.logLevel >= 5)
        this.stack.common.logDetail("apireq1 " + PhoneEngine2.boolToString(refresh) + " " + PhoneEngine2.intToString(state));
      return state;
    }
    catch (Throwable e)
    {
      logError(2, "SIPStack API_GetPushNotificationsEx", e);
    }return -1;
  }

  /**
   * Validates and normalizes the request, stores changed identifiers both in static PhoneEngine2
   * fields and as stack parameters, records the state with setPushState, and may then start a
   * direct registration or a gateway command. It returns false for a missing engine, a blocked
   * nonzero state, a state out of range, a positive state whose push status stays below 1, or a
   * throw.
   */
  public boolean setPushNotifications(int state, String clientId, String packageName, String gateway)
  {
    try
    {
      if ((this.stack == null) || (this.stack.common == null))
        return false;
      // State 0 always passes this gate, so push can be switched off even while pushDisabled is
      // set.
      if ((state != 0) && (PhoneEngine2.pushDisabled)) {
        return false;
      }
      if (this.stack.common.logLevel >= 5) {
        this.stack.common.log(5, "EVENT,apicall API_SetPushNotifications " + PhoneEngine2.formatNumber(state) + " / " + clientId + " / " + packageName + " / " + gateway);
      }
      // Both values are captured before anything changes, for the comparisons further down.
      int previousSetting = PhoneEngine2.pushSetting;
      int statusBefore = this.stack.common.getPushStatus();
      // A request outside 0 to 3, including -1, is replaced by the stored setting. Example: a
      // request of 7 with pushSetting 2 becomes 2.
      if ((state < 0) || (state > 3)) {
        state = previousSetting;
      }
      // This can fail only when the stored setting itself lies outside -1 to 3. Example: a request
      // of 5 with pushSetting 9 becomes 9 and is rejected here.
      if ((state < -1) || (state > 3))
      {
        if (this.stack.common.logLevel >= 5) {
          this.stack.common.log(5, "WARNING,invalid push state " + PhoneEngine2.formatNumber(state));
        }
        return false;
      }
      // Set only after the range checks pass, so the earlier returns leave it unchanged.
      this.stack.common.pushApiCalled = true;
      // null inputs become empty strings, so the length checks and equals calls below cannot throw
      // on them.
      if (clientId == null)
        clientId = "";
      if (packageName == null)
        packageName = "";
      if (gateway == null)
        gateway = "";
      // A client id of 1 to 3 characters is dropped, while an empty one or one of 4 or more is
      // kept. Example: "abc" becomes "" and the stored client id stays as it was.
      if ((clientId.length() > 0) && (clientId.length() < 4))
      {
        if (this.stack.common.logLevel >= 5) {
          this.stack.common.log(5, "WARNING,invalid clientid / token: " + clientId);
        }
        clientId = "";
      }
      // The same idea for the package name, with a limit of 1 to 2 characters.
      if ((packageName.length() > 0) && (packageName.length() < 3))
      {
        if (this.stack.common.logLevel >= 5) {
          this.stack.common.log(5, "WARNING,invalid packagename: " + packageName);
        }
        packageName = "";
      }
      // Removes one trailing semicolon. Example: "a.b;" becomes "a.b", while "a.b;;" becomes
      // "a.b;".
      if ((packageName.length() > 0) && (packageName.charAt(packageName.length() - 1) == ';'))
      {
        packageName = packageName.substring(0, packageName.length() - 1);
      }
      // Upgrades state 1 to 3 when all of these hold: a gateway is given, a client id is given or
      // stored, a package name is given or known to the engine, pushSetting is not 2, and neither
      // registerStatus nor registerStatusPrev is 12 or 23. Example: state 1, gateway "g", client
      // id "abcd", registerStatus 0 gives 3.
      if ((state == 1) && (gateway.length() > 0) && ((clientId.length() > 0) || (PhoneEngine2.fcmClientId.length() > 0)) && ((packageName.length() > 0) || (this.stack.common.getPackageName().length() > 0)) && (PhoneEngine2.pushSetting != 2) && (this.stack.common.registerStatus != 12) && (this.stack.common.registerStatus != 23) && (this.stack.common.registerStatusPrev != 12) && (this.stack.common.registerStatusPrev != 23))
      {
        state = 3;
      }if ((gateway.length() > 0) && (state > 0) && (state != 2) && (!gateway.equals(PhoneEngine2.fcmGateway))) {
        PhoneEngine2.fcmGateway = gateway;
        this.stack.API_SetParameter("fcmgateway", gateway);
      }
      // The client id is stored whenever it is non-empty and new, whatever the state; an empty
      // value keeps the stored one.
      if ((clientId.length() > 0) && (!clientId.equals(PhoneEngine2.fcmClientId)))
      {
        PhoneEngine2.fcmClientId = clientId;
        this.stack.API_SetParameter("fcmclientid", clientId);
      }
      if ((packageName.length() > 0) && (!packageName.equals(PhoneEngine2.packageName)))
      {
        PhoneEngine2.packageName = packageName;
        this.stack.API_SetParameter("packagename", packageName);
      }
      // The note is written only when the setting actually changes, and records the old value, the
      // new value and the time.
      if (PhoneEngine2.pushSetting != state)
      {
        this.stack.common.setNote("note_lastpushapiset", "from " + PhoneEngine2.formatNumber(PhoneEngine2.pushSetting) + " to " + PhoneEngine2.formatNumber(state) + "  " + PhoneEngine2.getTimeString());
      }
      // The state is recorded even if the final status check below later returns false.
      this.stack.common.setPushState(state, 5);

      if (this.stack.common.logLevel >= 5) {
        this.stack.common.log(5, "EVENT,push notification fcm state set to " + PhoneEngine2.intToString(state) + " " + PhoneEngine2.intToString(this.stack.common.getPushState(false)));
      }
      // Follow-up work runs only for a positive state, once initTime is set, with a main thread
      // present, and while registerStatus is below 10.
      if ((state > 0) && (this.stack.common.initTime != 0L) && (this.stack.mainthread != null) && (this.stack.common.registerStatus < 10))
      {
        int statusAfter = this.stack.common.getPushStatus();
        // Registers directly when state 1 or 2 moved the push status from 0 to 1 or 3.
        if (((state == 1) || (state == 2)) && (statusBefore == 0) && ((statusAfter == 1) || (statusAfter == 3)))
        {
          if (this.stack.common.logLevel >= 5) {
            this.stack.common.logDetail("runtime init via direct");
          }
          this.stack.API_Register();
        }
        // Can fire together with the direct branch. Example: state 1, status before 0 and after 3
        // meets both tests, since 3 is at least 2, as long as canUseGateway is true and the main
        // thread is not stopping.
        if (((state == 1) || (state == 3)) && (statusBefore == 0) && (statusAfter >= 2) && (this.stack.common.canUseGateway()) && (!this.stack.mainthread.stopping))
        {
          if (this.stack.common.logLevel >= 5) {
            this.stack.common.logDetail("runtime init via gateway");
          }
          this.stack.mainthread.sendCommand(34, null, -1, "", "");
        }
      }

      // A positive state whose push status is still below 1 returns false, though identifiers and
      // state have already been stored; state 0 reaches the final true.
      if ((state > 0) && (this.stack.common.getPushStatus() < 1)) {
        if (this.stack.common.logLevel >= 5) {
          this.stack.common.log(5, "WARNING,unable to set push");
        }
        return false;
      }
    }
    catch (Throwable e)
    {
      logError(2, "SIPStack API_SetPushNotifications", e); return false;
    }return true;
  }
}
