package hal8999.cassette;

public abstract class BitModulation extends ToneModulation {
	private final int bitsPerUnit;
	protected int currentSpeed;

	protected BitModulation(int[][] tables, int bitWidth, int sampleRate, int bitsPerUnit) {
		super(tables, bitWidth, sampleRate);
		this.bitsPerUnit = bitsPerUnit;
	}

	/**
	 * Each buffer size is its block length times the speed; a 20-sample block at speed 2 gives 40.
	 * This must run before any size is read.
	 */
	protected final int applySpeed(int speed) {
		this.bufferSizes[0] = this.payloadBlocks[0].length * speed;
		this.bufferSizes[1] = this.payloadBlocks[1].length * speed;
		this.currentSpeed = speed;
		return speed;
	}

	/**
	 * The unsigned shift truncates. At 3 bits per unit, 10 units give 30 >>> 3 = 3 bytes.
	 */
	public final int bytesFor(int count) {
		return count * this.bitsPerUnit >>> 3;
	}

	public final int wordsFor(int count) {
		return count * this.bitsPerUnit >>> 2;
	}

	public final int bytesForBlocks(int count) {
		return (count * this.bitsPerUnit >>> 3) * this.leadInBlocks.length;
	}

	public final int wordsForBlocks(int count) {
		return (count * this.bitsPerUnit >>> 2) * this.trailerBlocks.length;
	}
}
