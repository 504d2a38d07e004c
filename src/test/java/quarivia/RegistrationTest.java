package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.stream.Stream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registers through PhoneApi with a sipp registrar on 127.0.0.1 (user alice, password secret).
 * Needs sipp, socat and openssl, and a display.
 */
class RegistrationTest {

	// localhost gets a second address, ::1, after this machine's own (127.0.0.1).
	static {
		try {
			Path hosts = Files.createTempFile("hosts", "");
			hosts.toFile().deleteOnExit();
			Files.writeString(hosts, Files.readString(Path.of("/etc/hosts")) + "\n::1 localhost\n");
			System.setProperty("jdk.net.hosts.file", hosts.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@TempDir
	Path dir;

	PhoneApi api;
	Sipp sipp;
	Process socat;

	/** A sipp registrar on port; tcp gives sipp's single-socket TCP mode. */
	void registrar(int port, boolean tcp) throws Exception {
		sipp = new Sipp(dir, "registrar", port, "-t", tcp ? "t1" : "u1", "-m", "1");
	}

	PhoneApi register(String server, String transport, String password, String... settings) throws Exception {
		api = Sipp.phone(dir, Stream.concat(Stream.of("transport", transport), Stream.of(settings)).toArray(String[]::new));
		api.register(server, "alice", password, false);
		for (int i = 0; i < 100 && api.getStatusId(-1) <= 3; i++)
			Thread.sleep(100);
		return api;
	}

	/** socat's TLS on listen (an address and port of socat's) in front of the registrar's TCP port. */
	void tls(String listen, int port) throws Exception {
		registrar(port, true);
		socat(listen, port);
	}

	/** socat's TLS on listen, with a certificate for localhost (cert.pem in dir), in front of TCP port. */
	void socat(String listen, int port) throws Exception {
		File key = dir.resolve("key.pem").toFile(), cert = dir.resolve("cert.pem").toFile();
		assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=localhost",
				"-keyout", key.getPath(), "-out", cert.getPath()).redirectErrorStream(true).start().waitFor());
		socat = new ProcessBuilder("socat", "OPENSSL-LISTEN:" + listen + ",reuseaddr,fork,cert=" + cert + ",key=" + key + ",verify=0",
				"TCP:127.0.0.1:" + port).start();
		Thread.sleep(500);
	}

	int sippExit() throws Exception {
		return sipp.exit();
	}

	@AfterEach
	void stop() {
		if (api != null) api.stopStack(true);
		if (sipp != null) sipp.process.destroy();
		if (socat != null) socat.destroy();
	}

	@Test
	void registersOverUdpWithTheDigestChallengeAndUnregistersOnStop() throws Exception {
		int port = Sipp.freePort();
		registrar(port, false);
		register("127.0.0.1:" + port, "udp", "secret");
		assertTrue(api.isRegisteredNow());
		assertEquals("Registered", api.getStatusText(-1));
		assertTrue(api.pollMessage().contains("STATUS,-1,Registered"));
		api.stopStack(false);
		assertFalse(api.isRegisteredNow());
		assertEquals(0, sippExit());
	}

	@Test
	void registersOverTlsThroughTlsTransport() throws Exception {
		int port = Sipp.freePort(), tlsPort = Sipp.freePort();
		tls(Integer.toString(tlsPort), port);
		register("127.0.0.1:" + tlsPort, "tls", "secret");
		assertEquals("Registered", api.getStatusText(-1));
		api.stopStack(false);
		assertEquals(0, sippExit());
	}

	@Test
	void aTlsRetryGoesToTheOtherAddressOfTheNameWhenTheFirstRefuses() throws Exception {
		int port = Sipp.freePort(), tlsPort = Sipp.freePort();
		tls(tlsPort + ",pf=ip6,bind=[::1]", port);
		register("localhost:" + tlsPort, "tls", "secret");
		assertEquals("Registered", api.getStatusText(-1));
		api.stopStack(false);
		assertEquals(0, sippExit());
	}

	@Test
	void atTlsPolicy2TheCertificateMustNameTheServer() throws Exception {
		int port = Sipp.freePort(), tlsPort = Sipp.freePort();
		tls(Integer.toString(tlsPort), port);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		try (InputStream in = Files.newInputStream(dir.resolve("cert.pem"))) {
			trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		// the certificate is trusted, but it names localhost and not 127.0.0.1
		api = Sipp.phone(dir, "transport", "tls", "tlspolicy", "2");
		api.setSslContext(context);
		api.register("127.0.0.1:" + tlsPort, "alice", "secret", false);
		Thread.sleep(3000);
		assertFalse(api.isRegisteredNow());
		api.stopStack(true);
		api = Sipp.phone(dir, "transport", "tls", "tlspolicy", "2");
		api.setSslContext(context);
		api.register("localhost:" + tlsPort, "alice", "secret", false);
		for (int i = 0; i < 50 && !api.isRegisteredNow(); i++)
			Thread.sleep(100);
		assertEquals("Registered", api.getStatusText(-1));
		api.stopStack(false);
		assertEquals(0, sippExit());
	}

	@Test
	void aTlsConnectionThatTheServerClosesIsOpenedAgain() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			int tlsPort = Sipp.freePort();
			socat(Integer.toString(tlsPort), server.getLocalPort());
			server.setSoTimeout(10000);
			api = Sipp.phone(dir, "transport", "tls");
			api.register("127.0.0.1:" + tlsPort, "alice", "secret", false);
			// the server closes the phone's connection, and the phone connects again
			server.accept().close();
			server.accept().close();
		}
	}

