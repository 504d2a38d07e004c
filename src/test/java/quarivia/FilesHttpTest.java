package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files in the work folder, and HTTP against a JDK HttpServer on 127.0.0.1: /echo answers with
 * the method and the body, /up/ takes uploads, /cut/ drops the connection partway through its
 * answer, /drop/ drops it before answering, and any other path is 404. Downloads come from an
 * FTP server (Debian's python3-pyftpdlib) serving a file the test writes. Needs a display (and
 * sipp for the recording).
 */
class FilesHttpTest {

	@TempDir
	Path dir;

	HttpServer server;
	String base;
	final BlockingQueue<String> uploads = new LinkedBlockingQueue<String>();
	PhoneApi api;
	Sipp sipp;
	Process ftp;

	static String body(HttpExchange x) throws IOException {
		return new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	static void answer(HttpExchange x, byte[] b) throws IOException {
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	@BeforeEach
	void server() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", x -> answer(x, (x.getRequestMethod() + " " + body(x)).getBytes(StandardCharsets.UTF_8)));
		server.createContext("/up/", x -> {
			uploads.add(x.getRequestHeaders().getFirst("X-filename") + "\n" + body(x));
			answer(x, "ok".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/cut/", x -> {
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(new byte[1500]);
			x.getResponseBody().flush();
			throw new IOException("dropped");
		});
		server.createContext("/drop/", x -> {
			body(x);
			throw new IOException("dropped");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		if (api != null) api.stopStack(true);
		if (sipp != null) sipp.process.destroy();
		if (ftp != null) ftp.destroy();
		server.stop(0);
	}

	/** The events of up to 10 s, until one holds want. */
	String events(String want) throws Exception {
		String all = "";
		for (int i = 0; i < 200 && !all.contains(want); i++) {
			Thread.sleep(50);
			all += api.pollMessage();
		}
		return all;
	}

	@Test
	void filesSavedInTheWorkFolderLoadBack() throws Exception {
		api = Sipp.phone(dir);
		assertTrue(api.saveFile("notes.txt", "grüße\r\nline 2"));
		assertEquals("grüße\r\nline 2", api.loadFile("notes.txt"));
		assertTrue(api.saveFileRaw("raw.bin", "\u00ff\u0001"));
		api.loadFile("raw.bin"); // waits for the write
		assertArrayEquals(new byte[] {(byte) 0xff, 1}, Files.readAllBytes(dir.resolve(".quarivia/raw.bin")));
		assertEquals("", api.loadFile("missing.txt"));
	}

	@Test
	void httpGetAndPostReachTheServer() throws Exception {
		api = Sipp.phone(dir);
		assertEquals("GET ", api.httpGet(base + "/echo"));
		assertEquals("POST a=1&b=2", api.httpRequest(base + "/echo", "a=1&b=2"));
		assertTrue(api.httpPost(base + "/echo", "c=3"));
		assertTrue(api.httpRequestAsync(base + "/echo", "d=4"));
		assertTrue(events("EOFANSWER").contains("ANSWER,RESULT:POST d=4, REQUEST:" + base + "/echo,EOFANSWER"));
	}

	@Test
	void aCallRecordingIsUploaded() throws Exception {
		int port = Sipp.freePort();
		sipp = new Sipp(dir, "callee", port, "-m", "1", "-key", "codec", "8", "-key", "codecname", "PCMA");
		api = Sipp.phone(dir, "serveraddress", "127.0.0.1:" + port, "username", "alice", "voicerecording", "1", "voicerechttp_addr", base + "/up/FILENAME");
		assertTrue(api.call(-1, "1000"));
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000));
		Thread.sleep(500);
		assertTrue(api.hangup());
		String upload = uploads.poll(10, TimeUnit.SECONDS);
		assertTrue(upload.matches("(?s)\\d{8}_\\d{6}_1000\\.wav\n.*filename=\"\\d{8}_\\d{6}_1000\\.wav\".*RIFF.*WAVE.*"), upload);
		assertTrue(events("VREC").contains("VREC,-1,3,3," + base + "/up/"));
	}

	@Test
	void aFileIsDownloadedOverFtp() throws Exception {
		int port = Sipp.freePort();
		// over 1 KB of UTF-8: the first 1024 bytes end inside an "ä"
		String text = "Hello from the server.\n" + "äöü€ ".repeat(300);
		Files.writeString(Files.createDirectory(dir.resolve("ftp")).resolve("hello.txt"), text);
		ftp = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", Integer.toString(port), "-d", dir.resolve("ftp").toString())
				.redirectOutput(dir.resolve("ftp.out").toFile()).redirectErrorStream(true).start();
		Thread.sleep(1500);
		api = Sipp.phone(dir, "ftp_addr", "ftp://127.0.0.1:" + port + "/FILENAME");
		assertEquals(text, api.loadFileRemoteSync("hello.txt"));
		assertTrue(api.loadFileRemote("hello.txt"));
		assertTrue(events("DOWNLOAD").contains("DOWNLOAD,OK," + dir.resolve(".quarivia/hello.txt")));
		assertEquals(text, api.loadFile("hello.txt"));
		assertTrue(api.loadFileRemote("missing.txt"));
		assertTrue(events("DOWNLOAD").contains("DOWNLOAD,ERROR: download failed," + dir.resolve(".quarivia/missing.txt")));
	}

	@Test
	void aDownloadOrUploadWhoseConnectionDropsFails() throws Exception {
		api = Sipp.phone(dir, "ftp_addr", base + "/cut/FILENAME", "voicerechttp_addr", base + "/drop/FILENAME");
		assertTrue(api.loadFileRemote("cut.txt"));
		assertTrue(events("DOWNLOAD").contains("DOWNLOAD,ERROR: download failed," + dir.resolve(".quarivia/cut.txt")));
		assertTrue(api.saveFileRemote("a.txt", "x"));
		assertTrue(events("VREC").contains("VREC,-1,4,3,"));
	}

	@Test
	void theSevenLetterTHEFILEInTheUploadUrlIsTheName() throws Exception {
		api = Sipp.phone(dir, "voicerechttp_addr", base + "/up/THEFILE");
		assertTrue(api.saveFileRemote("a.txt", "x"));
		assertTrue(events("VREC").contains("VREC,-1,3,3," + base + "/up/a.txt,"));
		assertTrue(uploads.poll(10, TimeUnit.SECONDS).startsWith("a.txt\n"));
	}

	@Test
	void aServerAnswering404GivesTheErrorResults() throws Exception {
		api = Sipp.phone(dir, "voicerechttp_addr", base + "/none/FILENAME");
		assertEquals("", api.httpGet(base + "/none"));
		assertTrue(api.httpRequestAsync(base + "/none", ""));
		assertTrue(events("EOFANSWER").contains("ANSWER,RESULT:ERROR: no answers, REQUEST:" + base + "/none,EOFANSWER"));
		assertTrue(api.saveFileRemote("a.txt", "x"));
		assertTrue(events("VREC").contains("VREC,-1,4,3," + base + "/none/a.txt,server response code 404,AUTO"));
	}
}
