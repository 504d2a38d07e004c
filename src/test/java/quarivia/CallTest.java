/*
 * Drives real SIP calls between PhoneApi and a sipp process on loopback: outgoing and incoming
 * calls, reject, ignore, cancel, hold, transfer, two lines at once, and a G.722.1 call. Each test
 * starts a phone and sipp through one of the helpers (callee, caller, canceller) or sets them up
 * itself, then waits on line states with Sipp.waitLine and checks sipp's exit code and message log
 * afterwards. stop tears down both after every test, so each test gets fresh processes and a fresh
 * temp directory.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Calls through PhoneApi with sipp as callee or caller on 127.0.0.1. Needs sipp and a display. */
class CallTest {

	@TempDir
	Path dir;

	PhoneApi api;
	Sipp sipp;

	@AfterEach
	void stop() {
		// The stack is stopped before sipp, and each is skipped if the test never created it.
		if (api != null) api.stopStack(true);
		if (sipp != null) sipp.process.destroy();
	}

	/** A phone whose server is a sipp callee. */
	void callee(int calls) throws Exception {
		int port = Sipp.freePort();
		// -m makes sipp exit after that many calls, which is why tests can assert that exit()
		// returns 0.
		sipp = new Sipp(dir, "callee", port, "-m", Integer.toString(calls), "-key", "codec", "8", "-key", "codecname", "PCMA");
		api = Sipp.phone(dir, "serveraddress", "127.0.0.1:" + port, "username", "alice");
	}

	/** A phone on its own port, rung by a sipp caller. */
	void caller(int calls) throws Exception {
		int phonePort = Sipp.freePort();
		api = Sipp.phone(dir, "signalingport", Integer.toString(phonePort));
		// sipp's -s sets the user it calls, -m the number of calls and -l keeps only one call open
		// at a time.
		sipp = new Sipp(dir, "caller", Sipp.freePort(), "127.0.0.1:" + phonePort, "-s", "5000", "-m", Integer.toString(calls), "-l", "1");
	}

	/** A phone on its own port, rung by a sipp caller that sends its INVITE again, then cancels (-nr: else
	 * sipp takes the 180 that answers the repeated INVITE for a retransmission and sends it once more). */
	void canceller() throws Exception {
		int phonePort = Sipp.freePort();
		api = Sipp.phone(dir, "signalingport", Integer.toString(phonePort));
		sipp = new Sipp(dir, "canceller", Sipp.freePort(), "127.0.0.1:" + phonePort, "-s", "5000", "-m", "1", "-nr");
	}

