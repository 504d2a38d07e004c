/*
 * Converts 16-bit linear PCM into one companded byte per sample. convertBuffer pairs bytes into
 * shorts with combineBytes, in the byte order chosen by swap, and passes each short to
 * encodeSample. encodeSample finds the segment, keeps four mantissa bits and XORs the result with
 * a mask chosen by the sign.
 */
package quarivia;

/**
 *  Encodes 16-bit linear PCM samples into 8-bit G.711 A-law bytes.
 */
 
public class MuLawCodec {

	private int bitDepth = 16;
	private boolean swapBytes = false;

  private static final byte LOW_NIBBLE_MASK = 0x0F;
  private static final byte NIBBLE_SHIFT = 4;
  /**
   * Upper bound of each segment's magnitude; the first limit at or above the value gives the
   * segment number, 0 to 7.
   */
  private static final short[] SEGMENT_LIMITS =
      new short[] {0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff, 0x1fff, 0x3fff, 0x7fff};


	private int halveIfSixteenBit(int input) {
		return (bitDepth == 16) ? (input / 2) : input;
	}

	 /**
	  * Example: 1000 is at most 0x3ff, so it falls in segment 2. Then (1000 >> 5) & 0x0F = 15,
	  * giving 0x2F, and 0x2F ^ 0xD5 = 0xFA.
	  */
	 private static byte encodeSample(final short sample) {
    byte encoded;
    short pcmVal = sample;
    final int mask;

    if (pcmVal >= 0) {
      mask = 0xD5;
    } else {
      mask = 0x55;
      pcmVal = (short) -pcmVal;
      pcmVal -= 8;
    }

    int segment = 8;
    for (int i = 0; i < 8; i++) {
      if (pcmVal <= SEGMENT_LIMITS[i]) {  // linear search, works ok!
        segment = i;
        break;
      }
    }

    if (segment >= 8) {
      return (byte) ((0x7F ^ mask) & 0xFF);
    } else {
      encoded = (byte) (segment << NIBBLE_SHIFT);
      if (segment < 2) {
        encoded |= (pcmVal >> 4) & LOW_NIBBLE_MASK;
      } else {
        encoded |= ((pcmVal >> (segment + 3)) & LOW_NIBBLE_MASK);
      }
      return (byte) ((encoded ^ mask) & 0xFF);
    }
  }



	/**
	 * Encodes length 16-bit PCM samples (two bytes each) into one byte each.
	 * If swap is set, the high byte of each sample comes first.
	 */
	public static void convertBuffer(final byte[] sourceBuffer, final int inputOffset, final byte[] destinationBuffer, int outputOffset, int length, boolean swap) {
		// Reads 2·length bytes from inputOffset and writes length bytes from outputOffset; with
		// swap false, the low byte of each sample comes first.
		int inOffset = inputOffset;
		int outOffset = outputOffset;
		if (swap) {
			while (length > 0) {
				destinationBuffer[outOffset++] = encodeSample(combineBytes(sourceBuffer[inOffset], sourceBuffer[inOffset+1]));
				inOffset++;
				inOffset++;
				length--;
			}
		} else {
			while (length > 0) {
				destinationBuffer[outOffset++] = encodeSample(combineBytes(sourceBuffer[inOffset+1], sourceBuffer[inOffset]));
				inOffset++;
				inOffset++;
				length--;
			}
		}
	}


	public static short combineBytes(byte primary, byte secondary) {
		// Masking secondary stops its sign bits from overwriting the high byte, so (0x03, 0xE8)
		// gives 0x03E8 = 1000.
		return (short) ((primary << 8) | (secondary & 0xff));
	}

}
