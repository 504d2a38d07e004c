package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's DNS lookup, the network watch and the device state through PhoneApi. Needs sipp and a display. */
class NetworkTest {

	@TempDir
	Path dir;

	PhoneApi api;
	Sipp sipp;

	@AfterEach
	void stop() {
		if (api != null) api.stopStack(true);
		if (sipp != null) sipp.process.destroy();
	}

	@Test
	void theServerIsLookedUpAtTheStart() throws Exception {
		api = Sipp.phone(dir, "serveraddress", "localhost:5060");
		PhoneEngine2 core = api.getCore();
		for (int i = 0; i < 50 && core.aLookupDone < 1; i++)
			Thread.sleep(100);
		assertEquals("localhost", core.lastAHost);
		assertEquals("127.0.0.1", core.lastAResult);
	}

	@Test
	void aNewNetworkRegistersAgain() throws Exception {
		int port = Sipp.freePort();
		sipp = new Sipp(dir, "reregistrar", port, "-m", "1");
		api = Sipp.phone(dir);
		api.register("127.0.0.1:" + port, "alice", "secret", false);
		for (int i = 0; i < 50 && !api.isRegisteredNow(); i++)
			Thread.sleep(100);
		assertTrue(api.setSsid("guest"));
		assertEquals(0, sipp.exit());
		assertTrue(api.isRegisteredNow());
	}

	@Test
	void deviceAndLinkState() throws Exception {
		api = Sipp.phone(dir);
		assertTrue(api.getMac().matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
		String id = api.getDeviceId();
		assertFalse(id.isEmpty());
		assertEquals(id, api.getParameter("rdeviceid"));
		assertTrue(api.isOnline());
		assertEquals(1, api.getOnlineState());
		for (int i = 0; i < 50 && !api.hasLinkState(); i++)
			Thread.sleep(100);
		assertTrue(api.hasLinkState());
		assertTrue(api.setIdle(true));
		assertTrue(api.isIdle());
		api.setIdle(false);
		assertFalse(api.isIdle());
	}
}
