package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The SIP engine (RFC 3261): it keeps the signalling transport (UDP, TCP, or TLS through
 * TlsTransport), sends requests as client transactions with retransmission and digest
 * authentication, registers the account and answers the requests that arrive.
 */
public class PhoneEngine {

	static final int T1 = 500, T2 = 4000, TIMEOUT = 32000;

	PhoneEngine2 engine = null;
	PhoneThread thread = null;
	boolean registered = false;
	boolean registering = false;
	boolean stopped = false;

	// The signalling path: the next hop is the proxy when one is set, else the server.
	int transport = 0;
	String domain = "";
	String nextHost = "";
	int nextPort = 5060;
	String localIp = "127.0.0.1";
	int localPort = 0;
	DatagramSocket udpSocket = null;
	Socket tcpSocket = null;
	TlsTransport tls = null;

	// The account as it was when the registration started.
	String username = "";
	String authname = "";
	String password = "";
	String displayname = "";

	String regCallId = "";
	String regFromTag = "";
	int regCseq = 0;
	int regExpires = 0;
	long regRefreshAt = 0;
	long lastKeepAlive = 0;
	String regFailReason = "";

	final List<Transaction> transactions = new ArrayList<Transaction>();

	/** One request waiting for its final response. */
	class Transaction {
		String method;
		String request;
		String branch;
		String host;
		int port;
		int interval = T1;
		long nextSend;
		long deadline;
		boolean sent;
		boolean authTried;
		boolean provisional;
	}

	PhoneEngine(PhoneEngine2 engine_, PhoneThread thread_) {
		engine = engine_;
		thread = thread_;
		engine.phoneEngine = this;
	}

	// -----------------------------------------------------------------------
	// Transport
	// -----------------------------------------------------------------------

	// Opens the signalling socket: UDP at once, TCP and TLS with the first message.
	boolean start() {
		try {
			transport = engine.transport;
			if (transport == 0) {
				udpSocket = new DatagramSocket(engine.signalingPort);
				localPort = udpSocket.getLocalPort();
				reader();
			}
			engine.log(3, "EVENT,sip stack started (" + transportName() + ", local port " + PhoneEngine2.intToStr(localPort) + ")");
			return true;
		} catch (Throwable e) {
			engine.logException(1, "sip stack start", e);
			return false;
		}
	}

	// The server, proxy and local address, as the window's fields and the settings say now.
	void route() {
		QuariVia phone = engine.phone;
		String server = phone.GetFieldServer();
		String proxy = phone.usr_proxydomainandport.length() > 0 ? phone.usr_proxydomainandport : phone.cfgproxyaddress;
		int defPort = transport == 2 ? 5061 : 5060;
		domain = engine.substringBefore(server, ":", false);
		String hop = proxy.length() > 0 ? proxy : server;
		nextHost = engine.substringBefore(hop, ":", false);
		nextPort = PhoneEngine2.parseInt(engine.substringAfter(hop, ":", false), defPort);
		localIp = localAddressFor(nextHost);
		Config c = new Config();
		c.serverdomainandport = server;
		c.serveraddr = domain;
		c.serverport = PhoneEngine2.parseInt(engine.substringAfter(server, ":", false), defPort);
		c.proxyaddr = nextHost;
		c.proxyport = nextPort;
		engine.config = c;
		connect();
	}

	// TCP connects to the next hop; TLS starts its transport and gives it 3 s to connect.
	void connect() {
		try {
			if (transport == 1 && (tcpSocket == null || tcpSocket.isClosed() || tcpSocket.getPort() != nextPort)) {
				tcpSocket = new Socket();
				tcpSocket.connect(new InetSocketAddress(nextHost, nextPort), 10000);
				localPort = tcpSocket.getLocalPort();
				reader();
			} else if (transport == 2 && tls == null) {
				engine.initTls();
				tls = new TlsTransport(this);
				tls.pendingHost = nextHost;
				tls.pendingPort = nextPort;
				tls.start();
				for (int i = 0; i < 30 && !tls.connected; i++)
					PhoneEngine2.sleepMs(100);
			}
		} catch (Throwable e) {
			engine.logException(2, "sip connect", e);
		}
	}

