package pdu;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Conversions for PDU fields: septets, BCD, hex, UCS-2 (3GPP TS 23.038 and 23.040).
 */
public class PduUtils {

	/** GSM 7-bit default alphabet, indexed by septet; 0x1B is the escape to the extension table */
	private static final String GSM = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001bÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
			+ "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

	/** extension table characters, sent as 0x1B followed by the code at the same index */
	private static final String GSM_EXT = "\f^{}\\[~]|€";
	private static final byte[] GSM_EXT_CODES = { 0x0a, 0x14, 0x28, 0x29, 0x2f, 0x3c, 0x3d, 0x3e, 0x40, 0x65 };

	/**
	 * Type of number bits of a type-of-address octet, like 0x10 international or 0x50 alphanumeric.
	 */
	public static int addressType(int typeOfAddress) {
		// This masks bits 4 to 6, so 0x91 gives 0x10 and 0xD0 gives 0x50.
		return typeOfAddress & 0x70;
	}

	/**
	 * Alphabet bits of a DCS: 0x00 7-bit, 0x04 8-bit data, 0x08 UCS-2.
	 */
	public static int dcsAlphabet(int dcs) {
		// The high nibble picks the coding group.
		switch (dcs & 0xf0) {
		case 0xc0: // message waiting, discard
		case 0xd0: // message waiting, store
			return 0x00;
		case 0xe0: // message waiting, store, UCS-2
			return 0x08;
		case 0xf0: // data coding/message class: bit 2 picks 8-bit
			// This gives only 0x00 or 0x04, because this group has no UCS-2.
			return dcs & 0x04;
		default: // general data coding
			// Bits 2 and 3, so 0x0C also comes through unchanged.
			return dcs & 0x0c;
		}
	}

	/**
	 * Septets needed to hold the given number of octets, for example 7 for a 6-octet UDH.
	 */
	public static int septetsFor(int octets) {
		// This rounds up: 6 octets are 48 bits, and (48 + 6) / 7 = 7 septets.
		return (octets * 8 + 6) / 7;
	}

	/**
	 * Two decimal digits as swapped semi-octets, so 24 gives 0x42; 128 and up is a negative time
	 * zone, whose sign goes to bit 3.
	 */
	public static int toBcd(int v) {
		// For example 136 gives toBcd(8) | 0x08 = 0x80 | 0x08 = 0x88.
		if (v >= 128)
			return toBcd(v - 128) | 0x08;
		// Only two digits are kept, so 123 gives 0x32 and the hundreds are lost.
		return ((v % 10) << 4) | ((v / 10) % 10);
	}

	/**
	 * Text as unpacked septets, one per byte; extension characters take two (0x1B and the code),
	 * characters outside the alphabet become '?'.
	 */
	public static byte[] toSeptets(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (char c : text.toCharArray()) {
			int i = GSM.indexOf(c);
			int ext = GSM_EXT.indexOf(c);
			if (i >= 0) {
				out.write(i);
			} else if (ext >= 0) {
				out.write(0x1b);
				out.write(GSM_EXT_CODES[ext]);
			} else {
				// A character outside the BMP is two chars, so it becomes two '?'.
				out.write('?');
			}
		}
		return out.toByteArray();
	}

	/**
	 * The UDH (or null) followed by the septets packed 7 bits each, starting after the fill bits
	 * that bring the UDH to a septet boundary.
	 */
	public static byte[] packSeptets(byte[] udh, byte[] septets) {
		int udhOctets = udh == null ? 0 : udh.length;
		// With a 6-octet UDH the text starts at bit 49, so one fill bit follows the header.
		int start = septetsFor(udhOctets) * 7; // first bit of the text
		// This rounds up to whole octets; 160 septets without a UDH take 140.
		byte[] out = new byte[(start + septets.length * 7 + 7) / 8];
		if (udh != null)
			System.arraycopy(udh, 0, out, 0, udhOctets);
		for (int i = 0; i < septets.length; ++i) {
			int bit = start + i * 7;
			// A septet can straddle two octets, so v holds up to 15 bits and the part above 8 goes
			// into the next octet.
			int v = (septets[i] & 0x7f) << (bit % 8);
			out[bit / 8] |= v;
			// The next octet is skipped only at the end of the array, where no bits of the septet
			// reach it.
			if (bit / 8 + 1 < out.length)
				out[bit / 8 + 1] |= v >> 8;
		}
		return out;
	}

	/**
	 * Packed septets back to one septet per byte.
	 */
	public static byte[] unpackSeptets(byte[] packed) {
		// This rounds down, so fewer than 7 leftover bits are padding and are not read.
		int n = packed.length * 8 / 7;
		byte[] septets = new byte[n];
		for (int i = 0; i < n; ++i) {
			int bit = i * 7;
			// The & 0xff stops sign extension of octets above 0x7F.
			int v = (packed[bit / 8] & 0xff) >> (bit % 8);
			if (bit / 8 + 1 < packed.length)
				v |= (packed[bit / 8 + 1] & 0xff) << (8 - bit % 8);
			septets[i] = (byte) (v & 0x7f);
		}
		// 7 septets leave 7 zero bits in their last octet, which would read as an extra '@'
		if (n % 8 == 0 && n > 0 && septets[n - 1] == 0)
			return Arrays.copyOf(septets, n - 1);
		return septets;
	}

	public static byte[] toUcs2(String text) {
		// UTF-16BE with no byte order mark; a character outside the BMP takes 4 octets.
		return text.getBytes(StandardCharsets.UTF_16BE);
	}

	public static byte[] hexToBytes(String hex) {
		// An odd trailing hex digit is ignored, and a pair that is not hex throws
		// NumberFormatException.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; ++i)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}
}
