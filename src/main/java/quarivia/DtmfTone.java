/*
 * Models one DTMF key as a pair of sine frequencies, one from a low group and one from a high
 * group, and turns it into PCM sample values. Ready-made constants cover the sixteen keys, and the
 * logger-taking constructor maps a symbol string to the same pairs. toneSample gives the raw mixed
 * value for a sample index, and nextSample, scaledSample and generateSamples scale it to a signed
 * integer range for a given bit size. generateSamples returns a whole burst with silent padding,
 * while nextSample walks the same tone one sample per call using per-instance state.
 */
package quarivia;

public class DtmfTone {
	/**
	 * Each key takes one entry from this array and one from HIGH_FREQUENCIES; the two indexes act
	 * as row and column of a 4 by 4 grid, so "1" is (0,0) and "D" is (3,3).
	 */
	private static final double[] LOW_FREQUENCIES = {697D, 770D, 852D, 941D};
	private static final double[] HIGH_FREQUENCIES = {1209D, 1336D, 1477D, 1633D};

	// Frequency pairs associated with their DTMF symbols:
	public static final DtmfTone KEY_0 = new DtmfTone("0", LOW_FREQUENCIES[3], HIGH_FREQUENCIES[1]);
	public static final DtmfTone KEY_1 = new DtmfTone("1", LOW_FREQUENCIES[0], HIGH_FREQUENCIES[0]);
	public static final DtmfTone KEY_2 = new DtmfTone("2", LOW_FREQUENCIES[0], HIGH_FREQUENCIES[1]);
	public static final DtmfTone KEY_3 = new DtmfTone("3", LOW_FREQUENCIES[0], HIGH_FREQUENCIES[2]);
	public static final DtmfTone KEY_4 = new DtmfTone("4", LOW_FREQUENCIES[1], HIGH_FREQUENCIES[0]);
	public static final DtmfTone KEY_5 = new DtmfTone("5", LOW_FREQUENCIES[1], HIGH_FREQUENCIES[1]);
	public static final DtmfTone KEY_6 = new DtmfTone("6", LOW_FREQUENCIES[1], HIGH_FREQUENCIES[2]);
	public static final DtmfTone KEY_7 = new DtmfTone("7", LOW_FREQUENCIES[2], HIGH_FREQUENCIES[0]);
	public static final DtmfTone KEY_8 = new DtmfTone("8", LOW_FREQUENCIES[2], HIGH_FREQUENCIES[1]);
	public static final DtmfTone KEY_9 = new DtmfTone("9", LOW_FREQUENCIES[2], HIGH_FREQUENCIES[2]);
	public static final DtmfTone KEY_STAR = new DtmfTone("*", LOW_FREQUENCIES[3], HIGH_FREQUENCIES[0]);
	public static final DtmfTone KEY_HASH = new DtmfTone("#", LOW_FREQUENCIES[3], HIGH_FREQUENCIES[2]);
	public static final DtmfTone KEY_A = new DtmfTone("A", LOW_FREQUENCIES[0], HIGH_FREQUENCIES[3]);
	public static final DtmfTone KEY_B = new DtmfTone("B", LOW_FREQUENCIES[1], HIGH_FREQUENCIES[3]);
	public static final DtmfTone KEY_C = new DtmfTone("C", LOW_FREQUENCIES[2], HIGH_FREQUENCIES[3]);
	public static final DtmfTone KEY_D = new DtmfTone("D", LOW_FREQUENCIES[3], HIGH_FREQUENCIES[3]);

	/**
	 * The tone lasts 150 ms.
	 */
	private static final int TONE_MS = 150;
	/**
	 * 45 ms of padding, e.g. 360 samples at 8000 Hz.
	 */
	private static final int PAD_MS = 45;

	private String symbol;
	private double lowFrequency;
	private double highFrequency;
  /**
   * Used only to log an unknown symbol in the string-only constructor; the other constructor
   * leaves it null.
   */
  PhoneEngine2 logger = null;
  
  /**
   * Sample index of the last value from nextSample; -1 means no sample has been produced yet.
   */
  int sampleCount = -1;
  int pendingCount = -1;

