/*
 * Two-bits-per-unit modulation whose header width depends on the current speed.
 */
package hal8999.cassette;

public final class KcsModulation extends BitModulation {

	public static final int speedFor (int rate, int n) {
		switch (rate & 31) {
			case  1 : return 11;
			case  3 : return  8;
			case  4 : return  4;
			case  5 : return  2;
			case  6 : return  1;
			default : return n;
		}
	}

	/**
	 * Only speed 11 gets two header bits; rate code 1 selects it, as can a fallback of 11. Every
	 * other speed gets one.
	 */
	private static int headerBitsAt(int speed) {
		return speed == 11 ? 2 : 1;
	}

	public KcsModulation(int[][] tables, int blankLevel, int sampleRate) {
		super(tables, blankLevel, sampleRate, 2);
		// Also sets currentSpeed, so headerBits is valid before any selectSpeed call.
		this.applySpeed(KcsModulation.speedFor(5, 2));
	}

	@Override
	public final int selectSpeed (int rate, int fallback) {
		return this.applySpeed(KcsModulation.speedFor(rate, fallback));
	}

	@Override
	public final int headerBits () {
		return KcsModulation.headerBitsAt(currentSpeed);
	}

	@Override
	public final int headerDuration () {
		// At speed 11 this is 2 times the one-bit wave length times 11.
		return KcsModulation.headerBitsAt(currentSpeed) * bitLengths[1];
	}

	@Override
	public final int speedOf (int rate) {
		return KcsModulation.speedFor(rate, 2);
	}
}
