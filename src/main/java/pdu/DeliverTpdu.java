package pdu;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * SMS-DELIVER: a message from the SMSC to the phone.
 */
public class DeliverTpdu extends Tpdu {

	private String address;
	private int addressType;
	private int protocolId;
	private Date timestamp;

	/**
	 * @param smsc
	 *            the SMSC number, or null
	 * @param address
	 *            the sender: a number (international with a leading '+') or a name
	 * @param dcs
	 *            data coding scheme: 0 7-bit, 4 8-bit data, 8 UCS-2
	 * @param timestamp
	 *            the SMSC's time stamp
	 * @param text
	 *            the text; for 8-bit data hex, or null
	 * @param binary
	 *            8-bit data, or null
	 */
	public DeliverTpdu(String smsc, String address, int protocolId, int dcs, Date timestamp, String text,
			byte[] binary) {
		super(0, smsc, dcs, text, binary);
		// The type of address reads the raw string. digits has already dropped the '+', so an
		// international sender would otherwise get 0x81.
		this.address = digits(address);
		this.addressType = typeOfAddress(address);
		this.protocolId = protocolId;
		this.timestamp = timestamp;
	}

	@Override
	protected int flags() {
		return 0x04; // TP-MMS: no more messages waiting
	}

	public String getAddress() {
		return address;
	}

	public int getAddressType() {
		return addressType;
	}

	public int getProtocolId() {
		return protocolId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public boolean hasUdh() {
		return isUdhi();
	}

	/** the concatenation reference, 0 without one (a DELIVER has no TP-MR) */
	public int getMessageReference() {
		ConcatHeader h = getConcatHeader();
		// The & 0xff keeps references 128 to 255 positive instead of a negative byte.
		return h == null ? 0 : h.getData()[0] & 0xff;
	}

	/** the part number of the concatenation header, 0 without one */
	public int getPartNumber() {
		ConcatHeader h = getConcatHeader();
		return h == null ? 0 : h.getData()[2] & 0xff;
	}

	/** a DELIVER carries no TP-Status; only a STATUS-REPORT does */
	public boolean hasStatus() {
		return false;
	}

	public int getStatus() {
		return 0;
	}

	/** the UDH as sent, UDHL first */
	public byte[] getUdhBytes() {
		// Each call uses a fresh writer with its own buffer, and any failure is rethrown
		// unchecked.
		PduWriter w = new PduWriter();
		w.output = new ByteArrayOutputStream();
		try {
			w.writeUdh(this);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return w.output.toByteArray();
	}

	/** the originating address field as sent: length, type of address, number */
	public byte[] getOriginatorBytes() {
		PduWriter w = new PduWriter();
		w.output = new ByteArrayOutputStream();
		try {
			// The length passed is the character count of the stored address, with the '+' already
			// removed.
			w.writeAddress(address, addressType, address.length());
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return w.output.toByteArray();
	}

	/** the user data as sent, without the UDH: packed septets, octets or UCS-2 */
	public byte[] getUserDataBytes() {
		// Binary data goes out as given, whatever the DCS says.
		if (isBinary())
			return getBinary();
		switch (PduUtils.dcsAlphabet(getDcs())) {
		case 0x00:
			// There is no UDH here, so the packing starts at bit 0 with no fill bits.
			return PduUtils.packSeptets(null, PduUtils.toSeptets(getText()));
		case 0x08:
			return PduUtils.toUcs2(getText());
		default:
			// Anything else is text given as hex, two digits per octet.
			return PduUtils.hexToBytes(getText());
		}
	}
}
