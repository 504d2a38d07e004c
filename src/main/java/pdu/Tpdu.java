package pdu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * What the TPDUs share: the SMSC in front, the user data and its header.
 */
public abstract class Tpdu {

	private int type;
	private String smsc;
	private int smscType;
	private int dcs;
	private String text;
	private byte[] binary;
	private List<UdhElement> udhElements = new ArrayList<>();

	/**
	 * @param type
	 *            TP-MTI: 0 DELIVER, 1 SUBMIT, 2 STATUS-REPORT
	 * @param smsc
	 *            the SMSC number, or null for the phone's default
	 * @param dcs
	 *            data coding scheme
	 * @param text
	 *            the text; for 8-bit data hex, or null
	 * @param binary
	 *            8-bit data, or null
	 */
	protected Tpdu(int type, String smsc, int dcs, String text, byte[] binary) {
		this.type = type;
		// A null SMSC stays null with type 0, and getSmscInfoLength then gives 0.
		this.smsc = smsc == null ? null : digits(smsc);
		this.smscType = smsc == null ? 0 : typeOfAddress(smsc);
		this.dcs = dcs;
		this.text = text;
		this.binary = binary;
	}

	/**
	 * 0x91 (international) for a leading '+', 0x81 for other numbers, 0xD0 for a name.
	 */
	static int typeOfAddress(String address) {
		if (address.startsWith("+"))
			return 0x91;
		// A '+' anywhere but the start, a space or a letter makes the address alphanumeric, 0xD0.
		return address.matches("[0-9]*") ? 0x81 : 0xd0;
	}

	/**
	 * The address without its leading '+'.
	 */
	static String digits(String address) {
		// Only one leading '+' is removed.
		return address.startsWith("+") ? address.substring(1) : address;
	}

	/**
	 * The bits of the first octet that are not TP-MTI or TP-UDHI.
	 */
	protected abstract int flags();

	public int getType() {
		return type;
	}

	public int getHeaderOctet() {
		// 0x40 is TP-UDHI, set exactly when at least one element has been added.
		return type | flags() | (isUdhi() ? 0x40 : 0);
	}

	/** the SMSC number, or null */
	public String getSmscAddress() {
		return smsc;
	}

	/** the SMSC's type of address */
	public int getSmscType() {
		return smscType;
	}

	/** the SMSC information length: type of address and number octets, 0 without an SMSC */
	public int getSmscInfoLength() {
		// Digits are packed two per octet and rounded up, so 11 digits give 1 + 6 = 7.
		return smsc == null ? 0 : 1 + (smsc.length() + 1) / 2;
	}

	public int getDcs() {
		return dcs;
	}

	public String getText() {
		return text;
	}

	public byte[] getBinary() {
		return binary;
	}

	public boolean isBinary() {
		return binary != null;
	}

	public boolean isUdhi() {
		// UDHI follows the element list, so adding any element switches it on.
		return !udhElements.isEmpty();
	}

	public void addUdhElement(UdhElement e) {
		udhElements.add(e);
	}

	public Iterator<UdhElement> getUdhElements() {
		return udhElements.iterator();
	}

	public ConcatHeader getConcatHeader() {
		// If several concatenation elements were added, the first one wins.
		for (UdhElement e : udhElements)
			if (e instanceof ConcatHeader)
				return (ConcatHeader) e;
		return null;
	}

	/** TP-UDHL: the octets of the elements */
	public int getUdhl() {
		int n = 0;
		for (UdhElement e : udhElements)
			n += 2 + e.getLength();
		return n;
	}

	/** the whole UDH in octets, UDHL included; 0 without one */
	public int getUdhBodyLength() {
		// Adding one for the UDHL octet itself, a single concatenation header gives 6.
		return isUdhi() ? getUdhl() + 1 : 0;
	}

	/**
	 * The parts the user data needs: up to 160 septets, 140 octets or 70 UCS-2 characters fit in
	 * one, else 153, 134 or 67 go in each part beside the concatenation header. The count is
	 * PduWriter's (the length divided by the part size, rounded up), so that the parts sent match
	 * the total in their headers.
	 */
	public int getPartCount() {
		// The defaults are the 8-bit sizes; 7-bit and UCS-2 override them.
		int single = 140;
		int multi = 134;
		switch (PduUtils.dcsAlphabet(dcs)) {
		case 0x00:
			single = 160;
			multi = 153;
			break;
		case 0x08:
			single = 70;
			multi = 67;
			break;
		}
		int n = userDataUnits();
		// Empty user data still makes one part. 161 septets give (161 + 152) / 153 = 2 parts.
		return n <= single ? 1 : (n + multi - 1) / multi;
	}

	/** user data length in septets, octets or UCS-2 characters */
	int userDataUnits() {
		if (binary != null)
			return binary.length;
		if (text == null)
			return 0;
		switch (PduUtils.dcsAlphabet(dcs)) {
		case 0x00:
			// This counts septets, not characters, so an extension character counts 2.
			return PduUtils.toSeptets(text).length;
		case 0x04:
			// 8-bit text is hex, two digits per octet.
			return text.length() / 2;
		default:
			// This counts chars, so a character outside the BMP counts 2.
			return text.length();
		}
	}
}
