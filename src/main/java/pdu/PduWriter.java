package pdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Generic PDU writing.
 */
public class PduWriter {

	public ByteArrayOutputStream output;

	private int firstOctetIndex = -1;
	private boolean needsFirstOctet = false;

	protected void writeSmscInfo(Tpdu t) throws Exception {
		if (t.getSmscAddress() != null) {
			writeSemiOctets(t.getSmscAddress(), t.getSmscType(), t.getSmscInfoLength());
		} else {
			writeByte(0);
		}
	}

	protected void writeHeaderOctet(Tpdu tp) {
		// Records where the first octet sits so encodePart* can overwrite it after a concatenation
		// header is added, since that changes the header octet.
		firstOctetIndex = tp.getSmscInfoLength() + 1; // replaceable 1st byte follows
													// the SMSC information
		writeByte(tp.getHeaderOctet()); // may be replaced later
	}

	/**
	 * Write validity-period in hours
	 * 
	 * @param v
	 *            the validity period, or -1 for none
	 */
	protected void writeValidityPeriod(int v) {
		if (v == -1) {
			output.write(0xff);
		} else {
			int vp;
			// Relative validity in hours; for example 6 hours gives 6*12-1 = 71 and 18 hours gives
			// (18-12)*2+143 = 155.
			if (v <= 12) { // up to 12 hours
				vp = v * 12 - 1;
			} else if (v <= 24) { // up to 24 hours
				vp = ((v - 12) * 2) + 12 * 12 - 1;
			} else if (v <= 30 * 24) { // up to 30 days, increments of 1 day
				// Integer division rounds down to whole days, so 50 hours gives 50/24+166 = 168.
				vp = (v / 24) + 166;
			} else { // increments of 1 week
				// Rounds down to whole weeks; for example 30 days plus one hour (721) gives
				// 721/168+192 = 196.
				vp = (v / (24 * 7)) + 192;
			}
			output.write(vp);
		}
	}

	/**
	 * Write timestamp
	 * 
	 * @param d
	 */
	protected void writeTimestamp(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Subtracting 2000 keeps the year to two digits for BCD, which assumes years from 2000 to
		// 2099.
		int y = c.get(Calendar.YEAR) - 2000; // YEAR only gives 4-digit years
		int m = c.get(Calendar.MONTH) + 1; // MONTH is zero-based
		int dd = c.get(Calendar.DATE);
		int h = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int s = c.get(Calendar.SECOND);
		// Offset is in quarter hours; for example UTC+2 gives 120/15 = 8.
		int quarters = (c.getTimeZone().getOffset(d.getTime()) / 1000 / 60) / 15;
		if (quarters < 0) {
			// A negative offset keeps its magnitude and sets bit 7 as the sign, so UTC-5 gives
			// 128+20 = 148.
			quarters = 128 + Math.abs(quarters); // bit 7 is sign - negative timezones
		}
		output.write(PduUtils.toBcd(y));
		output.write(PduUtils.toBcd(m));
		output.write(PduUtils.toBcd(dd));
		output.write(PduUtils.toBcd(h));
		output.write(PduUtils.toBcd(min));
		output.write(PduUtils.toBcd(s));
		output.write(PduUtils.toBcd(quarters));
	}

	/**
	 * Write a phone address
	 * 
	 * @param number
	 * @param typeOfAddress
	 * @param len
	 * @throws Exception
	 */
	protected void writeAddress(String number, int typeOfAddress, int len) throws Exception {
		switch (PduUtils.addressType(typeOfAddress)) {
		case 0x50: // alphanumeric
			byte[] septets = PduUtils.packSeptets(null, PduUtils.toSeptets(number));
			// For alphanumeric addresses the length byte counts semi-octets, hence twice the
			// septet count.
			output.write(septets.length * 2);
			output.write(typeOfAddress);
			output.write(septets);
			break;
		default:
			writeSemiOctets(number, typeOfAddress, len);
			break;
		}
	}

