package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tunnel through the relay stand-in (stubs/tunnel/relay.py) to sipp: transport 4 over TLS
 * straight to the relay, transport 5 through tinyproxy's CONNECT with Basic auth (socat in front
 * of it for the TLS that TlsTransport speaks to a proxy). Needs python3, sipp, socat, openssl,
 * tinyproxy and a display.
 */
class TunnelTest {

	@TempDir
	Path dir;

	PhoneApi api;
	Sipp sipp;
	final List<Process> processes = new ArrayList<Process>();
	String server;
	int tunnelPort;

	@AfterEach
	void stop() {
		if (api != null) api.stopStack(true);
		if (sipp != null) sipp.process.destroy();
		for (Process p : processes)
			p.destroy();
	}

	Process start(String... cmd) throws Exception {
		// Each command's output goes to dir/<command>.out. A later test reads tinyproxy.out.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve(cmd[0] + ".out").toFile()).start();
		processes.add(p);
		return p;
	}

	/** A sipp scenario as the SIP server, with the relay on tunnelPort in front of it. */
	void relay(String scenario, String... more) throws Exception {
		int port = Sipp.freePort();
		tunnelPort = Sipp.freePort();
		server = "127.0.0.1:" + port;
		sipp = new Sipp(dir, scenario, port, more);
		// The relay and socat read this certificate, so openssl must finish and exit 0 before
		// either starts.
		assertEquals(0, start("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=localhost",
				"-keyout", dir + "/key.pem", "-out", dir + "/cert.pem").waitFor());
		start("python3", "stubs/tunnel/relay.py", Integer.toString(tunnelPort), server, dir + "/cert.pem", dir + "/key.pem");
		// This gives the relay time to listen on tunnelPort before the phone connects.
		Thread.sleep(500);
	}

	/** Registers as alice with transport 4 or 5 and the settings given (key, value). */
	void register(String transport, String... settings) throws Exception {
		List<String> s = new ArrayList<String>(List.of("transport", transport, "remotetunneltlsport", Integer.toString(tunnelPort)));
		s.addAll(List.of(settings));
		api = Sipp.phone(dir, s.toArray(new String[0]));
		api.register(server, "alice", "secret", false);
		// Waits up to 10 s (100 polls of 100 ms) while the status id stays at 3 or below.
		for (int i = 0; i < 100 && api.getStatusId(-1) <= 3; i++)
			Thread.sleep(100);
	}

	/** Registers with transport 5 through tinyproxy (Basic auth, alice and proxysecret), reached
	 * over TLS through socat, with the proxy password given. */
	void registerThroughProxy(String password) throws Exception {
		int port = Sipp.freePort(), tlsPort = Sipp.freePort();
		Path conf = dir.resolve("tinyproxy.conf");
		// LogLevel Connect makes tinyproxy log the CONNECT line that the basic-auth test looks
		// for.
		Files.writeString(conf, "Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nBasicAuth alice proxysecret\nLogLevel Connect\n");
		start("tinyproxy", "-d", "-c", conf.toString());
		// socat ends the proxy's TLS with the same self-signed certificate and passes plain TCP to
		// tinyproxy. fork serves each connection in its own child.
		start("socat", "OPENSSL-LISTEN:" + tlsPort + ",reuseaddr,fork,cert=" + dir + "/cert.pem,key=" + dir + "/key.pem,verify=0", "TCP:127.0.0.1:" + port);
		Thread.sleep(500);
		// These system properties stay set for the rest of the JVM.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(tlsPort));
		// The default list skips proxying for 127.*. Emptying it makes the phone use the proxy for
		// the relay on 127.0.0.1.
		System.setProperty("http.nonProxyHosts", "");
		register("5", "proxyusername", "alice", "proxypassword", password);
	}

	void registeredAndUnregisters() throws Exception {
		assertEquals("Registered", api.getStatusText(-1));
		// sipp runs one registrar call (-m 1), so it exits 0 only after the phone unregisters
		// here.
		api.stopStack(false);
		assertEquals(0, sipp.exit());
	}

	@Test
	void registersThroughTheRelay() throws Exception {
		relay("registrar", "-m", "1");
		register("4");
		assertEquals(1, api.isEncrypted());
		registeredAndUnregisters();
	}

	@Test
	void aCallsRtpGoesThroughTheRelayAndComesBack() throws Exception {
		// The call's audio needs what this script starts. It must exit 0.
		assertEquals(0, new ProcessBuilder("bash", "stubs/pulse/start.sh").inheritIO().start().waitFor());
		// -rtp_echo makes sipp send the phone's RTP back, so the received count below counts
		// echoed packets.
		relay("callee", "-m", "1", "-rtp_echo", "-mp", Integer.toString(Sipp.freePort()), "-key", "codec", "8", "-key", "codecname", "PCMA");
		api = Sipp.phone(dir, "serveraddress", server, "username", "alice", "transport", "4", "remotetunneltlsport", Integer.toString(tunnelPort));
		assertTrue(api.call(-1, "1000"));
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000));
		Thread.sleep(1500);
		String stat = api.getRtpStat(1);
		// If the stats lack "received:N", replaceAll leaves the whole text and parseInt throws
		// instead of failing with stat.
		assertTrue(Integer.parseInt(stat.replaceAll(".*received:(\\d+).*", "$1")) > 40, stat);
		api.hangup();
		assertEquals(0, sipp.exit());
	}

	@Test
	void registersThroughTinyproxyWithBasicAuth() throws Exception {
		relay("registrar", "-m", "1");
		registerThroughProxy("proxysecret");
		// The CONNECT to the relay's port in tinyproxy's log shows the phone really went through
		// the proxy.
		assertTrue(Files.readString(dir.resolve("tinyproxy.out")).contains("CONNECT 127.0.0.1:" + tunnelPort));
		assertEquals(5, api.stack.common.transport);
		registeredAndUnregisters();
	}

	@Test
	void aProxyThatRefusesTheCredentialsIsLeftForTheDirectTunnel() throws Exception {
		relay("registrar", "-m", "1");
		registerThroughProxy("wrong");
		// With the wrong proxy password the phone falls back to transport 4, and registration
		// still has to succeed.
		assertEquals(4, api.stack.common.transport);
		registeredAndUnregisters();
	}
}
