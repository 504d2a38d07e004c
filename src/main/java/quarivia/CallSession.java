package quarivia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * One call: its SIP dialog, which the PhoneEngine runs, and its media, which startMedia starts.
 */
public class CallSession {
	/**
	 * active() and connected() compare these numbers as ranges, so their order matters. Every
	 * state above 0 and below FINISHED is a live call, and CONNECTED to HELD is a call with media.
	 */
	static final int CALLING = 1, TRYING = 2, RINGING = 3, INCOMING = 4, EARLY = 7, CONNECTING = 11, CONNECTED = 12, HOLD = 13, HELD = 14,
			DISCONNECTING = 15, FINISHED = 16;

	PhoneEngine phoneEngine = null;
	PhoneEngine2 engine = null;
	PhoneEngine2 context = null;
	PhoneThread phoneThread = null;
	CallSettings settings = new CallSettings();
	int state = 0;
	int line = 0;
	int endpointId = 0;
	String endpointName = "";
	String displayName = "";
	boolean incoming = false;
	boolean muted = false;
	boolean speakerMuted = false;
	// In the conference: what it sends is the microphone mixed with what the other calls in it receive.
	boolean conference = false;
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
	String codec = "";
	int payload = -1;
	int dtmfPayload = -1;
	VideoEndpoint video = null;

	// RTP (RFC 3550): what is sent and received, and the events (RFC 4733) that came in.
	AudioPlayer player = null;
	AudioRecorder recorder = null;
	AEC aec = null;
	/**
	 * RFC 3550 starts the sequence number, timestamp and SSRC at random values for each call.
	 */
	int rtpSeq = (int) (Math.random() * 65536);
	int rtpTs = (int) (Math.random() * 65536);
	int ssrc = (int) (Math.random() * Integer.MAX_VALUE);
	/**
	 * Set to -1 until the first packet arrives, so that packet is not counted as a gap.
	 */
	int lastSeq = -1;
	int lastDtmfTs = -1;
	int sentPackets = 0;
	int receivedPackets = 0;
	int lostPackets = 0;

	// The recording: both directions mixed, each sample at its time since the start.
	short[] recording = null;
	int recordLength = 0;
	long recordStart = 0;
	String recordFile = "";

	String discReason = "";
	// Ignore: the call rings no more and is left unanswered until the caller gives up.
	boolean ignored = false;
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
		case INCOMING: return ignored ? "Ignored" : "Incoming call from " + (displayName.length() > 0 ? displayName : endpointName);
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

	// -----------------------------------------------------------------------
	// Media
	// -----------------------------------------------------------------------

