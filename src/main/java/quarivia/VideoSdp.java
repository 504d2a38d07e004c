package quarivia;

/**
 * The video part of a call's SDP: the peer's m=video line and the lines of its section.
 */
public class VideoSdp {
	String mediaLine = "";
	String[] lines = {};

	// section: the SDP from its m=video line on; it ends at the next m= line.
	VideoSdp(String section) {
		// The lookahead keeps the next m= line out of this section: "m=video
		// ...\r\nb=AS:500\r\nm=audio ..." gives two lines.
		lines = section.split("\r?\n(?=m=)", 2)[0].split("\r?\n");
		// The first line is taken as the m=video line itself.
		mediaLine = lines[0].trim();
	}

	// The value of the first line that starts with prefix ("b=AS:", "a=fmtp:96 "), else "".
	String value(String prefix) {
		for (String line : lines)
			if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
		return "";
	}

	// The codec name of a payload type, as its rtpmap names it.
	String codecOf(String payload) {
		// "a=rtpmap:96 H264/90000" gives H264 for "96"; with no rtpmap it gives "".
		return value("a=rtpmap:" + payload + " ").split("/")[0].toUpperCase();
	}

	// The payload type that the rtpmap gives the codec, else -1.
	int payloadOf(String codec) {
		for (String line : lines)
			if (line.startsWith("a=rtpmap:") && line.toUpperCase().contains(" " + codec.toUpperCase() + "/")) return PhoneEngine2.parseInt(line.substring(9).split(" ")[0], -1);
		return -1;
	}

	// The attribute lines of a payload type (rtpmap, fmtp, rtcp-fb), ";"-separated.
	String getAttributes(int payload) {
		StringBuilder b = new StringBuilder();
		for (String line : lines)
			if (line.startsWith("a=") && line.contains(":" + PhoneEngine2.intToStr(payload) + " ")) b.append(b.length() > 0 ? ";" : "").append(line.substring(2).trim());
		return b.toString();
	}
}
