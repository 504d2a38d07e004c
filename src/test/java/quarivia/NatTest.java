package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The NAT check at the stack's start (usestun 3), against the address server stand-in
 * stubs/natserver.py on 127.0.0.1. Needs python3, sipp and a display.
 */
class NatTest {

	@TempDir
	Path dir;

	PhoneApi api;
	Sipp sipp;
	Process natserver;

	@AfterEach
	void stop() {
		if (api != null) api.stopStack(true);
		if (sipp != null) sipp.process.destroy();
		if (natserver != null) natserver.destroy();
	}

	PhoneApi phone(int sipPort) {
		return Sipp.phone(dir, "usestun", "3", "stunhost1", "127.0.0.1", "stunhost2", "127.0.0.1", "stunserver", "127.0.0.1",
				"signalingport", Integer.toString(sipPort));
	}

	@Test
	void thePublicAddressGoesInTheContact() throws Exception {
		natserver = new ProcessBuilder("python3", "stubs/natserver.py", "--address", "198.51.100.7").start();
		natserver.getInputStream().read();
		int port = Sipp.freePort(), sipPort = Sipp.freePort();
		sipp = new Sipp(dir, "reregistrar", port, "-m", "1");
		api = phone(sipPort);
		assertEquals("198.51.100.7", api.getAddress());
		api.register("127.0.0.1:" + port, "alice", "secret", false);
		for (int i = 0; i < 50 && !api.isRegisteredNow(); i++)
			Thread.sleep(100);
		api.stopStack(false);
		assertEquals(0, sipp.exit());
		assertTrue(sipp.messages().contains("Contact: <sip:alice@198.51.100.7:" + sipPort + ">"));
	}

	@Test
	void withoutAnAnswerTheCheckEndsWithNoStunResponse() throws Exception {
		api = phone(Sipp.freePort());
		assertTrue(api.getCore().noStunResponse);
		assertEquals(2, api.getCore().natCheckState);
		assertEquals("", api.getCore().publicIp);
		// a receive that timed out is no packet
		assertEquals(0, api.getCore().lastUdpReceived);
	}
}
