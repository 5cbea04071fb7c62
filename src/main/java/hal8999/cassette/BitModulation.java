package hal8999.cassette;

public abstract class BitModulation extends ToneModulation {
	private final int bitsPerUnit;
	protected int currentSpeed;

	protected BitModulation(int[][] tables, int blankLevel, int sampleRate, int bitsPerUnit) {
		super(tables, blankLevel, sampleRate);
		this.bitsPerUnit = bitsPerUnit;
	}

	/**
	 * Each bit length is its wave length times the speed; a 20-sample wave at speed 2 gives 40.
	 * This must run before any length is read.
	 */
	protected final int applySpeed(int speed) {
		this.bitLengths[0] = this.bitWaves[0].length * speed;
		this.bitLengths[1] = this.bitWaves[1].length * speed;
		this.currentSpeed = speed;
		return speed;
	}

	/**
	 * The unsigned shift truncates. At 3 bits per unit, 10 ticks give 30 >>> 3 = 3 cycles.
	 */
	public final int spaceCycles(int count) {
		return count * this.bitsPerUnit >>> 3;
	}

	public final int markCycles(int count) {
		return count * this.bitsPerUnit >>> 2;
	}

	public final int spaceLength(int count) {
		return (count * this.bitsPerUnit >>> 3) * this.spaceWave.length;
	}

	public final int markLength(int count) {
		return (count * this.bitsPerUnit >>> 2) * this.markWave.length;
	}
}