	// Starts the media that the offer and the answer agreed: the echo canceller when the settings
	// ask for it (aec, or the native one: aec_orig=hardware), the player, the recorder and the RTP
	// reader.
	int startMedia(int mode, String target) {
		// Returns -1 when media already runs or when the socket, the codec or the peer's port is
		// still missing.
		if (player != null || rtpSocket == null || codec.length() < 1 || remoteRtpPort < 1) return -1;
		if (engine.aec > 0 || engine.aecNative > 0) {
			aec = new AEC(this, engine, "call");
			aec.setup(1, engine.denoise, engine.agc, 1, engine.silenceSupress, 1.0f, 8000, AudioRecorder.FRAME);
			aec.start();
		}
		player = new AudioPlayer(this);
		recorder = new AudioRecorder(this);
		player.start();
		recorder.start();
		Thread reader = new Thread("RTP") {
			public void run() {
				byte[] b = new byte[2048];
				try {
					while (state < FINISHED) {
						DatagramPacket p = new DatagramPacket(b, b.length);
						rtpSocket.receive(p);
						processRtp(p.getAddress().getHostAddress(), p.getPort(), b, p.getLength());
					}
				} catch (Throwable e) {
					// Errors after the call reached FINISHED are not logged.
					if (state < FINISHED) engine.logException(3, "rtp read", e);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		// With voiceRecording set, every call records under the default file name.
		if (engine.voiceRecording > 0) recordStart("");
		engine.log(3, "EVENT,media started on line " + PhoneEngine2.intToStr(line) + " with " + codec + " to " + target);
		return 1;
	}

	// The player and the recorder close their devices in tasks of their own.
	void stopMedia() {
		// The video and the recording end first, so the recording is written before the devices
		// close.
		stopVideo(0);
		recordStop();
		if (aec != null) aec.finished = true;
		if (player != null) closeTask(WorkerThread.TASK_AUDIO_CLOSE_PLAYER);
		if (recorder != null) closeTask(WorkerThread.TASK_AUDIO_CLOSE_RECORDER);
	}

	void closeTask(int task) {
		WorkerThread w = new WorkerThread(engine);
		w.player = player;
		w.recorder = recorder;
		w.setupAndStart(engine, task);
	}

	// An RTP packet: audio goes to the player, a telephone-event to the event queue.
	boolean processRtp(String host, int port, byte[] b, int len) {
		// A valid packet has at least the 12-byte fixed header and RTP version 2 in its top two
		// bits.
		if (len < 12 || (b[0] & 0xc0) != 0x80) return false;
		int pt = b[1] & 0x7f;
		int seq = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
		int ts = ((b[4] & 0xff) << 24) | ((b[5] & 0xff) << 16) | ((b[6] & 0xff) << 8) | (b[7] & 0xff);
		// The CSRC count in the low four bits adds 4 bytes each. For example, b[0] = 0x82 puts the
		// payload at byte 20.
		int off = 12 + (b[0] & 0x0f) * 4;
		// An extension adds its 4-byte header plus its length in 32-bit words.
		if ((b[0] & 0x10) != 0 && len >= off + 4) off += 4 + (((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff)) * 4;
		// With the padding bit set, the last byte tells how many bytes to drop from the end.
		if ((b[0] & 0x20) != 0) len -= b[len - 1] & 0xff;
		if (off >= len) return false;
		// The difference is taken mod 65536, so a wrap still counts as one step: lastSeq 65535
		// followed by seq 0 gives a gap of 1.
		int gap = lastSeq < 0 ? 1 : (seq - lastSeq) & 0xffff;
		lastSeq = seq;
		// Event packets also move lastSeq, so they do not show up later as lost audio.
		if (pt == dtmfPayload) {
			dtmfEvent(b[off], (b[off + 1] & 0x80) != 0, ts);
			return true;
		}
		// Packets of any other payload type, or any that arrive before the player exists, are
		// dropped.
		if (pt != payload || player == null) return false;
		receivedPackets++;
		// A gap of 50 or more, or 0, counts as a restart or a reorder: nothing is counted as lost.
		// Any smaller gap queues a single lost marker.
		if (gap > 1 && gap < 50) {
			lostPackets += gap - 1;
			AudioPacket lost = new AudioPacket(null, 0, ts);
			lost.lost = true;
			player.add(lost);
		}
		// The payload is copied because the reader reuses b for the next packet.
		AudioPacket p = new AudioPacket(Arrays.copyOfRange(b, off, len), len - off, ts);
		p.marker = (b[1] & 0x80) != 0;
		player.add(p);
		return true;
	}

	// The end of an event reaches the event queue once: DTMF,line,digit.
	void dtmfEvent(byte event, boolean end, int ts) {
		// The end packet of an event comes three times with the same timestamp, so the timestamp
		// lets only the first one through. Values above 15 have no digit.
		if (!end || ts == lastDtmfTs || event < 0 || event > 15) return;
		lastDtmfTs = ts;
		engine.sendToApi("DTMF," + PhoneEngine2.intToStr(line) + "," + "0123456789*#ABCD".charAt(event));
	}

	/**
	 * The send is synchronized so that audio and DTMF senders do not interleave sequence numbers.
	 */
	synchronized void sendRtp(int pt, byte[] data, int len, int timestamp, boolean marker) {
		try {
			byte[] b = new byte[12 + len];
			b[0] = (byte) 0x80;
			b[1] = (byte) (pt | (marker ? 0x80 : 0));
			b[2] = (byte) (rtpSeq >> 8);
			b[3] = (byte) rtpSeq;
			for (int i = 0; i < 4; i++) {
				// The timestamp and the SSRC go out most significant byte first, as RTP requires.
				b[4 + i] = (byte) (timestamp >> (24 - 8 * i));
				b[8 + i] = (byte) (ssrc >> (24 - 8 * i));
			}
			System.arraycopy(data, 0, b, 12, len);
			rtpSeq = (rtpSeq + 1) & 0xffff;
			// Transport 3 and higher carry RTP inside the tunnel instead of over UDP.
			if (phoneEngine.transport >= 3)
				engine.tunnelSession.sendRtp(this, b);
			else
				rtpSocket.send(new DatagramPacket(b, b.length, InetAddress.getByName(remoteRtpHost), remoteRtpPort));
			sentPackets++;
		} catch (Throwable e) {
			if (state < FINISHED) engine.logException(4, "rtp send", e);
		}
	}

	// RFC 4733: five packets of the event, 20 ms apart, then three that end it, all with the
	// timestamp of its start.
	void sendDtmf(char digit) {
		int event = "0123456789*#ABCD".indexOf(Character.toUpperCase(digit));
		if (event < 0) return;
		int start = rtpTs;
		for (int i = 1; i <= 8; i++) {
			// Duration is counted in 8000 Hz timestamp units, 160 for each 20 ms. Packets 1 to 5
			// carry 160 to 800, and the three end packets repeat 800.
			int duration = Math.min(i, 5) * 160;
			// The second byte holds the end bit (from packet 6 on) and volume 10. Only the first
			// packet sets the marker.
			sendRtp(dtmfPayload, new byte[] {(byte) event, (byte) ((i > 5 ? 0x80 : 0) | 10), (byte) (duration >> 8), (byte) duration}, 4, start, i == 1);
			PhoneEngine2.sleepMs(20);
		}
	}

	// -----------------------------------------------------------------------
	// Video, which addVideo adds: ffmpeg sends it, ffplay shows it; the engine's videoEndpoint is
	// the call whose video runs
	// -----------------------------------------------------------------------

	// The answer to the re-INVITE: a port and a codec of this phone start the video, else it is
	// dropped.
	void videoAnswered() {
		// A video that already runs for this call is left as it is.
		if (video == null || engine.videoEndpoint == video) return;
		if (video.remotePort > 0 && video.codec.length() > 0) {
			startVideo();
			return;
		}
		engine.log(3, "EVENT,video refused on line " + PhoneEngine2.intToStr(line));
		video.stopReceiving();
		video = null;
	}

	// ffmpeg sends to the peer's video port; ffplay plays the SDP file of the receiver's player
	// port (video_port_ffplaylisten, else the video port + 2). The video module (video_module) 3
	// runs outside: the tasks only report it.
	void startVideo() {
		engine.videoEndpoint = video;
		engine.videoCallId = callId;
		engine.videoHandler = engine.videoPlatform;
		engine.videoSendType = video.type;
		engine.videoTargetIp = video.remoteHost;
		engine.videoTargetPort = video.remotePort;
		// ffplay listens on its own port, apart from the port that receives the video.
		engine.videoLocalPort = engine.videoPortFfplayListen > 0 ? engine.videoPortFfplayListen : video.localPort + 2;
		engine.sendVideoCodec = engine.receiveVideoCodec = video.codec;
		video.peerId = endpointName;
		video.peerLabel = displayName;
		video.description = video.codec + " to " + video.getSendAddress();
		video.receiver = new VideoReceiver(video, engine.videoLocalPort);
		engine.handleVideoRequest(video, 2, "", "play");
		new WorkerThread(engine, WorkerThread.TASK_START_FFMPEG);
		new WorkerThread(engine, WorkerThread.TASK_START_FFPLAY);
	}

	// Hangup or stopVideo: ffmpeg and ffplay stop (mode as they report it) and the port closes.
	void stopVideo(int mode) {
		if (video == null) return;
		if (engine.videoEndpoint == video) {
			new WorkerThread(engine, WorkerThread.TASK_STOP_FFMPEG, mode);
			new WorkerThread(engine, WorkerThread.TASK_STOP_FFPLAY, mode);
			engine.videoEndpoint = null;
		}
		video.stopReceiving();
		video = null;
	}

	// -----------------------------------------------------------------------
	// Recording
	// -----------------------------------------------------------------------

	// fileName empty: recordings/<prefix>yyyyMMdd_HHmmss_<peer>.wav in the work folder.
	synchronized void recordStart(String fileName) {
		if (fileName.length() < 1) {
			String dir = engine.workDir + "recordings" + File.separator;
			engine.addDirectory(dir);
			fileName = dir + engine.voiceRecFilenamePrefix + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + endpointName.replaceAll("[^A-Za-z0-9.+-]", "") + ".wav";
		}
		recordFile = fileName;
		// The buffer starts at 60 s of 8000 Hz samples (480000) and grows as needed.
		recording = new short[8000 * 60];
		recordLength = 0;
		recordStart = PhoneEngine2.nowMillis();
	}

	// Adds pcm to the recording at its time since the start.
	synchronized void record(byte[] pcm, int len) {
		if (recording == null) return;
		// Milliseconds times 8 gives the sample index at 8000 Hz: 1500 ms is sample 12000.
		int at = (int) ((PhoneEngine2.nowMillis() - recordStart) * 8);
		// The buffer doubles, or grows just enough when doubling would still be too small.
		if (at + len / 2 > recording.length) recording = Arrays.copyOf(recording, Math.max(recording.length * 2, at + len / 2));
		for (int i = 0; i < len / 2; i++)
			recording[at + i] = (short) Math.max(-32768, Math.min(32767, recording[at + i] + ByteUtil.getShort(pcm, i * 2, false)));
		// The length is the furthest sample written; an earlier write never shortens it.
		recordLength = Math.max(recordLength, at + len / 2);
	}

	// Writes the recording as a WAV file (8000 Hz, 16 bit, mono), and posts it to
	// voicerechttp_addr (else voicerecftp_addr) when one is set.
	synchronized void recordStop() {
		if (recording == null) return;
		try {
			byte[] b = AudioDevice.toBytes(Arrays.copyOf(recording, recordLength));
			// The stream length is given in frames, one frame per mono sample.
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), AudioDevice.FORMAT, recordLength), AudioFileFormat.Type.WAVE, new File(recordFile));
			engine.lastRecFile = recordFile;
			engine.log(3, "EVENT,recording saved to " + recordFile);
			if (engine.httpUploadUrl.length() > 0 || engine.altHttpUploadUrl.length() > 0) {
				String user = phoneEngine.username;
				// From and to: on an incoming call the peer is the caller, otherwise this user is.
				new HttpUploader(recordFile, "", engine, engine.uploadKeepMode, callId, user, incoming ? endpointName : user, incoming ? user : endpointName).start();
			}
		} catch (Throwable e) {
			engine.logException(2, "recording", e);
		}
		// Cleared even when writing failed, so a second stop writes nothing.
		recording = null;
	}
}
