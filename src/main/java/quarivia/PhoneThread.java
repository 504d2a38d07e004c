package quarivia;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The command thread (QuariVia.mainthread): it runs the commands that the window and the API
 * queue, drives the SIP engine's timers, and reports the status to the window, the API and the
 * event queue.
 */
public class PhoneThread extends Thread {
	/**
	 * runCommand treats CMD_ACCEPT to CMD_INFO (7 to 15) as the commands that need a call, so
	 * these numbers must stay contiguous. A new call command belongs inside that range.
	 */
	static final int CMD_CHAT = 1, CMD_REGISTER = 2, CMD_UNREGISTER = 3, CMD_OPTIONS = 4, CMD_KEEPALIVE = 5, CMD_CALL = 6, CMD_ACCEPT = 7,
			CMD_REJECT = 8, CMD_IGNORE = 9, CMD_FORWARD = 10, CMD_HANGUP = 11, CMD_HOLD = 12, CMD_UNHOLD = 13, CMD_TRANSFER = 14, CMD_INFO = 15,
			CMD_SUBSCRIBE = 16, CMD_UNSUBSCRIBE = 17, CMD_PUBLISH = 18, CMD_COMPOSING = 19, CMD_VIDEO = 20;

	QuariVia phone = null;
	PhoneEngine2 engine = null;
	PhoneEngine phoneEngine = null;
	boolean stopping = false;
	int statusId = 0;
	String statusText = "";
	// The calls, by line (1 to maxLines); a finished call stays until its line is used again.
	CallSession[] lines;
	int currentLine = 1;
	CallSession lastCall = null;
	int ringing = 0;
	private final LinkedBlockingQueue<Object[]> commands = new LinkedBlockingQueue<Object[]>();

	PhoneThread(QuariVia phone_) {
		setName("PhoneThread");
		setDaemon(true);
		phone = phone_;
		engine = phone.common;
		phoneEngine = new PhoneEngine(engine, this);
		// Index 0 is never a line, so lines run from 1 to maxLines. For example, maxLines 4 gives
		// length 5. A maxLines of 0 or below still gives one line.
		lines = new CallSession[Math.max(engine.maxLines, 1) + 1];
	}

	public void run() {
		engine.threadStarted("PhoneThread");
		while (!stopping) {
			try {
				// The 100 ms timeout lets tick run at least every 100 ms when no command comes. A
				// command is followed by a tick as well.
				Object[] c = commands.poll(100, TimeUnit.MILLISECONDS);
				// sendMessage boxes command and line as Integer, which these casts unbox.
				if (c != null) execute((Integer) c[0], (CallSession) c[1], (Integer) c[2], (String) c[3], (String) c[4]);
				phoneEngine.tick();
			} catch (Throwable e) {
				engine.logException(2, "phonethread", e);
			}
		}
	}

	// Queues a command for this thread.
	void sendMessage(int command, CallSession session, int line, String target, String extra) {
		// An unbounded LinkedBlockingQueue never blocks on add, so any thread may queue.
		commands.add(new Object[] {command, session, line, target, extra});
	}

	void sendCommand(int command, Object session, int line, String target, String extra) {
		// session must be a CallSession or null. Anything else throws ClassCastException in the
		// caller's thread.
		sendMessage(command, (CallSession) session, line, target, extra);
	}

	void execute(int command, CallSession session, int line, String target, String extra) {
		// API_SendChat and API_SendSIPMessage take this same lock, so their engine calls don't
		// interleave with a command.
		synchronized (phoneEngine) {
			// A session passed in wins. Otherwise the line's call is used, where -1 or 0 means the
			// current line.
			runCommand(command, session != null ? session : line(line), line, target, extra);
		}
	}

