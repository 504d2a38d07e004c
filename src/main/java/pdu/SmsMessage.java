/*
 * Holds one SMS message with its concatenation details, and can be built three ways: from a
 * decoded deliver TPDU, from an SMSC number with user-data text and a send date, or as a message
 * to be sent. Every constructor passes a direction and three nulls to SmsBase, fills fields
 * through setters and resets partNumbers to an empty string with appendPartNumber(-1). The TPDU
 * constructor also picks the alphabet from the DCS and keeps hex strings of the header and
 * originator bytes.
 */
package pdu;

import java.util.Date;

public class SmsMessage extends SmsBase {
	private static final long serialVersionUID = 1L;

	String smscNumber;
	int partCount;
	String body;
	int protocolId;
	int sequenceNumber;
	int messageReference;
	String partNumbers;
	String userDataHeader;
	String originator;
	Address address;
	boolean escapeTerminated;

	/**
	 * creates a message from a decoded deliver TPDU
	 */
	public SmsMessage(DeliverTpdu dt, String body, int partCount) {
		super(Direction.Inbound, null, null, null);

		setBody(body);
		setPartCount(partCount);
		setMessageReference(0);
		setSequenceNumber(0);
		setProtocolId(0);
		appendPartNumber(-1);

		// A DCS alphabet other than 0x04, 0x08 or 0x00 matches no case, so the alphabet is left as
		// SmsBase set it.
		switch (PduUtils.dcsAlphabet(dt.getDcs())) {
		case 0x04:
			setAlphabet(Alphabet.Enc8); // 8-bit binary
			break;
		case 0x08:
			setAlphabet(Alphabet.EncUcs2); // GSM 03.38 / UCS-2. (16-bit unicode)
			break;
		case 0x00:
			setAlphabet(Alphabet.Enc7); // 7-bit default alphabet
			break;
		}

		// The sender comes from the TPDU's originating address, while the address field set below
		// holds the SMSC address.
		setSender(new Address(dt.getAddress()));
		setTimestamp(dt.getTimestamp());

		setAddress(new Address(dt.getSmscAddress()));
		setUserData(new UserData(dt.getText()));

		// Without a UDH, the reference, sequence number and protocol id keep the zeros set above.
		if (dt.hasUdh()) {
			setMessageReference(dt.getMessageReference());
			setSequenceNumber(dt.getPartNumber());
			setProtocolId(dt.getProtocolId());
		}

		if (dt.hasStatus()) {
			setConcatHeader(dt.getConcatHeader());
			setStatus(dt.getStatus());
		}

		// message parsing

		if (dt.isUdhi())
			userDataHeader = PduUtils.bytesToHex(dt.getUdhBytes());
		originator = PduUtils.bytesToHex(dt.getOriginatorBytes());
		// Only 7-bit messages are checked: the user data is unpacked to septets, and
		// escapeTerminated becomes true when the last septet is 0x1b. If the last septet is
		// anything else, the field keeps its default false.
		if (getAlphabet() == Alphabet.Enc7) {
			byte[] entireMessage = dt.getUserDataBytes();
			byte[] septetBytes = PduUtils
					.unpackSeptets(entireMessage);
			if (septetBytes.length == 0) {
				escapeTerminated = false;
			} else if (septetBytes[septetBytes.length - 1] == 0x1b) {
				// last septet is an escape character
				escapeTerminated = true;
			}
		}
	}

	public SmsMessage(String smsc, String userData, Date sendDate, String body, int partCount) {
		super(Direction.Inbound, null, null, null);
		setBody(body);
		setPartCount(partCount);
		setSender(new Address(smsc));
		setUserData(new UserData(userData));
		setTimestamp(sendDate);
		appendPartNumber(-1);
	}

	/**
	 * constructor for smsmessage to be sent
	 * 
	 * @param direction
	 *            the direction of the message
	 */
	public SmsMessage(Direction direction, String message, int partCount) {
		super(direction, null, null, null);
		setSender(new Address());
		setPartCount(partCount);
		setBody(message);
		setMessageReference(0);
		setSequenceNumber(0);
		setProtocolId(0);
		appendPartNumber(-1);

		setAddress(new Address());
	}

	public String getSmscNumber() {
		return smscNumber;
	}

	public void setSmscNumber(String smscNumber) {
		this.smscNumber = smscNumber;
	}

	public int getPartCount() {
		return partCount;
	}

	public void setPartCount(int partCount) {
		this.partCount = partCount;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getPartNumbers() {
		return partNumbers;
	}

	/**
	 * Needs partNumbers to be non-null, which every constructor ensures by first calling this with
	 * -1. A value of -1 empties the list, and other numbers are appended with commas, so -1, then
	 * 3, then 5 gives "3,5".
	 */
	public void appendPartNumber(int partNumber) {
		if (partNumber == -1) {
			partNumbers = "";
		} else {
			partNumbers = partNumbers
					+ (partNumbers.length() == 0 ? "" : ",")
					+ partNumber;
		}
	}

	public int getMessageReference() {
		return messageReference;
	}

	public void setMessageReference(int messageReference) {
		this.messageReference = messageReference;
	}

	public int getProtocolId() {
		return protocolId;
	}

	public void setProtocolId(int protocolId) {
		this.protocolId = protocolId;
	}

	public String getUserDataHeader() {
		return userDataHeader;
	}

	public String getOriginator() {
		return originator;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public boolean isEscapeTerminated() {
		return escapeTerminated;
	}

	public void setEscapeTerminated(boolean escapeTerminated) {
		this.escapeTerminated = escapeTerminated;
	}

	@Override
	public String getKey() {
		// The key joins timestamp, user data and sender address as "a-b-c" before toKey, so
		// messages that match in all three get the same key.
		return toKey(String.format("%s-%s-%s", getTimestamp(), getUserData(), getSender().getAddress()));
	}

	@Override
	public String describe() {
		return String.format("[%s @ %s]", getDestination(), getTimestamp());
	}

}
