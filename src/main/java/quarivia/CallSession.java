package quarivia;

import java.net.DatagramSocket;

/**
 * One call: its SIP dialog, which the PhoneEngine runs, and its media, which new__3 starts.
 */
public class CallSession {
	static final int CALLING = 1, TRYING = 2, RINGING = 3, INCOMING = 4, EARLY = 7, CONNECTING = 11, CONNECTED = 12, HOLD = 13, HELD = 14,
			DISCONNECTING = 15, FINISHED = 16;

	PhoneEngine phoneEngine = null;
	PhoneEngine2 engine = null;
	PhoneEngine2 context = null;
	PhoneThread phoneThread = null;
	Object settings = null;
	int state = 0;
	int line = 0;
	int endpointId = 0;
	String endpointName = "";
	String displayName = "";
	boolean incoming = false;
	boolean muted = false;
	int aecStatus = 0;

	// The dialog: for an incoming call the local side is the To of the INVITE.
	String callId = "";
	String localTag = "";
	String remoteTag = "";
	String localUri = "";
	String remoteUri = "";
	String remoteTarget = "";
	String routeSet = "";
	String extraHeaders = "";
	int localCseq = 0;
	String invite = "";
	String lastSent = "";
	String lastReceived = "";
	String replyHost = "";
	int replyPort = 0;
	PhoneEngine.Transaction inviteTransaction = null;
	String answer2xx = "";
	long next2xx = 0;
	int interval2xx = PhoneEngine.T1;

	// The media that the offer and the answer agreed.
	DatagramSocket rtpSocket = null;
	int localRtpPort = 0;
	String remoteSdp = "";
	String remoteRtpHost = "";
	int remoteRtpPort = 0;
	int payload = -1;
	int dtmfPayload = -1;

	String discReason = "";
	long startTime = 0;
	long connectTime = 0;
	long endTime = 0;

	CallSession(PhoneThread thread, int line_) {
		phoneThread = thread;
		phoneEngine = thread.phoneEngine;
		engine = context = thread.engine;
		line = line_;
		endpointId = line_;
		startTime = PhoneEngine2.nowMillis();
	}

	boolean active() {
		return state > 0 && state < FINISHED;
	}

	boolean connected() {
		return state >= CONNECTED && state <= HELD;
	}

	String stateText() {
		switch (state) {
		case CALLING: return "Calling " + endpointName + "...";
		case TRYING: return "Trying " + endpointName + "...";
		case RINGING: return "Ringing " + endpointName + "...";
		case INCOMING: return "Incoming call from " + (displayName.length() > 0 ? displayName : endpointName);
		case EARLY: return "Early media " + endpointName;
		case CONNECTING: return "Connecting " + endpointName + "...";
		case CONNECTED: return "Speaking with " + endpointName;
		case HOLD: return "On hold " + endpointName;
		case HELD: return "Held by " + endpointName;
		case DISCONNECTING: return "Hanging up...";
		case FINISHED: return "Call finished" + (discReason.length() > 0 ? " (" + discReason + ")" : "");
		default: return "Idle";
		}
	}

	// The media of the call starts here; the call audio issue fills it in.
	int new__3(int mode, String target) { return -1; }

	boolean processRtp(String host, int port, byte[] buf, int len) { return false; }
}
