package quarivia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A sipp peer on 127.0.0.1 running one of the scenarios in src/test/resources/sipp. */
class Sipp {
	final Process process;
	final Path log;

	/**
	 * Port 0 lets the system pick a UDP port that is free now. The socket closes before returning,
	 * so the caller can bind the port itself.
	 */
	static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** sipp -sf scenario on port, its messages traced to a log in dir; more arguments follow. */
	Sipp(Path dir, String scenario, int port, String... more) throws Exception {
		log = dir.resolve(scenario + ".log");
		List<String> cmd = new ArrayList<String>(Arrays.asList("sipp", "-sf", new File("src/test/resources/sipp/" + scenario + ".xml").getAbsolutePath(),
				"-i", "127.0.0.1", "-p", Integer.toString(port), "-nostdin", "-timeout", "30s", "-trace_msg", "-message_file", log.toString()));
		cmd.addAll(Arrays.asList(more));
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve(scenario + ".out").toFile()).start();
		// This gives sipp half a second to start listening before anything is sent to its port.
		Thread.sleep(500);
	}

	/** sipp ends with 0 once every call of its scenario ran. */
	int exit() throws Exception {
		// If sipp is still running after 20 s, the test fails here. exitValue would throw on a
		// running process.
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		return process.exitValue();
	}

	/** The log, a char a byte. */
	String messages() throws Exception {
		// ISO-8859-1 maps each byte to one char, so any bytes in the log decode one to one.
		return new String(Files.readAllBytes(log), StandardCharsets.ISO_8859_1);
	}

	/** A phone through PhoneApi, with its user folder in dir and the settings given (key, value). */
	static PhoneApi phone(Path dir, String... settings) {
		// This must be set before the PhoneApi is built so that its user folder ends up in dir.
		System.setProperty("user.home", dir.toString());
		PhoneApi api = new PhoneApi();
		api.initSipStack();
		// Settings go in key, value pairs between init and start. An odd count throws on the last
		// key.
		for (int i = 0; i < settings.length; i += 2)
			api.setParameter(settings[i], settings[i + 1]);
		api.startSipStack();
		return api;
	}

	/** Waits up to ms for the line to reach state. */
	static boolean waitLine(PhoneApi api, int line, int state, int ms) throws Exception {
		// This polls every 50 ms, so 5000 ms is at most 100 polls. A ms below 50 gives one check
		// and no wait.
		for (int i = 0; i < ms / 50 && api.getLineStatus(line) != state; i++)
			Thread.sleep(50);
		return api.getLineStatus(line) == state;
	}
}
