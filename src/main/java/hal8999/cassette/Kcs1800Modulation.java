/*
 * Three-bits-per-unit modulation with one header bit, whose speed multiplier comes from the low
 * five bits of a rate code.
 */
package hal8999.cassette;

public final class Kcs1800Modulation extends BitModulation {
	/**
	 * Only the masked codes 3, 4, 5, 8, 9 and 10 are known. For example, rate 37 masks to 5 and
	 * gives 3; any other code returns n.
	 */
	public static final int speedFor(int rate, int n) {
		switch (rate & 31) {
			case 3 : {
				return 12;
			}
			case 4 : {
				return 6;
			}
			case 5 : {
				return 3;
			}
			case 8 : {
				return 4;
			}
			case 9 : {
				return 2;
			}
			case 10 : {
				return 1;
			}
			default : {
				return n;
			}
		}
	}

	public Kcs1800Modulation(int[][] tables, int blankLevel, int sampleRate) {
		super(tables, blankLevel, sampleRate, 3);
		// speedFor(5, 3) yields 3, the same default that speedOf falls back to.
		this.applySpeed(Kcs1800Modulation.speedFor(5, 3));
	}

	@Override
	public final int selectSpeed(int rate, int fallback) {
		return this.applySpeed(Kcs1800Modulation.speedFor(rate, fallback));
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
		return Kcs1800Modulation.speedFor(rate, 3);
	}
}
