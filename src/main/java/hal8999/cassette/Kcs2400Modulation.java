/*
 * Four-bits-per-unit modulation with a one-bit mark header, whose speed multiplier comes from rate
 * & 31.
 */
package hal8999.cassette;

public final class Kcs2400Modulation extends BitModulation {
	/**
	 * The known codes are 2, 4, 5, 6 and 7. isSupported passes -1 as n, so any other code reads as
	 * unsupported.
	 */
	public static final int speedFor(int rate, int n) {
		switch (rate & 31) {
			case 2 : {
				return 11;
			}
			case 4 : {
				return 8;
			}
			case 5 : {
				return 4;
			}
			case 6 : {
				return 2;
			}
			case 7 : {
				return 1;
			}
			default : {
				return n;
			}
		}
	}

	public Kcs2400Modulation(int[][] tables, int blankLevel, int sampleRate) {
		super(tables, blankLevel, sampleRate, 4);
		// Starts at speed 4, so each bit length is four wave lengths.
		this.applySpeed(Kcs2400Modulation.speedFor(5, 4));
	}

	@Override
	public final int selectSpeed(int rate, int fallback) {
		return this.applySpeed(Kcs2400Modulation.speedFor(rate, fallback));
	}

	@Override
	public final int headerBits() {
		return 1;
	}

	@Override
	public final int headerDuration() {
		return 1 * this.bitLengths[1];
	}

	@Override
	public final int speedOf(int rate) {
		return Kcs2400Modulation.speedFor(rate, 4);
	}
}
