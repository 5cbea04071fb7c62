/*
 * Modulation with its own speed table, a two-bit header, and tick-to-cycle ratios of 5/48 for
 * space and 5/24 for mark.
 */
package hal8999.cassette;

public final class OrangeModulation extends ToneModulation {
	public static final int speedFor(int rate, int n) {
		switch (rate & 31) {
			case 11 : {
				return 8;
			}
			case 12 : {
				return 4;
			}
			case 13 : {
				return 2;
			}
			case 14 : {
				return 1;
			}
			default : {
				return n;
			}
		}
	}

	private int currentSpeed;

	public OrangeModulation(int[][] tables, int blankLevel, int sampleRate) {
		super(tables, blankLevel, sampleRate);
		// speedFor(12, 4) gives 4, which matches the fallback that speedOf uses.
		this.applySpeed(OrangeModulation.speedFor(12, 4));
	}

	@Override
	public final int selectSpeed(int rate, int fallback) {
		return this.applySpeed(OrangeModulation.speedFor(rate, fallback));
	}

	/**
	 * Repeats BitModulation's length rule, since this class extends ToneModulation directly.
	 */
	private int applySpeed(int speed) {
		this.bitLengths[0] = this.bitWaves[0].length * speed;
		this.bitLengths[1] = this.bitWaves[1].length * speed;
		this.currentSpeed = speed;
		return speed;
	}

	@Override
	public final int spaceCycles(int count) {
		// Integer division truncates. 96 ticks give 480 / 48 = 10 space cycles and 20 mark cycles,
		// and any count below 10 gives 0 space cycles.
		return count * 5 / 48;
	}

	@Override
	public final int markCycles(int count) {
		return count * 5 / 24;
	}

	@Override
	public final int spaceLength(int count) {
		return count * 5 / 48 * this.spaceWave.length;
	}

	@Override
	public final int markLength(int count) {
		return count * 5 / 24 * this.markWave.length;
	}

	@Override
	public final int headerBits() {
		return 2;
	}

	@Override
	public final int headerDuration() {
		// Two one-bit lengths, matching headerBits.
		return 2 * this.bitLengths[1];
	}

	@Override
	public final int speedOf(int rate) {
		return OrangeModulation.speedFor(rate, 4);
	}
}