	@Test
	void withoutAnAnswerFromTheServerTheBackupServerRegisters() throws Exception {
		int port = Sipp.freePort();
		registrar(port, true);
		register("127.0.0.1:" + Sipp.freePort(), "tcp", "secret", "backupserver", "127.0.0.1:" + port);
		assertEquals("Registered", api.getStatusText(-1));
		api.stopStack(false);
		assertEquals(0, sippExit());
	}

	@Test
	void aSecondAccountUnregistersTheFirstAndHasItsOwnCallId() throws Exception {
		int port = Sipp.freePort(), port2 = Sipp.freePort();
		registrar(port, false);
		Sipp bob = new Sipp(dir, "reregistrar", port2, "-m", "1");
		register("127.0.0.1:" + port, "udp", "secret");
		api.pollMessage();
		api.register("127.0.0.1:" + port2, "bob", "bobsecret", false);
		String events = "";
		for (int i = 0; i < 100 && !events.contains("STATUS,-1,Registered"); i++) {
			Thread.sleep(100);
			events += api.pollMessage();
		}
		assertTrue(events.contains("STATUS,-1,Registered"));
		assertEquals(0, sippExit());
		String alice = PhoneEngine.header(sipp.messages().split("REGISTER sip:")[1], "Call-ID");
		assertTrue(sipp.messages().contains("Expires: 0") && !bob.messages().contains(alice));
		api.stopStack(false);
		assertEquals(0, bob.exit());
	}

	@Test
	void aWrongPasswordGets403AndTheReasonIsReported() throws Exception {
		int port = Sipp.freePort();
		registrar(port, false);
		register("127.0.0.1:" + port, "udp", "wrong");
		assertFalse(api.isRegisteredNow());
		assertEquals("Registration failed (403 Forbidden)", api.getStatusText(-1));
		assertEquals("403 Forbidden", api.getRegFailReason(false));
		assertEquals(0, sippExit());
	}

	@Test
	void anEmptyServerIsRefusedBeforeAnythingIsSent() throws Exception {
		api = Sipp.phone(dir);
		assertFalse(api.register("", "alice", "secret", false));
		assertEquals("Serveraddress is not configured", api.stack.label5.getText());
		assertEquals("Serveraddress is not configured", api.getStatusText(-1));
		assertTrue(api.pollMessage().contains("STATUS,-1,Serveraddress is not configured"));
	}

	@Test
	void digestAnswersTheRfc2617Example() {
		PhoneEngine2 engine = new PhoneEngine2();
		String auth = engine.digestAuth("WWW-Authenticate: Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
				+ "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"",
				"/dir/index.html", "GET", "Mufasa", "Circle Of Life");
		String cnonce = engine.authParam(auth, "cnonce");
		String ha1 = PhoneEngine.md5("Mufasa:testrealm@host.com:Circle Of Life");
		String expected = PhoneEngine.md5(ha1 + ":dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:" + cnonce + ":auth:" + PhoneEngine.md5("GET:/dir/index.html"));
		assertTrue(auth.startsWith("Authorization: Digest username=\"Mufasa\""));
		assertEquals(expected, engine.authParam(auth, "response"));
		assertEquals("5ccc069c403ebaf9f0171e9517f40e41", engine.authParam(auth, "opaque"));
		assertEquals("939e7578ed9e3c518a452acee763bce9", ha1);
		assertTrue(engine.basicAuth("Proxy-Authenticate: Basic realm=\"x\"", "Aladdin", "open sesame").endsWith("Proxy-Authorization: Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ=="));
	}
}