	void stop() {
		stopped = true;
		try {
			if (udpSocket != null) udpSocket.close();
			if (tcpSocket != null) tcpSocket.close();
			if (tls != null) tls.shutdown();
		} catch (Throwable e) {
			engine.logException(3, "sip stack stop", e);
		}
	}

	// The address this machine uses to reach host.
	String localAddressFor(String host) {
		try (DatagramSocket s = new DatagramSocket()) {
			s.connect(InetAddress.getByName(host), 9);
			return s.getLocalAddress().getHostAddress();
		} catch (Throwable e) {
			return engine.getLocalAddress();
		}
	}

	String transportName() {
		return transport == 0 ? "UDP" : transport == 1 ? "TCP" : "TLS";
	}

	// Reads the UDP datagrams or the TCP stream and hands each message to processPacket.
	void reader() {
		Thread t = new Thread("SIP" + transportName()) {
			public void run() {
				byte[] b = new byte[65536];
				try {
					if (udpSocket != null) {
						while (!stopped) {
							DatagramPacket p = new DatagramPacket(b, b.length);
							udpSocket.receive(p);
							processPacket(p.getAddress().getHostAddress(), p.getPort(), b, p.getLength(), localPort, 0);
						}
					} else {
						InputStream in = tcpSocket.getInputStream();
						String buffered = "";
						int n;
						while (!stopped && (n = in.read(b)) > 0) {
							buffered += PhoneEngine2.bytesToText(b, 0, n);
							buffered = splitStream(buffered);
						}
					}
				} catch (Throwable e) {
					if (!stopped) engine.logException(3, "sip read", e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// Hands each whole message of a stream to processPacket and returns what is left.
	String splitStream(String buffered) {
		buffered = buffered.replaceFirst("^(\r\n)+", "");
		int end = buffered.indexOf("\r\n\r\n");
		while (end >= 0) {
			int length = PhoneEngine2.parseInt(header(buffered.substring(0, end + 2), "Content-Length"), 0);
			if (buffered.length() < end + 4 + length) break;
			byte[] msg = PhoneEngine2.toRawBytes(buffered.substring(0, end + 4 + length));
			processPacket(nextHost, nextPort, msg, msg.length, localPort, 1);
			buffered = buffered.substring(end + 4 + length).replaceFirst("^(\r\n)+", "");
			end = buffered.indexOf("\r\n\r\n");
		}
		return buffered;
	}

	boolean send(String msg, String host, int port) {
		try {
			if (engine.logLevel >= 5) engine.log(5, "EVENT,sip send to " + host + ":" + PhoneEngine2.intToStr(port) + "\r\n" + msg);
			if (transport == 0) {
				byte[] b = PhoneEngine2.toBytes(msg);
				udpSocket.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
				return true;
			}
			if (transport == 1) {
				OutputStream out = tcpSocket.getOutputStream();
				out.write(PhoneEngine2.toBytes(msg));
				out.flush();
				return true;
			}
			return tls.sendString(host, port, msg, null, true);
		} catch (Throwable e) {
			engine.logException(3, "sip send", e);
			return false;
		}
	}

	// -----------------------------------------------------------------------
	// Client transactions
	// -----------------------------------------------------------------------

	// Sends a request; it is sent again until a final answer or the timeout (32 s). Over TCP and
	// TLS it is only sent again while the transport could not take it.
	Transaction request(String method, String request) {
		Transaction t = new Transaction();
		t.method = method;
		t.request = request;
		t.branch = param(header(request, "Via"), "branch");
		t.host = nextHost;
		t.port = nextPort;
		t.deadline = PhoneEngine2.nowMillis() + TIMEOUT;
		synchronized (transactions) {
			transactions.add(t);
		}
		t.sent = send(request, t.host, t.port);
		t.nextSend = PhoneEngine2.nowMillis() + t.interval;
		return t;
	}

	// Runs every 100 ms on the command thread: retransmissions, timeouts, the registration
	// refresh and the NAT keep-alive.
	void tick() {
		long now = PhoneEngine2.nowMillis();
		List<Transaction> timedOut = new ArrayList<Transaction>();
		synchronized (transactions) {
			for (Transaction t : transactions) {
				if (now > t.deadline) {
					timedOut.add(t);
				} else if (now >= t.nextSend && (transport == 0 || !t.sent) && !(t.provisional && t.method.equals("INVITE"))) {
					if (send(t.request, t.host, t.port)) t.sent = true;
					t.interval = transport == 0 ? Math.min(t.interval * 2, T2) : T1;
					t.nextSend = now + t.interval;
				}
			}
			transactions.removeAll(timedOut);
		}
		for (Transaction t : timedOut) onFinal(t, 408, "Request Timeout", "");
		if (registered && regRefreshAt > 0 && now >= regRefreshAt) register(2, null, -1, "", "refresh");
		if (registered && engine.keepAliveInterval > 0 && now - lastKeepAlive > engine.keepAliveInterval * 1000L) keepAlive("");
	}

	void keepAlive(String target) {
		lastKeepAlive = PhoneEngine2.nowMillis();
		if (engine.keepAliveType > 0) options(target.length() > 0 ? target : domain);
		else send("\r\n\r\n", nextHost, nextPort);
	}

	Transaction find(String branch) {
		synchronized (transactions) {
			for (Transaction t : transactions)
				if (t.branch.equals(branch)) return t;
		}
		return null;
	}

	// -----------------------------------------------------------------------
	// Incoming messages
	// -----------------------------------------------------------------------

	// Every message that a transport receives arrives here.
	boolean processPacket(String host, int port, byte[] buf, int len, int localPort_, int transport_) {
		try {
			String msg = PhoneEngine2.bytesToString(buf, 0, len);
			if (msg.trim().length() < 1) return true;
			if (engine.logLevel >= 5) engine.log(5, "EVENT,sip received from " + host + ":" + PhoneEngine2.intToStr(port) + "\r\n" + msg);
			engine.lastReceiveTime = PhoneEngine2.now();
			if (msg.startsWith("SIP/2.0")) return onResponse(msg);
			onRequest(msg, host, port);
			return true;
		} catch (Throwable e) {
			engine.logException(2, "sip process", e);
			return false;
		}
	}

	boolean onResponse(String msg) {
		int code = PhoneEngine2.parseInt(msg.substring(8, 11), 0);
		String reason = engine.substringBefore(msg.substring(12), "\r\n", false).trim();
		Transaction t = find(param(header(msg, "Via"), "branch"));
		if (t == null) return false;
		if (code < 200) {
			t.provisional = true;
			return true;
		}
		synchronized (transactions) {
			transactions.remove(t);
		}
		if ((code == 401 || code == 407) && !t.authTried) {
			String auth = authorize(msg, t);
			if (auth.length() > 0) {
				resend(t, auth);
				return true;
			}
		}
		onFinal(t, code, reason, msg);
		return true;
	}

	// The same request again with the answer to the challenge, a new branch and CSeq + 1.
	void resend(Transaction t, String auth) {
		String req = t.request.replaceAll("(?m)^(Authorization|Proxy-Authorization):.*\r\n", "");
		int cseq = PhoneEngine2.parseInt(engine.substringBefore(header(req, "CSeq"), " ", false), 1) + 1;
		if (t.method.equals("REGISTER")) regCseq = cseq;
		req = req.replaceFirst("(?m)^CSeq: \\d+", "CSeq: " + PhoneEngine2.intToStr(cseq));
		req = req.replaceFirst(";branch=[^;\r\n]*", ";branch=" + newBranch());
		req = req.replaceFirst("\r\n\r\n", "\r\n" + auth + "\r\n\r\n");
		Transaction again = request(t.method, req);
		again.authTried = true;
	}

	// The Authorization header for the challenge in msg, or "" when there is none to answer.
	String authorize(String msg, Transaction t) {
		String challenge = header(msg, "WWW-Authenticate");
		String name = "WWW-Authenticate";
		if (challenge.length() < 1) {
			challenge = header(msg, "Proxy-Authenticate");
			name = "Proxy-Authenticate";
		}
		if (challenge.length() < 1 || authname.length() < 1) return "";
		String uri = engine.substringBefore(engine.substringAfter(t.request, " ", false), " ", false);
		return engine.digestAuth(name + ": " + challenge, uri, t.method, authname, password);
	}

	void onFinal(Transaction t, int code, String reason, String msg) {
		if (t.method.equals("REGISTER")) onRegisterAnswer(t, code, reason, msg);
		else if (t.method.equals("OPTIONS")) engine.sendToApi("CAPABILITY," + PhoneEngine2.intToStr(code) + "," + reason + "," + header(msg, "Allow"));
	}

	// Requests from the server or a peer: OPTIONS and NOTIFY are answered with 200; the rest
	// are not served here.
	void onRequest(String msg, String host, int port) {
		String method = engine.substringBefore(msg, " ", false);
		if (method.equals("ACK")) return;
		if (method.equals("OPTIONS")) reply(msg, 200, "OK", "Allow: " + allow() + "\r\nAccept: application/sdp\r\n", host, port);
		else if (method.equals("NOTIFY")) reply(msg, 200, "OK", "", host, port);
		else reply(msg, 501, "Not Implemented", "", host, port);
	}

	void reply(String req, int code, String reason, String extra, String host, int port) {
		StringBuilder r = new StringBuilder("SIP/2.0 " + PhoneEngine2.intToStr(code) + " " + reason + "\r\n");
		for (String line : req.split("\r\n")) {
			String lower = line.toLowerCase(PhoneEngine2.locale);
			if (lower.startsWith("via:") || lower.startsWith("v:")) r.append(line).append("\r\n");
		}
		String to = header(req, "To");
		if (to.indexOf(";tag=") < 0) to += ";tag=" + newTag();
		r.append("From: ").append(header(req, "From")).append("\r\n");
		r.append("To: ").append(to).append("\r\n");
		r.append("Call-ID: ").append(header(req, "Call-ID")).append("\r\n");
		r.append("CSeq: ").append(header(req, "CSeq")).append("\r\n");
		r.append("User-Agent: ").append(userAgent()).append("\r\n");
		r.append(extra).append("Content-Length: 0\r\n\r\n");
		send(r.toString(), transport == 0 ? host : nextHost, transport == 0 ? port : nextPort);
	}

	// -----------------------------------------------------------------------
	// Registration
	// -----------------------------------------------------------------------

	// Registers the account of the window's fields; reason 0 unregisters (Expires: 0).
	void register(int reason, Object extra, int line, String user, String why) {
		QuariVia phone = engine.phone;
		route();
		if (reason != 0) {
			username = phone.GetFieldUsername();
			authname = phone.GetFieldAuthusername().length() > 0 ? phone.GetFieldAuthusername() : username;
			password = phone.GetFieldPwd();
			displayname = phone.GetFieldDisplayname();
		}
		if (regCallId.length() < 1) {
			regCallId = newTag() + newTag() + "@" + localIp;
			regFromTag = newTag();
		}
		int expires = reason == 0 ? 0 : engine.registerInterval;
		regCseq++;
		String aor = "sip:" + username + "@" + domain;
		String req = "REGISTER sip:" + domain + " SIP/2.0\r\n"
				+ via()
				+ "Max-Forwards: 70\r\n"
				+ "From: " + nameAddr(aor) + ";tag=" + regFromTag + "\r\n"
				+ "To: " + nameAddr(aor) + "\r\n"
				+ "Call-ID: " + regCallId + "\r\n"
				+ "CSeq: " + PhoneEngine2.intToStr(regCseq) + " REGISTER\r\n"
				+ "Contact: " + contact() + "\r\n"
				+ "Expires: " + PhoneEngine2.intToStr(expires) + "\r\n"
				+ "Allow: " + allow() + "\r\n"
				+ "User-Agent: " + userAgent() + "\r\n"
				+ "Content-Length: 0\r\n\r\n";
		registering = reason != 0;
		regRefreshAt = 0;
		engine.lastRegisterTime = PhoneEngine2.now();
		engine.log(3, "EVENT,register " + aor + " (" + why + ", expires " + PhoneEngine2.intToStr(expires) + ")");
		if (reason != 0 && !registered) thread.setStatus(3, "Registering...");
		request("REGISTER", req);
	}

	void onRegisterAnswer(Transaction t, int code, String reason, String msg) {
		boolean unregister = header(t.request, "Expires").equals("0");
		registering = false;
		if (code >= 200 && code < 300) {
			if (unregister) {
				registered = false;
				thread.setStatus(6, "Unregistered");
				return;
			}
			int expires = PhoneEngine2.parseInt(param(header(msg, "Contact"), "expires"), -1);
			if (expires < 0) expires = PhoneEngine2.parseInt(header(msg, "Expires"), engine.registerInterval);
			regExpires = expires;
			regRefreshAt = PhoneEngine2.nowMillis() + Math.max(expires * 1000L - Math.min(expires * 100L, 30000L), 1000L);
			registered = true;
			regFailReason = "";
			thread.setStatus(4, "Registered");
		} else if (!unregister) {
			registered = false;
			regFailReason = PhoneEngine2.intToStr(code) + " " + reason;
			thread.setStatus(5, "Registration failed (" + regFailReason + ")");
		}
	}

	// -----------------------------------------------------------------------
	// Other requests
	// -----------------------------------------------------------------------

	// OPTIONS to a user or a SIP URI; the answer reaches the event queue as CAPABILITY.
	void options(String target) {
		route();
		String uri = target.startsWith("sip:") ? target : "sip:" + (target.indexOf('@') < 0 && !target.equals(domain) ? target + "@" + domain : target);
		String aor = "sip:" + username + "@" + domain;
		request("OPTIONS", "OPTIONS " + uri + " SIP/2.0\r\n"
				+ via()
				+ "Max-Forwards: 70\r\n"
				+ "From: " + nameAddr(aor) + ";tag=" + newTag() + "\r\n"
				+ "To: <" + uri + ">\r\n"
				+ "Call-ID: " + newTag() + newTag() + "@" + localIp + "\r\n"
				+ "CSeq: 1 OPTIONS\r\n"
				+ "Contact: " + contact() + "\r\n"
				+ "Accept: application/sdp\r\n"
				+ "User-Agent: " + userAgent() + "\r\n"
				+ "Content-Length: 0\r\n\r\n");
	}

	// -----------------------------------------------------------------------
	// Message parts
	// -----------------------------------------------------------------------

	String via() {
		return "Via: SIP/2.0/" + transportName() + " " + localIp + ":" + PhoneEngine2.intToStr(port()) + ";branch=" + newBranch() + ";rport\r\n";
	}

	String contact() {
		String t = transport == 0 ? "" : ";transport=" + transportName().toLowerCase(PhoneEngine2.locale);
		return "<sip:" + username + "@" + localIp + ":" + PhoneEngine2.intToStr(port()) + t + ">";
	}

	// The local port of the signalling socket; a TLS connection has its own once it is up.
	int port() {
		return tls != null && tls.localPort > 0 ? tls.localPort : localPort;
	}

	String nameAddr(String uri) {
		return displayname.length() > 0 ? "\"" + displayname + "\" <" + uri + ">" : "<" + uri + ">";
	}

	String allow() {
		return "INVITE, ACK, CANCEL, BYE, OPTIONS, NOTIFY, MESSAGE, INFO, REFER";
	}

	String userAgent() {
		return PhoneEngine2.userAgent.length() > 0 ? PhoneEngine2.userAgent : PhoneEngine2.productName;
	}

	static String newTag() {
		return Long.toHexString(Double.doubleToLongBits(Math.random())).substring(4);
	}

	static String newBranch() {
		return "z9hG4bK" + newTag();
	}

	// The value of the first header of that name (or its compact form) in msg, or "".
	static String header(String msg, String name) {
		String compact = name.equals("Via") ? "v" : name.equals("From") ? "f" : name.equals("To") ? "t" : name.equals("Call-ID") ? "i"
				: name.equals("Contact") ? "m" : name.equals("Content-Length") ? "l" : name.equals("Content-Type") ? "c" : "";
		for (String line : msg.split("\r\n")) {
			if (line.length() < 1) break;
			int colon = line.indexOf(':');
			if (colon < 1) continue;
			String h = line.substring(0, colon).trim();
			if (h.equalsIgnoreCase(name) || h.equalsIgnoreCase(compact)) return line.substring(colon + 1).trim();
		}
		return "";
	}

	// The value of ;name=value in a header, or "" (a flag without a value gives "").
	static String param(String header, String name) {
		for (String p : header.split(";")) {
			String[] kv = p.split("=", 2);
			if (kv[0].trim().equalsIgnoreCase(name)) return kv.length > 1 ? kv[1].replaceAll("[>\"].*", "").trim() : "";
		}
		return "";
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(PhoneEngine2.toBytes(s)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Throwable e) {
			return "";
		}
	}
}
