package pdu;

import java.util.Date;

/**
 * SMS-SUBMIT: a message from the phone to the SMSC.
 */
public class SubmitTpdu extends Tpdu {

	private int messageReference;
	private String address;
	private int addressType;
	private int protocolId;
	private int validityFormat;
	private int validityRelative;
	private Date validityAbsolute;

	/**
	 * A text in the GSM 7-bit alphabet, valid for 4 days, through the default SMSC.
	 * 
	 * @param address
	 *            the number, like "+46708251358"
	 * @param text
	 */
	public SubmitTpdu(String address, String text) {
		// Relative validity is 4 * 24 = 96 hours. Message reference, protocol id and DCS are all
		// 0, which means 7-bit.
		this(null, address, 0, 0, 0, 4 * 24, null, text, null);
	}

	/**
	 * @param smsc
	 *            the SMSC number, or null for the phone's default
	 * @param address
	 *            the destination; a leading '+' makes it international
	 * @param dcs
	 *            data coding scheme: 0 7-bit, 4 8-bit data, 8 UCS-2
	 * @param validityHours
	 *            relative validity in hours, used when above 0 and no absolute validity is given
	 * @param validityAbsolute
	 *            the end of the validity, or null
	 * @param text
	 *            the text; for 8-bit data hex, or null
	 * @param binary
	 *            8-bit data, or null
	 */
	public SubmitTpdu(String smsc, String address, int messageReference, int protocolId, int dcs,
			int validityHours, Date validityAbsolute, String text, byte[] binary) {
		super(1, smsc, dcs, text, binary);
		this.messageReference = messageReference;
		// addressType must read the raw address, because digits removes the '+'.
		this.address = digits(address);
		this.addressType = typeOfAddress(address);
		this.protocolId = protocolId;
		this.validityRelative = validityHours;
		// An absolute validity wins over the hours. The 24 and 16 below are 0x18 and 0x10.
		this.validityAbsolute = validityAbsolute;
		// TP-VPF: 0x18 absolute, 0x10 relative, 0 none
		validityFormat = validityAbsolute != null ? 24 : validityHours > 0 ? 16 : 0;
	}

	@Override
	protected int flags() {
		// Only TP-VPF is set here; getHeaderOctet adds TP-MTI and TP-UDHI.
		return validityFormat;
	}

	public int getMessageReference() {
		return messageReference;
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

	public int getValidityFormat() {
		return validityFormat;
	}

	public int getValidityRelative() {
		return validityRelative;
	}

	public Date getValidityAbsolute() {
		return validityAbsolute;
	}
}