	@Test
	void outgoingCallsAreAnsweredAndEndedFromEitherSide() throws Exception {
		callee(2);
		assertTrue(api.call(-1, "1000"));
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000));
		assertEquals("Speaking with 1000", api.getLineStatusText(1));
		assertTrue(api.hangup());
		assertTrue(Sipp.waitLine(api, 1, CallSession.FINISHED, 3000));

		assertTrue(api.call(-1, "2000"));
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000));
		// This call is not hung up by the test, so the callee scenario ends it, and the status
		// names the peer as the cause.
		assertTrue(Sipp.waitLine(api, 1, CallSession.FINISHED, 6000));
		assertEquals("Call finished (Call finished by peer)", api.getLineStatusText(1));
		assertEquals(0, sipp.exit());
		// The request URI carries the number dialled and the server's host.
		assertTrue(sipp.messages().contains("INVITE sip:2000@127.0.0.1"));
	}

	@Test
	void anIncomingCallIsAccepted() throws Exception {
		caller(1);
		assertTrue(Sipp.waitLine(api, 1, CallSession.INCOMING, 5000));
		assertEquals("Sipp Caller", api.getCallerIdEx(1, 1));
		assertTrue(api.acceptCall(1));
		// After the call is accepted, the sipp caller ends it.
		assertTrue(Sipp.waitLine(api, 1, CallSession.FINISHED, 5000));
		assertEquals("Call finished (Call finished by peer)", api.getLineStatusText(1));
		assertEquals(0, sipp.exit());
	}

	@Test
	void anIncomingCallIsRejectedWith486() throws Exception {
		caller(1);
		assertTrue(Sipp.waitLine(api, 1, CallSession.INCOMING, 5000));
		assertTrue(api.rejectCall(1));
		assertTrue(Sipp.waitLine(api, 1, CallSession.FINISHED, 3000));
		assertEquals(0, sipp.exit());
		assertTrue(sipp.messages().contains("SIP/2.0 486 Busy Here"));
	}

	@Test
	void holdAndUnholdSendReinvites() throws Exception {
		callee(1);
		api.call(-1, "1000");
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000));
		assertTrue(api.hold(1, true));
		Thread.sleep(500);
		assertEquals(1, api.isOnHold(1));
		// holdChange flips the line back off hold.
		assertTrue(api.holdChange(1));
		Thread.sleep(500);
		assertEquals(0, api.isOnHold(1));
		api.hangup();
		assertEquals(0, sipp.exit());
		String log = sipp.messages();
		// sendonly must come first and sendrecv after it, showing both re-INVITEs in order.
		assertTrue(log.indexOf("a=sendonly") > 0 && log.indexOf("a=sendrecv", log.indexOf("a=sendonly")) > 0);
	}

	@Test
	void aTransferSendsReferAndLeavesTheCall() throws Exception {
		callee(1);
		api.call(-1, "1000");
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000));
		assertTrue(api.transfer(1, "3000"));
		assertTrue(Sipp.waitLine(api, 1, CallSession.FINISHED, 3000));
		assertEquals(0, sipp.exit());
		assertTrue(sipp.messages().contains("Refer-To: <sip:3000@127.0.0.1>"));
		// The TRANSFER event carries the status line the phone got back.
		assertTrue(api.pollMessage().contains("TRANSFER,1,SIP/2.0 200 OK"));
	}

	@Test
	void twoCallsAtOnceHaveAnRtpPortEachAndAudio() throws Exception {
		int port = Sipp.freePort(), rtp = Sipp.freePort();
		sipp = new Sipp(dir, "callee", port, "-m", "2", "-rtp_echo", "-mp", Integer.toString(Sipp.freePort()), "-key", "codec", "8", "-key", "codecname", "PCMA");
		// rtpport sets the base RTP port; a second call takes the port two above it, as checked
		// below.
		api = Sipp.phone(dir, "serveraddress", "127.0.0.1:" + port, "username", "alice", "rtpport", Integer.toString(rtp));
		assertTrue(api.call(1, "1000") && api.call(2, "2000"));
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000) && Sipp.waitLine(api, 2, CallSession.CONNECTED, 5000));
		String audio = "codec:PCMA/8000,sent:[1-9]\\d*,received:[1-9].*";
		// Polls for up to 50 × 50 ms until both lines have sent and received at least one packet.
		for (int i = 0; i < 50 && !(api.getRtpStat(1).matches(audio) && api.getRtpStat(2).matches(audio)); i++)
			Thread.sleep(50);
		for (int line = 1; line <= 2; line++)
			assertTrue(api.getRtpStat(line).matches(audio), api.getRtpStat(line));
		api.hangupLine(0);
		assertTrue(sipp.messages().contains("m=audio " + rtp + " ") && sipp.messages().contains("m=audio " + (rtp + 2) + " "));
	}

	/** The stand-in codec fails every frame: nothing goes out, what comes in plays as silence, and the call goes on. */
	@Test
	void aG7221CallCodesThroughTheCodec() throws Exception {
		int port = Sipp.freePort(), rtp = Sipp.freePort();
		sipp = new Sipp(dir, "callee", port, "-m", "1", "-mp", Integer.toString(Sipp.freePort()), "-key", "codec", "115", "-key", "codecname", "G7221");
		api = Sipp.phone(dir, "serveraddress", "127.0.0.1:" + port, "username", "alice", "use_g7221", "1", "g7221payload", "115", "rtpport", Integer.toString(rtp),
				"loglevel", "3", "canlogtofile", "1");
		assertTrue(api.call(-1, "1000"));
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000));
		try (DatagramSocket s = new DatagramSocket()) {
			// 72 bytes are a 12-byte RTP header (version 2, payload type 115, sequence i in the
			// low octet) plus 60 bytes of payload.
			byte[] p = new byte[72];
			p[0] = (byte) 0x80;
			p[1] = 115;
			for (int i = 0; i < 5; i++) {
				p[3] = (byte) i;
				s.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), rtp));
			}
		}
		boolean logged = false;
		// The log is reread for up to 2.5 s until both the encode and decode failures show up.
		for (int i = 0; i < 50 && !logged; i++) {
			Thread.sleep(50);
			String log = new String(Files.readAllBytes(dir.resolve(".quarivia/quarivia_log.txt")));
			logged = log.contains("ERROR,invalid pcm to G7221 packet length2 -1") && log.contains("ERROR,invalid G7221 to pcm packet length 2 -1");
		}
		assertTrue(logged);
		// Five packets came in and none went out, yet the line stays connected.
		assertTrue(api.getRtpStat(1).startsWith("codec:G7221/16000,sent:0,received:5"), api.getRtpStat(1));
		assertEquals(CallSession.CONNECTED, api.getLineStatus(1));
		api.hangup();
		// The offer maps payload 115 to G7221/16000 with a 24000 bit rate.
		assertTrue(sipp.messages().contains("a=rtpmap:115 G7221/16000\r\na=fmtp:115 bitrate=24000"));
	}

	@Test
	void linesMapToCallIdsAndAnEmptyNumberIsRefused() throws Exception {
		callee(1);
		// A number that is only blank is refused, and the refusal is shown in label5.
		assertFalse(api.call(-1, " "));
		assertEquals("No target found", api.stack.label5.getText());
		assertTrue(api.setLine(2));
		api.call(-1, "1000");
		assertTrue(Sipp.waitLine(api, 2, CallSession.CONNECTED, 5000));
		String callId = api.lineToCallId(2);
		assertTrue(callId.length() > 0);
		assertEquals(2, api.callIdToLine(callId));
		// An unknown call id maps to -1, and an idle line maps to an empty id.
		assertEquals(-1, api.callIdToLine("nosuchcall"));
		assertEquals("", api.lineToCallId(1));
		api.hangupLine(2);
		assertEquals(0, sipp.exit());
	}

	@Test
	void anIgnoredCallStopsRingingAndIsLeftUnansweredUntilTheCallerGivesUp() throws Exception {
		canceller();
		assertTrue(Sipp.waitLine(api, 1, CallSession.INCOMING, 5000));
		// Ignoring stops the ringing but leaves the call unanswered, so the line only finishes
		// once sipp cancels.
		assertTrue(api.ignoreCall(1));
		Thread.sleep(500);
		assertEquals("Ignored", api.getLineStatusText(1));
		assertNull(api.stack.ringThread);
		assertTrue(Sipp.waitLine(api, 1, CallSession.FINISHED, 5000));
		assertEquals(0, sipp.exit());
	}

	@Test
	void aRepeatedInviteGetsTheCallsLastAnswerAgain() throws Exception {
		canceller(); // the 180 while it rings, the 487 once it has ended
		assertTrue(Sipp.waitLine(api, 1, CallSession.FINISHED, 6000));
		assertEquals(0, sipp.exit());
		String events = api.pollMessage(), finished = "STATUS,1,Call finished (Call cancelled by peer)";
		// The repeated INVITE must not add a second "finished" status, so the text appears exactly
		// once.
		assertTrue(events.contains(finished) && events.indexOf(finished) == events.lastIndexOf(finished), events);
	}

	@Test
	void theStatusOfALineIsItsCallsAndThatOfMinusOneTheRegistrations() throws Exception {
		callee(1);
		// The registration status is taken before the call; a call must leave it unchanged.
		String registration = api.getStatusText(-1);
		api.call(-1, "1000");
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000));
		assertEquals("Speaking with 1000", api.getStatusText(1));
		assertEquals(CallSession.CONNECTED, api.getStatusId(1));
		assertEquals(registration, api.getStatusText(-1));
		api.hangup();
		assertEquals(0, sipp.exit());
	}
}