	private void runCommand(int command, CallSession cs, int line, String target, String extra) {
		// A call command with no call is logged and dropped, which lets the cases below use cs
		// without a null check.
		if (command >= CMD_ACCEPT && command <= CMD_INFO && cs == null) {
			engine.log(3, "WARNING,no call on line " + PhoneEngine2.intToStr(line));
			return;
		}
		switch (command) {
		case CMD_CALL:
			// A call always takes a new session; the one looked up for the line is dropped.
			cs = newSession(line);
			// statusId is passed unchanged, so only the status text changes.
			if (cs == null) setStatus(statusId, "No free line");
			else {
				// extra must not be null. "conference" marks a call that joins the conference.
				cs.conference = extra.equals("conference");
				phoneEngine.invite(cs, target);
			}
			break;
		case CMD_ACCEPT:
			phoneEngine.accept(cs);
			break;
		case CMD_REJECT:
			// target carries the SIP code, and one that is not a number gives 486.
			phoneEngine.reject(cs, PhoneEngine2.parseInt(target, 486), extra);
			break;
		case CMD_IGNORE:
			cs.ignored = true;
			lineStatus(cs);
			break;
		case CMD_FORWARD:
			phoneEngine.forward(cs, target);
			break;
		case CMD_HANGUP:
			// An empty reason keeps whatever discReason the call already had.
			if (extra.length() > 0) cs.discReason = extra;
			phoneEngine.hangup(cs);
			break;
		case CMD_HOLD:
		case CMD_UNHOLD:
			if (cs.connected()) phoneEngine.hold(cs, command == CMD_HOLD);
			break;
		case CMD_VIDEO:
			if (cs.connected()) phoneEngine.addVideo(cs, PhoneEngine2.parseInt(target, 3));
			break;
		case CMD_TRANSFER:
			phoneEngine.refer(cs, target);
			break;
		case CMD_INFO:
			phoneEngine.info(cs, extra, target);
			break;
		case CMD_REGISTER:
			phoneEngine.register(1, null, line, target, extra);
			break;
		case CMD_UNREGISTER:
			phoneEngine.register(0, null, line, target, extra);
			break;
		case CMD_OPTIONS:
			phoneEngine.options(target);
			break;
		case CMD_KEEPALIVE:
			phoneEngine.keepAlive(target);
			break;
		case CMD_CHAT:
			phoneEngine.message(target, extra, "");
			break;
		case CMD_COMPOSING:
			phoneEngine.isComposing(target);
			break;
		case CMD_SUBSCRIBE:
			phoneEngine.subscribeEach(extra, target, engine.presenceExpire);
			break;
		case CMD_UNSUBSCRIBE:
			// An empty target drops every subscription, while a named one is subscribed again with
			// expiry 0.
			if (target.length() > 0) phoneEngine.subscribeEach(extra, target, 0);
			else phoneEngine.unsubscribeAll();
			break;
		case CMD_PUBLISH:
			phoneEngine.publish(extra);
			break;
		default:
			engine.log(3, "WARNING,unknown command " + PhoneEngine2.intToStr(command));
		}
	}

	// The status goes to the window's status label, to API_GetStatus and to the event queue.
	void setStatus(int id, String text) {
		statusId = id;
		statusText = text;
		// registerStatus follows every status, not only registration ones. The one before the
		// change is kept in registerStatusPrev.
		engine.registerStatusPrev = engine.registerStatus;
		engine.registerStatus = id;
		engine.profileStatusText = text;
		phone.SetStatusText(text);
		engine.sendToApi("STATUS,-1," + text);
	}

	// A chat message arrives: to the event queue, and to the chat window of its sender.
	void chatReceived(String from, String text) {
		engine.sendToApi("CHAT," + from + "," + text.trim());
		phone.chatReceived(from, text);
	}

	// -----------------------------------------------------------------------
	// Lines
	// -----------------------------------------------------------------------

	// The call on a line; -1 (or 0) is the current line.
	CallSession line(int line) {
		// An out-of-range line gives null rather than an exception.
		if (line < 1) line = currentLine;
		return line < lines.length ? lines[line] : null;
	}

