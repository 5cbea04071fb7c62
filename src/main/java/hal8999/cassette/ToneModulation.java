package hal8999.cassette;

public abstract class ToneModulation {

	public static final String[] modulationNames = {
		"FSK - 1200Hz / 2400Hz (KCS)",
		"FSK - 1800Hz / 3600Hz (KCSx3/2)",
		"FSK - 2400Hz / 4800Hz (KCSx2)",
		"FSK - \u2007500Hz / 1000Hz (ORANGE)",
		"FSK - 2400Hz / 1200Hz (PWM)",
		"ASK - 2400Hz (ToneBurst)",
	};

	/**
	 * Index 0 and unknown indices fall back to KcsModulation. The blank level is always 128,
	 * whatever blankLevel holds.
	 */
	public static ToneModulation create(int n, int[][] tables, int blankLevel, int sampleRate) {
		switch (n) {
			case 1: return new Kcs1800Modulation(tables, 128, sampleRate);
			case 2: return new Kcs2400Modulation(tables, 128, sampleRate);
			case 3: return new OrangeModulation(tables, 128, sampleRate);
			case 4: return new PwmModulation(tables, 128, sampleRate);
			default: return new KcsModulation(tables, 128, sampleRate);
		}
	}

	public static final boolean isSupported(int n, int rate) {
		switch (n) {
			case 1 : return Kcs1800Modulation.speedFor(rate, -1) != -1;
			case 2 : return Kcs2400Modulation.speedFor(rate, -1) != -1;
			case 3 : return OrangeModulation.speedFor(rate, -1) != -1;
			case 4 : return PwmModulation.speedFor(rate, -1) != -1;
			default : return KcsModulation.speedFor(rate, -1) != -1;
		}
	}

	public final int[][] bitWaves;
	public final int[] spaceWave;
	public final int[] markWave;
	public final int blankLevel;
	private final int sampleRate;
	protected final int[] bitLengths = new int[2];

	/**
	 * tables needs at least four rows: 0 is the space wave, 1 the mark wave, and 2 and 3 the zero
	 * and one bit waves. The rows are shared by reference, not copied.
	 */
	public ToneModulation(int[][] tables, int blankLevel, int sampleRate) {
		this.bitWaves = new int[2][];
		this.bitWaves[0] = tables[2];
		this.bitWaves[1] = tables[3];
		this.spaceWave = tables[0];
		this.markWave = tables[1];
		this.blankLevel = blankLevel;
		this.sampleRate = sampleRate;
	}

	public abstract int selectSpeed (int rate, int fallback);

	public abstract int headerBits();

	public abstract int headerDuration();

	public abstract int speedOf(int rate);

	public abstract int spaceCycles(int n);

	public abstract int markCycles(int n);

	/**
	 * Dividing first truncates. At 48000 Hz, 96 ticks give 960 * 96 / 96 = 960.
	 */
	public final int timeForTicks(int ticks) {
		return this.sampleRate / 50 * ticks / 96;
	}

	public abstract int spaceLength(int n);

	public abstract int markLength(int n);

	/**
	 * Returns the length in samples, counted as units times bit length. When both lengths match,
	 * every byte costs a fixed count: 8 data bits, a start bit, parity and header width 2 give 12
	 * units.
	 */
	public final int encodedLength(int[] data, int dataBits, int parity) {
		int shortWidth = this.headerBits() + 1;

		if (this.bitLengths[0] == this.bitLengths[1]) {
			return (dataBits + 1 + (parity == -1 ? 0 : 1) + shortWidth) * this.bitLengths[0] * data.length;
		}

		// Zero units start with one start bit per byte, one units with the stop bits
		int length;
		int zeroUnits = length = data.length;
		int oneUnits = shortWidth * length;
		// Keeps the low dataBits bits, so 7 gives 127. dataBits must be between 1 and 8.
		int payloadMask = 255 >>> 8 - dataBits;
		int ones;

		if (parity == -1) {
			for (int i = 0; i < length; ++i) {
				ones = CassetteTape.bitCounts[data[i] & payloadMask];
				zeroUnits += dataBits - ones;
				oneUnits += ones;
			}
		} else {
			for (int i = 0; i < length; ++i) {
				ones = CassetteTape.bitCounts[data[i] & payloadMask];
				zeroUnits += dataBits - ones;
				oneUnits += ones;
				// The parity unit is a zero when parity plus the one count is even, and a one
				// otherwise; only the low bit of the sum matters.
				if ((parity + ones & 1) == 0) ++zeroUnits;
				else ++oneUnits;
			}
		}
		return zeroUnits * this.bitLengths[0] + oneUnits * this.bitLengths[1];
	}

}
