package pdu;

/**
 * The alphabet of a message's user data: GSM 7-bit, 8-bit data or UCS-2.
 */
public enum Alphabet {
	Enc7, Enc8, EncUcs2
}