	// A line for a new call: the one asked for, else the current one, else the first free one.
	CallSession newSession(int line) {
		// Lines are tried in order: the asked one, then the current one, then the first free line
		// from 1 up. A finished call's line counts as free, and its session is replaced.
		int[] order = {line, currentLine};
		for (int l : order)
			if (l > 0 && l < lines.length && (lines[l] == null || !lines[l].active())) return lines[l] = new CallSession(this, l);
		for (int l = 1; l < lines.length; l++)
			if (lines[l] == null || !lines[l].active()) return lines[l] = new CallSession(this, l);
		return null;
	}

	CallSession newSession() { return newSession(-1); }

	List<CallSession> sessions() {
		List<CallSession> list = new ArrayList<CallSession>();
		for (CallSession cs : lines)
			if (cs != null && cs.active()) list.add(cs);
		return list;
	}

	CallSession findSession(String callId) {
		// Finished calls are found too, until their line is used again.
		for (CallSession cs : lines)
			if (cs != null && cs.callId.equals(callId)) return cs;
		return null;
	}

	// A call's state goes to the event queue, and to the status label when it is on the current
	// line.
	void lineStatus(CallSession cs) {
		engine.sendToApi("STATUS," + PhoneEngine2.intToStr(cs.line) + "," + cs.stateText());
		if (cs.line == currentLine) phone.SetStatusText(cs.stateText());
		ring();
	}

	// The ring follows the calls: a call that rings here rings, one that rings there rings back.
	void ring() {
		int want = 0;
		for (CallSession c : sessions())
			want = c.state == CallSession.INCOMING && !c.ignored ? 1 : c.state == CallSession.RINGING && want == 0 ? 2 : want;
		// Only a change starts or stops a sound, so repeated lineStatus calls don't restart it.
		if (want != ringing) ring(want > 0, want == 2);
		ringing = want;
	}

	void ring(boolean on, boolean outgoing) {
		WorkerThread w = new WorkerThread(engine);
		// With playRing 0 or below, the task runs with the ring off.
		w.ringOn = on && engine.playRing > 0;
		w.extra = outgoing ? "outgoingcall" : "";
		w.setupAndStart(engine, WorkerThread.TASK_PLAY_RINGTONE);
	}

	// The media starts in a task of its own.
	void startMedia(CallSession cs) {
		WorkerThread w = new WorkerThread(engine);
		w.mediaStream = cs;
		w.mode = 1;
		w.target = cs.remoteRtpHost + ":" + PhoneEngine2.intToStr(cs.remoteRtpPort);
		w.setupAndStart(engine, WorkerThread.TASK_START_MEDIA);
	}

	void finish(CallSession cs, String reason) {
		// A call is finished once, so the counters count it once.
		if (cs.state == CallSession.FINISHED) return;
		// Only a call that was connected at some point counts as successful.
		if (cs.connectTime > 0) engine.allSuccCallCount++;
		engine.allCallCount++;
		cs.state = CallSession.FINISHED;
		cs.discReason = reason;
		cs.endTime = PhoneEngine2.nowMillis();
		cs.answer2xx = "";
		cs.stopMedia();
		if (cs.rtpSocket != null) cs.rtpSocket.close();
		// lastCall feeds API_GetLastCallDetails and API_GetDiscReasonText.
		lastCall = cs;
		lineStatus(cs);
	}

	boolean hasCallInProgressExcept(CallSession other) {
		for (CallSession cs : sessions())
			if (cs != other) return true;
		return false;
	}

	boolean hasCallInProgress() { return sessions().size() > 0; }
	boolean hasCallInSpeaking() { return getConnectedCallCount() > 0; }

	// 0 no call, 1 a call rings or is being set up, 2 in a call.
	int getInCallState() { return hasCallInSpeaking() ? 2 : hasCallInProgress() ? 1 : 0; }

	int getConnectedCallCount() {
		int n = 0;
		for (CallSession cs : sessions())
			if (cs.connected()) n++;
		return n;
	}
}
