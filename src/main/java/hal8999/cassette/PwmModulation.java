/*
 * Modulation with a single known rate code that converts ticks to cycles by shifting and writes no
 * header bits.
 */
package hal8999.cassette;

public final class PwmModulation extends ToneModulation {
	/**
	 * Only codes whose low five bits are 7 give speed 1; any other code returns n, so isSupported
	 * rejects it.
	 */
	public static final int speedFor(int rate, int n) {
		switch (rate & 31) {
			case 7 : {
				return 1;
			}
			default : {
				return n;
			}
		}
	}

	private int currentSpeed;

	public PwmModulation(int[][] tables, int blankLevel, int sampleRate) {
		super(tables, blankLevel, sampleRate);
		// Starts at speed 1, so the bit lengths equal the raw wave lengths.
		this.applySpeed(PwmModulation.speedFor(7, 1));
	}

	@Override
	public final int selectSpeed(int rate, int fallback) {
		return this.applySpeed(PwmModulation.speedFor(rate, fallback));
	}

	private int applySpeed (int speed) {
		this.bitLengths[0] = this.bitWaves[0].length * speed;
		this.bitLengths[1] = this.bitWaves[1].length * speed;
		this.currentSpeed = speed;
		return speed;
	}

	@Override
	public final int spaceCycles(int count) {
		// Two ticks per space cycle and four per mark cycle, so 9 gives 4 and 2 cycles. The signed shift
		// keeps negative counts negative.
		return count >> 1;
	}

	@Override
	public final int markCycles(int count) {
		return count >> 2;
	}

	@Override
	public final int spaceLength(int count) {
		// The cycle count times the wave length, so 9 ticks give 4 space waves, while
		// markLength(9) gives 2 mark waves.
		return (count >> 1) * this.spaceWave.length;
	}

	@Override
	public final int markLength(int count) {
		return (count >> 2) * this.markWave.length;
	}

	@Override
	public final int headerBits() {
		// With zero header bits, encodedLength counts one stop unit per byte.
		return 0;
	}

	@Override
	public final int headerDuration() {
		return 0 * this.bitLengths[1];
	}

	@Override
	public final int speedOf(int rate) {
		return PwmModulation.speedFor(rate, 1);
	}
}
