package quarivia;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The local control API (QuariVia.wpapi), on 127.0.0.1 at the ports of the wpapi settings: TCP
 * (wpapilistenport), TLS (wpapilistenporttls, with the key store of tlsclientcertfile), UDP
 * (wpapiudplistenport), and a TCP connection out to wpapiconnecttoaddress:wpapiconnectport (TLS
 * with wpapiforcetls). Each line is one API call, "Name,argument,...", run as QuariVia's API_Name
 * with as many arguments (the last one takes the rest of the line); the answer is one line: the
 * result ("OK" for none, line breaks as \n), or "ERROR,<reason>".
 */
public class WpApi {
	QuariVia phone;
	PhoneEngine2 engine;

	WpApi(QuariVia phone) {
		this.phone = phone;
		this.engine = phone.common;
	}

	// Mode 2 is TCP, mode 4 TLS; each client is served by a task of its own.
	void runTcpServer(int mode) {
		// Both servers listen only on the loopback address, backlog 50; mode 4 reads the key store
		// each time it starts.
		try (ServerSocket server = mode == 4 ? tlsContext().getServerSocketFactory().createServerSocket(engine.wpapiListenPortTls, 50, InetAddress.getLoopbackAddress())
				: new ServerSocket(engine.wpapiListenPort, 50, InetAddress.getLoopbackAddress())) {
			if (engine.logLevel >= 5) engine.log(5, "EVENT,wpapi listening on " + server.getLocalPort() + " mode " + mode);
			// accept blocks, so exiting is seen only after the next client connects; any error,
			// accept's too, ends the server.
			while (!engine.exiting) {
				WorkerThread task = new WorkerThread(engine);
				task.taskType = WorkerThread.TASK_WPAPI_SRV_TCP_CLIENT;
				task.mode = mode;
				task.socket = server.accept();
				task.start();
			}
		} catch (Throwable e) {
			engine.logException(2, "wpapi server " + mode, e);
		}
	}

	void runTcpClient() {
		try {
			Socket socket;
			if (PhoneEngine2.wpapiForceTls > 0) {
				engine.initTls();
				// When initTls leaves no context, the platform's default TLS factory is used.
				SocketFactory f = engine.sslContext != null ? engine.sslContext.getSocketFactory() : SSLSocketFactory.getDefault();
				socket = f.createSocket(engine.wpapiConnectToAddress, engine.wpapiConnectPort);
			} else
				socket = new Socket(engine.wpapiConnectToAddress, engine.wpapiConnectPort);
			// No task: the connection is served on this thread until it closes.
			handleTcpClient(null, 3, socket);
		} catch (Throwable e) {
			engine.logException(2, "wpapi client " + engine.wpapiConnectToAddress, e);
		}
	}

	// One call a datagram, answered to its sender.
	void runUdp() {
		try (DatagramSocket socket = new DatagramSocket(engine.wpapiUdpListenPort, InetAddress.getLoopbackAddress())) {
			// Datagrams longer than 8192 bytes are cut short; the buffer is reused, as each answer
			// is sent before the next receive.
			byte[] buf = new byte[8192];
			while (!engine.exiting) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				byte[] answer = PhoneEngine2.toBytes(call(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).trim()) + "\r\n");
				socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
			}
		} catch (Throwable e) {
			engine.logException(2, "wpapi udp", e);
		}
	}

	void handleTcpClient(WorkerThread task, int mode, Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			String line;
			// cancelled and exiting are checked only between lines; a blocked readLine waits for
			// input.
			while (!engine.exiting && (task == null || !task.cancelled) && (line = in.readLine()) != null) {
				// Blank lines get no answer.
				if (line.trim().length() < 1) continue;
				out.write(call(line.trim()) + "\r\n");
				out.flush();
			}
		} catch (Throwable e) {
			engine.logException(4, "wpapi connection " + mode, e);
		}
	}

	// The phone's own certificate: the key store of tlsclientcertfile (fetched first when a URL).
	SSLContext tlsContext() throws Exception {
		engine.downloadTlsCert(false);
		// pkcs12 unless a key store type is set; the store password also unlocks the key.
		KeyStore ks = KeyStore.getInstance(engine.keyStoreType.length() > 0 ? engine.keyStoreType : "pkcs12");
		try (InputStream in = new FileInputStream(engine.clientCertPath)) {
			ks.load(in, engine.clientCertPassword.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, engine.clientCertPassword.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// No trust managers given, so the platform's defaults apply.
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	String call(String line) {
		if (engine.logLevel >= 5) engine.log(5, "EVENT,wpapi call " + line);
		// \, is a comma within a field and \\ a backslash; both are held as control characters until
		// the fields are apart.
		String escaped = line.replace("\\\\", "\1").replace("\\,", "\2");
		int comma = escaped.indexOf(',');
		String name = comma < 0 ? escaped : escaped.substring(0, comma).trim();
		// The -1 keeps trailing empty fields: "Send,a," has 2 fields; no comma means 0, and only
		// forms without parameters are tried.
		int fields = comma < 0 ? 0 : escaped.substring(comma + 1).split(",", -1).length;
		// The form with as many parameters as the line has fields first; else the one with the most
		// parameters that the fields fill, its last taking the rest of the line.
		for (int n = fields; n >= Math.min(fields, 1); n--)
		for (Method m : QuariVia.class.getDeclaredMethods()) {
			Class<?>[] types = m.getParameterTypes();
			// With the limit, "Chat,bob,hi, there" for two parameters gives bob and "hi, there";
			// it is used only once the parameter count matches.
			String[] args = comma < 0 ? new String[0] : escaped.substring(comma + 1).split(",", Math.max(types.length, 1));
			if (!m.getName().equalsIgnoreCase("API_" + name) || types.length != n) continue;
			try {
				// NumberFormatException is an IllegalArgumentException, so an argument value
				// cannot convert tries the next form rather than answering an error.
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++)
					values[i] = value(types[i], args[i].replace('\2', ',').replace('\1', '\\'));
				Object result = m.invoke(phone, values);
				// Backslashes in the result are doubled, as in the input's escaping.
				return result == null ? "OK" : PhoneEngine2.oneLine(String.valueOf(result).trim().replace("\\", "\\\\"));
			} catch (IllegalArgumentException e) {
				// another form of the call
			} catch (InvocationTargetException e) {
				// An exception from the API method itself is answered with its cause.
				return "ERROR," + e.getCause();
			} catch (Exception e) {
				return "ERROR," + e;
			}
		}
		return "ERROR,no API call " + line;
	}

	static Object value(Class<?> type, String s) {
		if (type == String.class) return s;
		if (type == int.class) return Integer.parseInt(s.trim());
		if (type == long.class) return Long.parseLong(s.trim());
		// A boolean takes only true, false, 1 or 0; anything else rejects this form.
		if (type == boolean.class && s.trim().matches("true|false|1|0")) return s.trim().equals("true") || s.trim().equals("1");
		throw new IllegalArgumentException(type + " " + s);
	}
}
