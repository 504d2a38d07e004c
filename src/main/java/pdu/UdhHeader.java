package pdu;

/**
 * Sizes of the user data header.
 */
public class UdhHeader {

	/**
	 * The octets a concatenation element adds to the UDH: identifier, length, reference, total and
	 * part number.
	 * 
	 * @return 5
	 */
	public static int getConcatElementLength() {
		// This is the 2 + 3 that getUdhl counts for a ConcatHeader.
		return 5;
	}
}
