/*
 * Checks audio handling on a bare CallSession that has no SIP peer. The tests cover how a
 * recording queue trims itself when it overflows, how a play queue thread that is waiting for
 * packets ends at shutdown, and how the Java echo canceller, given 16-bit little-endian frames,
 * removes a delayed, halved copy of the played signal. Static PhoneEngine2.platformType is set to
 * 1 by the echo tests and stays set for the rest of the JVM.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import org.junit.jupiter.api.Test;

/** The audio queues' overflow and the echo canceller's Java path. Needs a display. */
class AudioProcessingTest {

	CallSession call(int state) {
		QuariVia phone = new QuariVia();
		phone.common = new PhoneEngine2();
		phone.common.init(phone);
		CallSession cs = new CallSession(new PhoneThread(phone), 1);
		cs.state = state;
		return cs;
	}

	@Test
	void aFullQueueDropsItsOldestPackets() {
		CallSession cs = call(CallSession.CONNECTED);
		// With a limit of 30, all 31 packets are still accepted; trimming starts with the next
		// add.
		cs.engine.maxQueueSize = 30;
		AudioQueue q = new AudioQueue(null, new AudioRecorder(cs), AudioQueue.TYPE_REC_SEND);
		for (int i = 1; i <= 31; i++)
			assertTrue(q.addPacket(new AudioPacket(new byte[10], 10, i)));
		assertEquals(31, q.getPacketCount());
		// the first overflow of a connected call drops a third, the oldest first
		q.addPacket(new AudioPacket(new byte[10], 10, 32));
		// Packets 1–10 are dropped and 11–32 stay, which makes 22.
		assertEquals(22, q.getPacketCount());
		assertEquals(11, ((AudioPacket) q.packets.get(0)).timestamp);

		// before the call connects, only the newest 4 are kept
		cs.state = CallSession.RINGING;
		for (int i = 33; i <= 42; i++)
			q.addPacket(new AudioPacket(new byte[10], 10, i));
		// Timestamps 38 through 42 are what remain.
		assertEquals(5, q.getPacketCount());
		assertEquals(38, ((AudioPacket) q.packets.get(0)).timestamp);
	}

	@Test
	void aPlayQueueThatWaitsForPacketsStopsAtShutdown() throws Exception {
		// The thread is started with no packets, so it blocks until shutdown wakes it.
		AudioPlayQueue q = new AudioPlayQueue(new AudioPlayer(call(CallSession.CONNECTED)));
		q.start();
		// Waits up to 100 × 20 ms for the thread to block, so that shutdown is tested against a
		// waiting thread.
		for (int i = 0; i < 100 && q.getState() != Thread.State.WAITING; i++)
			Thread.sleep(20);
		q.shutdown();
		// If shutdown did not wake the thread, join would time out after 1 s and isAlive would
		// stay true.
		q.join(1000);
		assertFalse(q.isAlive());
	}

	@Test
	void theJavaEchoCancellerTakesOutTheEchoOfWhatIsPlayed() {
		CallSession cs = call(CallSession.CONNECTED);
		cs.engine.aecFilterLength = 1920;
		// Static field, so the value outlives this test.
		PhoneEngine2.platformType = 1;
		AEC aec = new AEC(cs, cs.engine, "test");
		// 320 bytes are 160 16-bit samples, which is 20 ms at 8000 Hz and matches the frames fed
		// below.
		aec.setup(1, 0, 0, 1, 0, 1.0f, 8000, 320);
		aec.initialized = true;
		// Both flags are set by hand so that processing runs in Java without any further
		// initialisation.
		aec.javaMode = true;
		AudioPlayer player = new AudioPlayer(cs);
		// Seed 1 makes the noise, and so the result, the same on every run.
		Random r = new Random(1);
		short[] far = new short[8000 * 6];
		for (int i = 0; i < far.length; i++)
			far[i] = (short) (r.nextGaussian() * 3000);
		double echo = 0, left = 0;
		// 48000 samples / 160 gives 300 frames, which is 6 s.
		for (int f = 0; f < far.length / 160; f++) {
			byte[] play = new byte[320], mic = new byte[320];
			for (int i = 0; i < 160; i++) {
				int n = f * 160 + i;
				ByteUtil.putShort(far[n], play, i * 2, false);
				// the microphone hears the speaker 12 samples later at half its level
				ByteUtil.putShort((short) (n >= 12 ? far[n - 12] / 2 : 0), mic, i * 2, false);
			}
			// The played frame is stored before the microphone frame that holds its echo is
			// processed.
			aec.storePlay(play, 320, player);
			// processRecordedAudio rewrites mic in place, so the input is kept in a copy for
			// comparison.
			byte[] heard = mic.clone();
			int len = aec.processRecordedAudio(mic, 320);
			// Only the last 50 frames (1 s) are measured, which gives the filter time to converge
			// first.
			if (f >= far.length / 160 - 50)
				for (int i = 0; i < len / 2; i++) {
					echo += Math.pow(ByteUtil.getShort(heard, i * 2, false), 2);
					left += Math.pow(ByteUtil.getShort(mic, i * 2, false), 2);
				}
		}
		// A ratio above 20 dB means the echo power fell by more than a factor of 100.
		assertTrue(10 * Math.log10(echo / left) > 20);
	}

	@Test
	void theEchoCancellerTakesItsFilterLengthAndRecordBlocksFromTheSettings() {
		CallSession cs = call(CallSession.CONNECTED);
		cs.engine.aecFilterLength = 2400;
		cs.engine.aecRecBuffCount = 5;
		PhoneEngine2.platformType = 1;
		AEC aec = new AEC(cs, cs.engine, "test");
		// 3840 bytes are 1920 samples, which is 40 ms at 48000 Hz.
		aec.setup(1, 0, 0, 1, 0, 1.0f, 48000, 3840);
		aec.initialized = true;
		aec.javaMode = true;
		AudioPlayer player = new AudioPlayer(cs);
		int len = 0;
		for (int f = 0; f < 5; f++) {
			aec.storePlay(new byte[3840], 3840, player);
			len = aec.processRecordedAudio(new byte[3840], 3840);
		}
		// the fifth block fills the five blocks of the record buffer: the first comes out
		assertEquals(3840, len);
		// These settings must not mark the canceller as failed.
		assertFalse(cs.engine.aecFailed);
	}
}
