package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Video in a call through PhoneApi, with a sipp callee on 127.0.0.1. The video module is 3 (outside
 * the phone), so the tasks report ffmpeg and ffplay and start neither. Needs sipp and a display.
 */
class VideoTest {

	@TempDir
	Path dir;

	PhoneApi api;
	Sipp sipp;
	int media;

	@AfterEach
	void stop() {
		if (api != null) api.stopStack(true);
		if (sipp != null) sipp.process.destroy();
	}

	/** A call to a sipp callee running scenario; its video port is 2 above its audio port. */
	void call(String scenario) throws Exception {
		int port = Sipp.freePort();
		media = Sipp.freePort();
		// -mp sets sipp's audio port. The video-callee scenario answers with video on media + 2.
		sipp = new Sipp(dir, scenario, port, "-m", "1", "-mp", Integer.toString(media), "-key", "codec", "8", "-key", "codecname", "PCMA");
		api = Sipp.phone(dir, "serveraddress", "127.0.0.1:" + port, "username", "alice", "has_video", "true", "video_module", "3", "video_quality", "3");
		api.call(-1, "1000");
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000));
	}

	/** The events that came until one holds wanted (at most 5 s). */
	String events(String wanted) throws Exception {
		String all = "";
		// At most 50 polls. If wanted never comes, everything so far is returned and the caller's
		// check fails.
		for (int i = 0; i < 50 && !all.contains(wanted); i++)
			all += api.pollSync();
		return all;
	}

	@Test
	void addVideoSendsToThePeersVideoPortAsItsAnswerAllows() throws Exception {
		call("video-callee");
		assertTrue(api.addVideo(1, 3, 0));
		// The expected START event carries the peer's video port, media + 2, taken from sipp's
		// answer.
		String start = "VIDEO,START,3,3," + api.lineToCallId(1) + ",127.0.0.1," + (media + 2) + ",H264,96,3,150,150,10,15,320,240,"
				+ "Z0LAHtkDxWhAAAADAEAAAAwDxYuS,baseline,yuv420p,3.0,1,";
		assertTrue(events(start).contains(start));
		assertTrue(sipp.messages().contains("m=video "));
	}

	@Test
	void hangupStopsTheVideo() throws Exception {
		call("video-callee");
		api.addVideo(1, 3, 0);
		// Waits for the video to start before hanging up, so the STOP events below follow a
		// started video.
		events("VIDEO,START,2,");
		String callId = api.lineToCallId(1);
		api.hangup();
		String stop = events("VIDEO,STOP,2,0," + callId);
		// The wait stops once STOP with 2 arrives, so STOP with 3 must already be among the events
		// collected.
		assertTrue(stop.contains("VIDEO,STOP,3,0," + callId) && stop.contains("VIDEO,STOP,2,0," + callId));
		assertEquals(0, sipp.exit());
	}

	@Test
	void anAnswerWithoutVideoLeavesTheCallAsItWas() throws Exception {
		call("callee");
		assertTrue(api.addVideo(1, 3, 0));
		// Gives the answer without video time to arrive. No START may follow it, the line must
		// stay connected, and a second addVideo must still be accepted.
		Thread.sleep(1000);
		assertFalse(api.pollMessage().contains("VIDEO,START"));
		assertEquals(CallSession.CONNECTED, api.getLineStatus(1));
		assertTrue(api.addVideo(1, 3, 0));
	}
}
