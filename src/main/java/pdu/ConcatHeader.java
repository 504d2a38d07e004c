package pdu;

/**
 * The concatenation element with an 8-bit reference (IE 0x00): reference, total parts, part number.
 */
public class ConcatHeader extends UdhElement {

	private ConcatHeader() {
		// Three data octets: the reference at 0, the total at 1 and the part number at 2, which
		// the getters also read.
		super(0x00, new byte[3]);
	}

	/**
	 * Creates the element for one part; the total starts at 1 until the writer knows it.
	 * 
	 * @param reference
	 * @param partNo
	 * @return the element
	 */
	public static ConcatHeader create(int reference, int partNo) {
		ConcatHeader h = new ConcatHeader();
		h.setReference(reference);
		h.setTotalParts(1);
		h.setPartNumber(partNo);
		return h;
	}

	public void setReference(int reference) {
		// Only the low 8 bits are kept, so a reference of 256 is stored as 0.
		data[0] = (byte) reference;
	}

	public void setTotalParts(int totalParts) {
		data[1] = (byte) totalParts;
	}

	public void setPartNumber(int partNo) {
		data[2] = (byte) partNo;
	}
}
