package quarivia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

/** The stand-in of the maker's API and licence servers (stubs/api/ApiServer.java) on 127.0.0.1. */
class ApiStandIn {
	final Process process;
	final String base;

	/** On a free port, knowing the numbers given (comma-separated). */
	ApiStandIn(String numbers) throws Exception {
		int port = Sipp.freePort();
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/api/ApiServer.java",
				Integer.toString(port), numbers).redirectErrorStream(true).start();
		// Blocking on this first line means the server listens before any test connects.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine(); // "listening on <port>"
		base = "http://127.0.0.1:" + port;
	}
}
