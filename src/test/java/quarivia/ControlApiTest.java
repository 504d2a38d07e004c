/*
 * Checks the phone's text control API on a local TCP port: it registers against a sipp registrar,
 * polls the status, rejects an unknown call, and splits fields, escapes commas and backslashes and
 * filters log lines by level.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local control API on wpapilistenport: a line a call, a line an answer. Needs sipp and a display. */
class ControlApiTest {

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
	void aTcpClientRegistersAndReadsTheStatus() throws Exception {
		int sipPort = Sipp.freePort(), apiPort = Sipp.freePort();
		sipp = new Sipp(dir, "registrar", sipPort, "-m", "1");
		api = Sipp.phone(dir, "wpapilistenport", Integer.toString(apiPort));
		// The pause gives the listener on apiPort time to open before connecting.
		Thread.sleep(500);
		try (Socket s = new Socket("127.0.0.1", apiPort)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.println("Register,127.0.0.1:" + sipPort + ",alice,secret,,,false");
			assertEquals("true", in.readLine());
			String status = "";
			// The status is polled up to 50 times; the sleep in the update clause runs only after
			// a miss.
			for (int i = 0; i < 50 && !status.equals("Registered"); i++, Thread.sleep(100)) {
				out.println("GetStatus,-1");
				status = in.readLine();
			}
			assertEquals("Registered", status);
			out.println("NoSuchCall,1");
			// An unknown call comes back as an error that repeats the whole line.
			assertEquals("ERROR,no API call NoSuchCall,1", in.readLine());
		}
	}

	@Test
	void aCallTakesTheFormThatFitsItsFieldsAndCapturedLogLinesAreReadBack() throws Exception {
		int apiPort = Sipp.freePort();
		// logcapture keeps log lines so that getLogs can return them.
		api = Sipp.phone(dir, "wpapilistenport", Integer.toString(apiPort), "logcapture", "1");
		Thread.sleep(500);
		try (Socket s = new Socket("127.0.0.1", apiPort)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.println("AddLog,3,quiet"); // AddLog(level, text): level 3 is above loglevel 1
			out.println("AddLog,1,hello, world"); // no form takes 3 fields: the text takes the rest
			out.println("AddLog,1,one\\, two"); // 2 fields: \, is a comma within the text
			out.println("AddContact,back\\slash");
			out.println("AddContact,next");
			out.println("GetContacts"); // the answer's backslash written \\, then its line break \n
			// Five "true" lines answer the five calls before GetContacts.
			for (int i = 0; i < 5; i++)
				assertEquals("true", in.readLine());
			// Each contact takes five fields; the backslash is doubled and the entries are joined
			// by a literal \n.
			assertEquals("back\\\\slash,,,,\\nnext,,,,", in.readLine());
		}
		String logs = api.getLogs();
		assertTrue(logs.contains(" hello, world\n") && logs.contains(" one, two\n") && !logs.contains("quiet"), logs);
		// getLogs empties the capture, so a second call returns nothing.
		assertEquals("", api.getLogs());
	}
}
