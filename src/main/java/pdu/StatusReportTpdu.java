package pdu;

import java.util.Date;

/**
 * SMS-STATUS-REPORT: the SMSC's report on a message the phone submitted.
 */
public class StatusReportTpdu extends Tpdu {

	private int messageReference;
	private String address;
	private int addressType;
	private Date dischargeTime;
	private Date statusTime;
	private int status;

	/**
	 * PduWriter writes dischargeTime in the first time stamp (TP-SCTS in 23.040) and statusTime in
	 * the second (TP-DT).
	 * 
	 * @param smsc
	 *            the SMSC number, or null
	 * @param messageReference
	 *            TP-MR of the submitted message
	 * @param address
	 *            the recipient of the submitted message
	 * @param status
	 *            TP-ST, like 0 for delivered
	 */
	public StatusReportTpdu(String smsc, int messageReference, String address, Date dischargeTime,
			Date statusTime, int status) {
		// TP-MTI 2. A report carries no user data, so DCS is 0 and there is no text or binary.
		super(2, smsc, 0, null, null);
		this.messageReference = messageReference;
		// digits drops the '+', so the type of address must come from the raw string.
		this.address = digits(address);
		this.addressType = typeOfAddress(address);
		this.dischargeTime = dischargeTime;
		this.statusTime = statusTime;
		this.status = status;
	}

	@Override
	protected int flags() {
		return 0x04; // TP-MMS: no more messages waiting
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

	public Date getDischargeTime() {
		return dischargeTime;
	}

	public Date getStatusTime() {
		return statusTime;
	}

	public int getStatus() {
		return status;
	}
}
