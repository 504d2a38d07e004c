package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat, SMS, presence, BLF, voicemail, contacts and the blacklist through PhoneApi, with sipp on 127.0.0.1. */
class MessagingTest {

	@TempDir
	Path dir;

	PhoneApi api;
	Sipp sipp;
	String events = "";

	@AfterEach
	void stop() {
		if (api != null) api.stopStack(true);
		if (sipp != null) sipp.process.destroy();
	}

	/** A phone whose server is the sipp server scenario, its NOTIFY given as event, type and body. */
	void server(int calls, String event, String type, String body) throws Exception {
		int port = Sipp.freePort();
		sipp = new Sipp(dir, "server", port, "-m", Integer.toString(calls), "-key", "ev", event, "-key", "ctype", type, "-key", "body", body);
		api = Sipp.phone(dir, "serveraddress", "127.0.0.1:" + port, "username", "alice");
	}

	/** Waits up to 10 s for an event that holds text. */
	boolean event(String text) throws Exception {
		for (int i = 0; i < 10 && !events.contains(text); i++)
			events += api.pollSync();
		return events.contains(text);
	}

	@Test
	void chatsGoOutAsMessagesAndEmptyOnesAreNotSent() throws Exception {
		server(2, "presence", "text/plain", "");
		assertFalse(api.sendChat(-1, "bob", " "));
		assertFalse(api.sendChat(-1, "", "hello"));
		assertTrue(api.sendChat(-1, "bob", "hello bob"));
		assertTrue(api.sendChatEx(-1, "carol", "grüße", "Subject: hi"));
		assertTrue(event("MESSAGE,-1,200 OK"));
		assertEquals(0, sipp.exit());
		String log = sipp.messages();
		assertTrue(log.contains("MESSAGE sip:bob@127.0.0.1") && log.contains("hello bob"));
		assertTrue(log.contains("Subject: hi") && log.contains("Content-Length: 7\r\n\r\ngr\u00c3\u00bc\u00c3\u009fe"));
	}

	@Test
	void aChatThatArrivesReachesTheEventQueueAndTheChatWindow() throws Exception {
		int port = Sipp.freePort();
		api = Sipp.phone(dir, "signalingport", Integer.toString(port));
		assertTrue(api.stack.API_StartStack());
		sipp = new Sipp(dir, "sender", Sipp.freePort(), "127.0.0.1:" + port, "-m", "1");
		assertEquals(0, sipp.exit());
		assertTrue(event("CHAT,4000,Hello from 4000\\nand a second line\r\n"));
		Thread.sleep(300);
		assertTrue(api.stack.chatWindows.get("4000").chatText.getText().contains("4000: Hello from 4000"));
	}

	@Test
	void withIms3gppSmsAChatGoesOutAsAnSmsSubmitInRpData() throws Exception {
		try (DatagramSocket server = new DatagramSocket(Sipp.freePort(), InetAddress.getByName("127.0.0.1"))) {
			api = Sipp.phone(dir, "serveraddress", "127.0.0.1:" + server.getLocalPort(), "username", "alice", "ims3gpp", "1", "ims3gpp_sms", "1", "ims3gpp_smsc", "+1234");
			assertTrue(api.sendChat(-1, "+46708251358", "hellohello"));
			DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
			server.setSoTimeout(5000);
			server.receive(p);
			String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
			assertTrue(msg.contains("Content-Type: application/vnd.3gpp.sms"));
			// RP-DATA: type 0, reference 1, no originator, the SMSC, then the SMS-SUBMIT.
			assertTrue(msg.endsWith("\r\n\r\n" + bytes("000100039121431711000B916407281553F80000AA0AE8329BFD4697D9EC37")));
		}
	}