	/**
	 * csymbol must be non-null. An unrecognised symbol falls back to the '#' frequency pair and is
	 * logged, so clogger must be non-null in that case.
	 */
	public DtmfTone(PhoneEngine2 clogger, String csymbol) {
		
    logger = clogger;
    if (csymbol.equals("0")) 
			setFrequencies(csymbol, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[1]);
		else if (csymbol.equals("1"))
			setFrequencies(csymbol, LOW_FREQUENCIES[0], HIGH_FREQUENCIES[0]);
		else if (csymbol.equals("2"))
			setFrequencies(csymbol, LOW_FREQUENCIES[0], HIGH_FREQUENCIES[1]);
		else if (csymbol.equals("3"))
			setFrequencies(csymbol, LOW_FREQUENCIES[0], HIGH_FREQUENCIES[2]);
		else if (csymbol.equals("4"))
			setFrequencies(csymbol, LOW_FREQUENCIES[1], HIGH_FREQUENCIES[0]);
		else if (csymbol.equals("5"))
			setFrequencies(csymbol, LOW_FREQUENCIES[1], HIGH_FREQUENCIES[1]);
		else if (csymbol.equals("6"))
			setFrequencies(csymbol, LOW_FREQUENCIES[1], HIGH_FREQUENCIES[2]);
		else if (csymbol.equals("7"))
			setFrequencies(csymbol, LOW_FREQUENCIES[2], HIGH_FREQUENCIES[0]);
		else if (csymbol.equals("8"))
			setFrequencies(csymbol, LOW_FREQUENCIES[2], HIGH_FREQUENCIES[1]);
		else if (csymbol.equals("9"))
			setFrequencies(csymbol, LOW_FREQUENCIES[2], HIGH_FREQUENCIES[2]);
		else if (csymbol.equals("*"))
			setFrequencies(csymbol, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[0]);
		else if (csymbol.equals("#"))
			setFrequencies(csymbol, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[2]);
		else if (csymbol.equals("A"))
			setFrequencies(csymbol, LOW_FREQUENCIES[0], HIGH_FREQUENCIES[3]);
		else if (csymbol.equals("B"))
			setFrequencies(csymbol, LOW_FREQUENCIES[1], HIGH_FREQUENCIES[3]);
		else if (csymbol.equals("C"))
			setFrequencies(csymbol, LOW_FREQUENCIES[2], HIGH_FREQUENCIES[3]);
		else if (csymbol.equals("D"))
			setFrequencies(csymbol, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[3]);
		else {
       // Keeps the unknown text as the symbol even though the frequencies are those of '#'.
       setFrequencies(csymbol, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[2]);
       logger.log(3,"WARNING,invalid dtmf: " + csymbol);
		}

	}
  
	/**
	 * Used by the static key constants; it takes the frequencies as given, with no check against
	 * the key tables.
	 */
	public DtmfTone(String csymbol, double lowFreq, double highFreq) {
		setFrequencies(csymbol, lowFreq, highFreq);
	}

	private void setFrequencies(String csymbol, double lowFreq, double highFreq) {
		this.symbol = csymbol;
		this.lowFrequency = lowFreq;
		this.highFrequency = highFreq;
	}

	public String getSymbol() {
		return symbol;
	}

	public double getLowFrequency() {
		return lowFrequency;
	}

	public double getHighFrequency() {
		return highFrequency;
	}

	/**
	 * Depends only on its arguments and changes no state. At 8000 Hz the 697 Hz component advances
	 * about 0.547 radians per sample (2π·697/8000).
	 */
	public double toneSample(double sampleRate, int sampleNo) {
		double lowOmega = 2 * Math.PI * lowFrequency / sampleRate;
		double highOmega = 2 * Math.PI * highFrequency / sampleRate;
    // Each component is scaled by 0.5 so their sum stays within [-1, 1]:
		return Math.sin(lowOmega * sampleNo) * 0.5D + Math.sin(highOmega * sampleNo) * 0.5D;
	}
  
  /**
   * The first call starts at index samplesPerMs·PAD_MS, the same index where generateSamples
   * starts its tone, and each later call moves one index on. There is no reset, so restarting
   * needs a new instance.
   */
  public int nextSample(double sampleRate, int samplesize) {
    if (sampleCount < 0) {
      // sampleRate/1000 is truncated before multiplying: 8000 Hz gives 8·45 = 360, and 11025 Hz
      // gives 11·45 = 495.
      sampleCount = (int) (sampleRate / 1e3) * PAD_MS;
    } else sampleCount ++;
    // Scales to the largest positive value for samplesize bits, so 16 bits gives 32767 and results
    // lie within ±32767.
    return (int)( toneSample( sampleRate, sampleCount) * ((1l << (samplesize - 1L)) - 1L));
  }  

  /**
   * Same scaling as nextSample, but for a caller-supplied index and without touching state.
   */
  public int scaledSample(double sampleRate, int no, int samplesize) {
    return (int)( toneSample( sampleRate, no) * ((1l << (samplesize - 1L)) - 1L));
  }
  
 
	/**
	 * At 8000 Hz this gives 8 samples per ms, 1200 tone samples and 360 padding samples on each
	 * side, 1920 in all.
	 */
	public short[] generateSamples(double sampleRate, int sampleSizeInBits) 
	{
		int samplesPerMilliSecond = (int) (sampleRate / 1e3);
		int tone = samplesPerMilliSecond * TONE_MS;
		int padding = samplesPerMilliSecond * PAD_MS;
		int chunkSize = padding + tone + padding;  // Pad with some leading and trailing silence
    // The padding entries stay 0 because new arrays are zero-filled; only the middle section is
    // written.
    short[] rv = new short[chunkSize];

    int endIx = padding + tone;
		// Uses the array index itself as the sample number, so the tone phase starts at index
		// padding rather than 0.
		for (int i = padding; i < endIx; i++) {
			// The cast to short keeps the value intact only when sampleSizeInBits is 16 or less.
			rv[i] = (short)(toneSample(sampleRate, i) * ((1l << (sampleSizeInBits - 1L)) - 1L)); // Really a signed short
		}

		return rv;
	}

  
}