	/**
	 * Write semi-octets from number string:
	 * 
	 * If the number string holds an odd number of digits, a "F" will be appended, which MUST be omitted when parsing
	 * back the resulting string from bytes.
	 * 
	 * @param numString
	 * @param typeOfAddress
	 * @param advertisedLength
	 * @throws Exception
	 */
	protected void writeSemiOctets(String numString, int typeOfAddress, int advertisedLength) throws Exception {
		output.write(advertisedLength);
		output.write(typeOfAddress); // TON/NPI, like 0x81: unknown/ISDN
		// An odd digit count is padded with F so the last byte has a filler in its high nibble.
		if (numString.length() % 2 == 1) {
			numString += "F";
		}
		int octet = 0;
		for (int i = 0; i < numString.length(); ++i) {
			char c = numString.charAt(i);
			if (i % 2 == 1) {
				// Semi-octets are swapped: the first digit goes to the low nibble, the second to
				// the high, so "1234" writes 0x21 0x43.
				octet |= (Integer.parseInt(Character.toString(c), 16) << 4);
				output.write(octet);
				octet = 0;
			} else {
				octet |= (Integer.parseInt(Character.toString(c), 16) & 0x0f);
			}
		}
	}

	/**
	 * Calls the routine for the correct user-data type.
	 * 
	 * @param t
	 */
	protected void writeUserData(Tpdu t, int concatReference, int partNumber) {
		int dcs = t.getDcs();
		try {
			switch (PduUtils.dcsAlphabet(dcs)) {
			case 0x04: // 8-bit data
				writeOctetUserData(t, concatReference, partNumber);
				break;
			case 0x08: // UCS2
				writeUcs2UserData(t, concatReference, partNumber);
				break;
			case 0x00: // 7-bit data + class flags
				writeSeptetUserData(t, concatReference, partNumber);
				break;
			default:
				throw new RuntimeException("Invalid DCS encoding: "
						+ PduUtils.dcsAlphabet(dcs));
			}
		} catch (Exception ex) {
			// Checked exceptions are wrapped so callers only see RuntimeException.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * writes entire UDH
	 * 
	 * @throws IOException
	 */
	protected void writeUdh(Tpdu tp) throws IOException {
		writeUdhElements(tp, this.output);
	}

	/**
	 * Writes UDH to the specified output stream.
	 * 
	 * @param t
	 * @param os
	 * @throws IOException
	 */
	protected void writeUdhElements(Tpdu t, ByteArrayOutputStream os) throws IOException {
		os.write(t.getUdhl());
		Iterator<UdhElement> i = t.getUdhElements();
		while (i.hasNext()) {
			UdhElement ue = i.next();
			os.write(ue.getIdentifier());
			os.write(ue.getLength());
			os.write(ue.getData());
		}
	}

	/**
	 * returns the offset for the message part specifed by partNo, in units of bytes, octets, whichever
	 * @param t Tpdu
	 * @param maxPartLength
	 * @param partNo
	 * @return the offset of the part
	 */
	protected int partOffset(Tpdu t, int maxPartLength, int partNo) {
		// get part count corresponding to the Tpdu and partNo passed in: the length (8-bit data
		// given as hex counted in octets) divided by max, rounded up; 280 octets at 140 give 2.
		int parts = (t.userDataUnits() + maxPartLength - 1) / maxPartLength;
		
		// The total-part count in an existing concatenation header is updated only when a positive
		// part number is requested.
		if (t.isUdhi() && (t.getConcatHeader() != null) && partNo > 0)
			t.getConcatHeader().setTotalParts(parts);

		int offset = 0;
		if (parts > 1 && partNo > 0) {
			// A part number beyond the computed count throws; partNo of zero or less always yields
			// offset 0.
			if (partNo > parts) {
				throw new RuntimeException("Invalid partNo: " + partNo + ", maxParts=" + parts);
			}
			offset = (partNo - 1) * maxPartLength;
		}
		return offset;
	}

	/**
	 * Attaches partNo and reference to specified Tpdu.
	 * 
	 * @param t
	 *            Tpdu
	 * @param partNo
	 */
	protected void addPartReference(Tpdu t, int dataLength, int maxChPayLen,
			int maxChPayLenShort, int reference, int partNo) {
		// The condition reduces to dataLength being greater than both maxChPayLenShort and
		// maxChPayLen; only then is a part number and reference stored.
		if (dataLength > maxChPayLenShort && (dataLength <= maxChPayLenShort || dataLength > maxChPayLen)) {
			// message has more than one part, therefore
			// fill in partNo and reference into the udh bytes.
			if (t.getConcatHeader() != null) {
				// the same Concat Header may be reused by several calls
				t.getConcatHeader().setReference(reference);
				t.getConcatHeader().setPartNumber(partNo);
			} else {
				t.addUdhElement(ConcatHeader.create(reference, partNo));
				// Adding a header element changes the header octet, which is patched into the
				// output after writing.
				needsFirstOctet = true;
			}
		}
	}

	/**
	 * calculates total number of cited units that are needed to hold UDH.
	 * 
	 * @param t
	 * @return the UDH length
	 */
	protected int udhLength(Tpdu t) {
		int b = t.getUdhBodyLength();
		if (b == 0) {
			// An empty body still needs one length byte after the header.
			return UdhHeader.getConcatElementLength() + 1; // header plus zero length
													// byte
		} else {
			return b + UdhHeader.getConcatElementLength();
		}
	}

	/** septet user data from the text, with or without user data header */
	protected void writeSeptetUserData(Tpdu t, int concatReference, int partNo) throws Exception {
		byte[] septets = PduUtils.toSeptets(t.getText());
		int headerSeptets = PduUtils.septetsFor(udhLength(t));

		// Lengths here are in septets; the 160 limit is reduced by the septets taken by the UDH.
		addPartReference(t, septets.length, (160 - PduUtils.septetsFor(t
				.getUdhBodyLength())), (160 - headerSeptets), concatReference, partNo);

		int units = t.getUdhBodyLength();

		units = 160 - PduUtils.septetsFor(units);

		// chop message
		byte[] payload = slicePart(t, units, partNo);

		// The length byte written is the UDH septet count plus the payload septet count.
		int userDataLength = PduUtils.septetsFor(t.getUdhBodyLength()) + payload.length;

		output.write(userDataLength);

		byte[] udh = null;
		if (t.isUdhi()) {
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			writeUdhElements(t, boas);
			udh = boas.toByteArray();
		}
		byte[] packedBytes = PduUtils.packSeptets(udh, payload);

		output.write(packedBytes);
	}

	private byte[] slicePart(Tpdu t, int maxPartUnits, int partNo) {
		int parts = 1; // need at least one part

		// chop message
		byte[] unpackedBytes = PduUtils.toSeptets(t.getText());
		parts = (unpackedBytes.length + maxPartUnits - 1) / maxPartUnits;

		if (t.isUdhi() && (t.getConcatHeader() != null) && partNo > 0)
			t.getConcatHeader().setTotalParts(parts);

		int payloadOffset = 0;
		if (parts > 1 && partNo > 0) {
			if (partNo > parts) {
				throw new RuntimeException("Invalid partNo: " + partNo
						+ ", maxParts=" + parts);
			}
			payloadOffset = (partNo - 1) * maxPartUnits;
		}

		// The last part may be shorter than maxPartUnits; earlier parts take a full slice.
		byte[] payload = new byte[Math.min(maxPartUnits, unpackedBytes.length
				- payloadOffset)];
		System.arraycopy(unpackedBytes, payloadOffset, payload, 0, payload.length);
		return payload;
	}
	
	/** octet user data from the binary payload or the hex-encoded text, with or without user data header */
	protected void writeOctetUserData(Tpdu t, int concatReference,
			int partNo) throws Exception {
		byte[] octets;

		if (t.isBinary())
			octets = t.getBinary();
		else {
			// Text is treated as hex and decoded into the octets to send.
			octets = PduUtils.hexToBytes(t.getText());
		}
		// calculate the lengths and offsets in octets
		int udhLength = udhLength(t); // units: octets
		int maxChPayLen = 140;
		int maxChPayLenForShortConcat = maxChPayLen - udhLength;
		int dataLength = octets.length; // units: octets
		addPartReference(t, dataLength, maxChPayLen - t.getUdhBodyLength(),
				maxChPayLenForShortConcat, concatReference, partNo);

		//
		// 		now we have created the correct Concatenation Header if necessary
		//
		int units = t.getUdhBodyLength();

		units = maxChPayLen - units;
		int offset = partOffset(t, units, partNo);

		// chop message
		int length = Math.min(units, octets.length - offset);
		byte[] payload = new byte[length];
		System.arraycopy(octets, offset, payload, 0, payload.length);

		int userDataLength = t.getUdhBodyLength() + payload.length;
		output.write(userDataLength);

		if (t.isUdhi())
			writeUdhElements(t, this.output);

		output.write(payload);
	}

	/**
	 * Write the specified string to output.
	 */
	protected void writeUcs2UserData(Tpdu t, int concatReference, int partNo) throws Exception {
		String text = t.getText();
		// calculate the lengths and offsets in octets
		int udhLength = udhLength(t); // units: octets
		int maxChPayLen = 140;
		int maxChPayLenForShortConcat = maxChPayLen - udhLength;
		// Lengths are counted in UCS-2 characters, each taking two octets, hence the halved
		// limits.
		int dataLength = text.length(); // units: UCS-2 chars
		addPartReference(t, dataLength, (maxChPayLen - t.getUdhBodyLength()) / 2,
				maxChPayLenForShortConcat / 2, concatReference, partNo);

		//
		// 		now we have created the correct Concatenation Header if necessary
		//
		int units = t.getUdhBodyLength();

		// adjust units for UCS-2
		units = (maxChPayLen - units) / 2;
		int offset = partOffset(t, units, partNo);

		// write part
		int length = Math.min(offset + units, text.length());
		String part = text.substring(offset, length);

		// calculate remaining length
		int bodyLength = (t.getUdhBodyLength() + part.length() * 2);

		output.write(bodyLength);
		if (t.isUdhi())
			writeUdhElements(t, this.output);

		output.write(PduUtils.toUcs2(part));
	}

	// --- a handful of simple writeXXX methods start here ---

	/**
	 * Write a single byte to the output, coding the specified value to a byte in interval [0,255].
	 * 
	 * @param b
	 */
	protected void writeByte(int b) {
		output.write(b);
	}

	/**
	 * Write a specified number of bytes.
	 * 
	 * @param payload
	 */
	protected void writeBytes(byte[] payload) throws Exception {
		output.write(payload);
	}

	// --- public encode routines start here ---

	/**
	 * Encodes every part of the Tpdu into a hex string.
	 * 
	 * @param t
	 *            the Tpdu to be encoded
	 * @param reference
	 *            reference number to be used for message concatenation
	 * @return the encoded parts
	 */
	public List encodeAllHex(Tpdu t, int reference) {
		ArrayList l = new ArrayList();
		for (int i = 1; i <= t.getPartCount(); ++i)
			l.add(encodePartHex(t, reference, i));
		return l;
	}

	/**
	 * Encodes every part of the Tpdu into bytes.
	 * 
	 * @param t
	 *            the Tpdu to be encoded
	 * @param reference
	 *            reference number to be used for message concatenation
	 * @return the encoded parts
	 */
	public List encodeAllBytes(Tpdu t, int reference) {
		ArrayList l = new ArrayList();
		for (int i = 1; i <= t.getPartCount(); ++i)
			l.add(encodePartBytes(t, reference, i));
		return l;
	}

	/**
	 * Encodes the first part of the Tpdu into bytes.
	 * 
	 * @param t
	 *            the Tpdu to be encoded
	 * @param reference
	 *            reference number to be used for message concatenation
	 * @return the first part, or null if there are no parts
	 */
	public byte[] encodeFirstBytes(Tpdu t, int reference) {
		// The loop returns on its first pass, so only part 1 is encoded; null comes back when the
		// part count is below 1.
		for (int i = 1; i <= t.getPartCount(); ++i)
			return encodePartBytes(t, reference, i);
		return null;
	}

	/**
	 * Encode a Tpdu into a hex string.
	 * 
	 * @param t
	 *            the Tpdu to be encoded
	 * @return the Tpdu, encoded into a string
	 */
	public String encodeHex(Tpdu t) {
		// Reference and part number of -1 encode the TPDU without part slicing.
		return encodePartHex(t, -1, -1);
	}

	/**
	 * Returns the hex-encoded part for the message.
	 * 
	 * @param t
	 * @param reference
	 * @param partNo
	 * @return the encoded part
	 */
	public String encodePartHex(Tpdu t, int reference, int partNo) {
		try {
			// Output and first-octet state are reset on each call because this writer keeps them
			// between calls.
			this.output = new ByteArrayOutputStream();
			firstOctetIndex = -1;
			needsFirstOctet = false;

			byte[] tpduBytes;
			// Types other than 0, 1 and 2 write nothing and give an empty result.
			switch (t.getType()) {
			case 1:
				writeSubmitTpdu((SubmitTpdu) t, reference, partNo);
				break;
			case 0:
				writeDeliverTpdu((DeliverTpdu) t, reference, partNo);
				break;
			case 2:
				writeStatusReportTpdu((StatusReportTpdu) t);
				break;
			}

			tpduBytes = this.output.toByteArray();

			if (needsFirstOctet) // firstOctetIndex was written to
			{
				// The header octet is rewritten here because adding a concatenation header while
				// writing user data changed it.
				tpduBytes[this.firstOctetIndex] = (byte) t.getHeaderOctet();
			}

			return PduUtils.bytesToHex(tpduBytes);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns the byte-encoded part for the message.
	 * 
	 * @param t
	 * @param reference
	 * @param partNo
	 * @return the encoded part
	 */
	public byte[] encodePartBytes(Tpdu t, int reference, int partNo) {
		try {
			this.output = new ByteArrayOutputStream();
			firstOctetIndex = -1;
			needsFirstOctet = false;

			byte[] tpduBytes;
			switch (t.getType()) {
			case 1:
				writeSubmitTpdu((SubmitTpdu) t, reference, partNo);
				break;
			case 0:
				writeDeliverTpdu((DeliverTpdu) t, reference, partNo);
				break;
			case 2:
				writeStatusReportTpdu((StatusReportTpdu) t);
				break;
			}

			tpduBytes = this.output.toByteArray();

			if (needsFirstOctet) // firstOctetIndex was written to
			{
				tpduBytes[this.firstOctetIndex] = (byte) t.getHeaderOctet();
			}

			return tpduBytes;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	// --- the tpdu-specific writeXXXTpdu generic methods start here ---

	/**
	 * Encode a message just as it is in the parameter t into an octet-encoded bytestream
	 * 
	 * @param t
	 *            the SubmitTpdu to be encoded
	 * @param reference
	 *            the reference to the whole Tpdu "class" of messages
	 * @param partNo
	 *            reference to the Tpdu for this concatenated message part
	 * @throws Exception
	 */
	protected void writeSubmitTpdu(SubmitTpdu t, int reference, int partNo) throws Exception {
		// Write order follows the TPDU field layout; reordering these calls changes the byte
		// positions, including firstOctetIndex.
		writeSmscInfo(t);

		// Tpdu-type
		writeHeaderOctet(t);

		// tp-message-reference
		writeByte(t.getMessageReference());

		// tp-destination-address
		writeAddress(t.getAddress(), t.getAddressType(), t.getAddress().length());

		// tp-pid
		writeByte(t.getProtocolId());

		// tp-dcs - data coding scheme
		writeByte(t.getDcs());

		// tp-validity period
		switch (t.getValidityFormat()) {
		// Format 24 writes a 7-octet absolute time, 16 one relative octet, any other value no
		// validity field.
		case 24:
			writeTimestamp(t.getValidityAbsolute());
			break;
		case 16:
			writeValidityPeriod(t.getValidityRelative());
			break;
		default:
		}

		// tp-user-data, ...
		writeUserData(t, reference, partNo);
	}

	/**
	 * Encode a DeliverTpdu into an octet-encoded bytestream
	 * 
	 * @param t
	 *            the DeliverTpdu to be encoded
	 * @param reference
	 *            the reference to the whole Tpdu "class" of messages
	 * @param partNo
	 *            reference to the Tpdu for this concatenated message part
	 * @throws Exception
	 */
	protected void writeDeliverTpdu(DeliverTpdu t, int reference, int partNo) throws Exception {
		writeSmscInfo(t);
		// Tpdu-type
		writeHeaderOctet(t);
		// tp-o(riginating)-address
		writeAddress(t.getAddress(), t.getAddressType(), t.getAddress().length());
		// tp-pid
		writeByte(t.getProtocolId());
		// tp-dcs - data coding scheme
		writeByte(t.getDcs());
		// tp-scts (SC timestamp, 7 octets)
		writeTimestamp(t.getTimestamp());
		// tp-user-data, ...
		writeUserData(t, reference, partNo);
	}

	protected void writeStatusReportTpdu(StatusReportTpdu t) throws Exception {
		writeSmscInfo(t);
		writeHeaderOctet(t);
		writeByte(t.getMessageReference());
		// tp-recipient-address
		writeAddress(t.getAddress(), t.getAddressType(), t.getAddress().length());
		writeTimestamp(t.getDischargeTime());
		writeTimestamp(t.getStatusTime());
		// tp-status
		writeByte(t.getStatus());
	}

}
