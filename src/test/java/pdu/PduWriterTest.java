/*
 * Checks that PduWriter turns SMS TPDUs into hex PDUs. It covers submit, deliver and status-report
 * messages, text too long for one message, which is split into parts with a concatenation header,
 * and the 7-bit, 8-bit and UCS-2 codings. It also checks that SmsMessage reads a DeliverTpdu back
 * into its text, alphabet, originator and part numbers.
 */
package pdu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;

class PduWriterTest {

	/**
	 * The same address block is expected in every submit vector, so it is held once and spliced
	 * into the expected strings.
	 */
	static final String TO = "000B916407281553F8"; // MR 0, 11 digits, international

	/** time stamps follow the default time zone, so only the fields around them are compared */
	static final Date WHEN = new Date(1714556400000L);

	@Test
	void submitEncodesTheHellohelloVector() {
		assertEquals("0011" + TO + "0000AA0AE8329BFD4697D9EC37",
				new PduWriter().encodeHex(new SubmitTpdu("+46708251358", "hellohello")));
	}

	@Test
	void deliverReadsBackThroughSmsMessage() {
		// WHEN lands in the service-centre time stamp, which depends on the time zone, so the hex
		// is checked only at its start and end.
		DeliverTpdu d = new DeliverTpdu(null, "+46708251358", 0, 0, WHEN, "hello {world}", null);
		String hex = new PduWriter().encodeHex(d);
		assertTrue(hex.startsWith("00040B916407281553F80000"), hex);
		assertTrue(hex.endsWith("0FE8329BFD066D50F7B79C4DDEA400"), hex);
		SmsMessage m = new SmsMessage(d, "", 0);
		assertEquals("hello {world}", m.getUserData().getText());
		assertEquals(Alphabet.Enc7, m.getAlphabet());
		// The originator comes back as TO without its leading "00".
		assertEquals("0B916407281553F8", m.getOriginator());
	}

	@Test
	void smsMessagesKeepTheirPartNumbers() {
		DeliverTpdu d = new DeliverTpdu(null, "+46708251358", 0, 0, WHEN, "part two", null);
		d.addUdhElement(ConcatHeader.create(42, 2));
		assertEquals(2, new SmsMessage(d, "", 0).getSequenceNumber());
		// This SmsMessage is built from a number, a text and a date rather than a TPDU, so it
		// starts with no part numbers of its own.
		SmsMessage m = new SmsMessage("+46700000000", "hello", WHEN, "", 0);
		m.appendPartNumber(2);
		m.appendPartNumber(3);
		// Appended part numbers are joined with commas in the order they were added.
		assertEquals("2,3", m.getPartNumbers());
	}

	@Test
	void statusReportEncodes() {
		String hex = new PduWriter().encodeHex(new StatusReportTpdu("+46700000000", 7, "+46708251358", WHEN, WHEN, 0x41));
		assertTrue(hex.startsWith("07916407000000F006070B916407281553F8"), hex);
		// 66 hex digits are 33 octets.
		assertEquals(66, hex.length());
		assertTrue(hex.endsWith("41"), hex);
	}

	@Test
	void longTextGoesInTwoConcatenatedParts() {
		List<?> parts = new PduWriter().encodeAllHex(new SubmitTpdu("+46708251358", "x".repeat(200)), 42);
		assertEquals(2, parts.size());
		for (int i = 1; i <= 2; i++) {
			String p = (String) parts.get(i - 1);
			// The first 30 hex digits are "0051" (4), TO (18), "0000AA" (6) and the user data
			// length (2), so the header follows at offset 30. The two length values differ because
			// 200 septets split into 153 and 47.
			assertEquals("0051" + TO + "0000AA" + (i == 1 ? "A0" : "36"), p.substring(0, 30)); // UDHI set
			// Twelve hex digits hold six octets: the header length and element bytes, the
			// reference passed (42), the part count 2 and the 1-based part number.
			assertArrayEquals(new byte[] { 5, 0, 3, 42, 2, (byte) i }, PduUtils.hexToBytes(p.substring(30, 42)));
		}
		// an exact multiple of 153 septets fills its parts; 8-bit data given as hex is counted in octets
		List<?> even = new PduWriter().encodeAllHex(new SubmitTpdu("+46708251358", "x".repeat(306)), 1);
		assertEquals(2, even.size());
		assertEquals("0500030102", ((String) even.get(1)).substring(30, 40));
		// "ab" repeated 200 times is 400 hex digits, which is 200 octets, so two parts are needed.
		List<?> hex = new PduWriter().encodeAllHex(new SubmitTpdu(null, "+46708251358", 0, 0, 4, 96, null, "ab".repeat(200), null), 1);
		assertEquals(2, hex.size());
		assertEquals("0500030102", ((String) hex.get(1)).substring(30, 40));
	}

	@Test
	void alphabetsEncode() {
		PduWriter w = new PduWriter();
		// '€' and '[' go to the extension table: 1B 65, 1B 3C
		assertEquals("0011" + TO + "0000AA079BF28687DFF800", w.encodeHex(new SubmitTpdu("+46708251358", "€[x]")));
		// Where plain text gave "0000" after the address, the 4 passed here gives "0004", and the
		// three raw bytes follow a length of 03.
		assertEquals("0011" + TO + "0004AA030102FF",
				w.encodeHex(new SubmitTpdu(null, "+46708251358", 0, 0, 4, 96, null, null, new byte[] { 1, 2, -1 })));
		// With 8, the six characters take two octets each, so the length is 0C (12).
		assertEquals("0011" + TO + "0008AA0C041F04400438043204350442",
				w.encodeHex(new SubmitTpdu(null, "+46708251358", 0, 0, 8, 96, null, "Привет", null)));
	}
}