	static String bytes(String hex) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2)
			b.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		return b.toString();
	}

	@Test
	void aPresenceNotifyChangesTheContactsPresenceAndTheStatusIsPublished() throws Exception {
		server(2, "presence", "application/pidf+xml",
				"<presence xmlns='urn:ietf:params:xml:ns:pidf' entity='sip:bob@127.0.0.1'><tuple id='t'><status><basic>open</basic></status><note>Away</note></tuple></presence>");
		assertTrue(api.setPresenceStatus("Busy"));
		assertEquals("Busy", api.getPresenceStatus());
		assertTrue(api.checkPresence("bob"));
		assertTrue(event("PRESENCE,bob,open,Away"));
		assertEquals("open", api.getContactPresence("bob"));
		assertEquals("Away", api.getContactPresenceStr("bob"));
		assertTrue(api.unsubscribe());
		assertEquals(0, sipp.exit());
		assertTrue(sipp.messages().contains("<note>Busy</note>"));
	}

	@Test
	void aBlfSubscriptionReportsTheDialogStateAndIsEnded() throws Exception {
		server(1, "dialog", "application/dialog-info+xml",
				"<dialog-info xmlns='urn:ietf:params:xml:ns:dialog-info' version='1' state='full' entity='sip:bob@127.0.0.1'><dialog id='d'><state>confirmed</state></dialog></dialog-info>");
		assertTrue(api.checkBlf("bob,"));
		assertTrue(event("BLF,bob,confirmed"));
		assertTrue(api.disableBlf("bob"));
		assertEquals(0, sipp.exit());
		assertTrue(sipp.messages().contains("Event: dialog\r\nAccept: application/dialog-info+xml\r\nExpires: 0"));
	}

	@Test
	void voicemailIsOffBelowLicenceLevel30SoNothingIsSubscribed() throws Exception {
		try (DatagramSocket server = new DatagramSocket(Sipp.freePort(), InetAddress.getByName("127.0.0.1"))) {
			api = Sipp.phone(dir, "serveraddress", "127.0.0.1:" + server.getLocalPort(), "username", "alice", "voicemail", "1");
			assertFalse(api.checkVoicemail(-1));
			server.setSoTimeout(1500);
			assertThrows(SocketTimeoutException.class, () -> server.receive(new DatagramPacket(new byte[2000], 2000)));
		}
	}

	@Test
	void contactsLastAcrossStarts() throws Exception {
		api = Sipp.phone(dir);
		api.setContacts("bob,100,sip:bob@example.com,1,\ncarol,200,,,");
		assertTrue(api.addContact("")); // a line without a name
		assertTrue(api.addContact("dave"));
		assertTrue(api.setContactPhone("dave", "300"));
		assertTrue(api.setContactName("carol", "Carol"));
		assertTrue(api.delContact("bob") && api.delContact(""));
		api.stopStack(true);
		api = Sipp.phone(dir);
		assertEquals("Carol,200,,,\ndave,300,,,", api.getContacts());
		assertEquals("300", api.getContactPhone("dave"));
		assertEquals("", api.getContact("bob"));
	}

	@Test
	void thePushStateSetAtTheStartIsReadAndOneSetLaterIsKept() throws Exception {
		api = Sipp.phone(dir, "pushnotifications", "2");
		assertEquals(2, api.getPushNotifications());
		assertTrue(api.setPushNotifications(1, "", "", ""));
		api.stopStack(true);
		api = Sipp.phone(dir);
		assertEquals(1, api.getPushNotifications());
		api.stopStack(true);
		assertTrue(api.setPushNotifications(0, "", "", "")); // also after the stop
		api = Sipp.phone(dir);
		assertEquals(0, api.getPushNotifications());
	}

	@Test
	void aBlacklistedCallerIsRejected() throws Exception {
		int port = Sipp.freePort();
		api = Sipp.phone(dir, "signalingport", Integer.toString(port));
		assertTrue(api.addToBlacklist("4000"));
		assertTrue(api.addToBlacklist("4000"));
		assertEquals("4000", api.getBlacklist());
		assertTrue(api.stack.API_StartStack());
		sipp = new Sipp(dir, "caller", Sipp.freePort(), "127.0.0.1:" + port, "-m", "1");
		assertEquals(0, sipp.exit());
		assertTrue(sipp.messages().contains("SIP/2.0 603 Decline"));
		assertEquals("Call finished (Blacklisted)", api.getLineStatusText(1));
	}
}
