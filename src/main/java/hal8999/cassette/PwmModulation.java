package hal8999.cassette;

public final class PwmModulation extends ToneModulation {
	/**
	 * Only code 7 is recognised, giving speed 1; every other code returns n.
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

	public PwmModulation(int[][] tables, int bitWidth, int sampleRate) {
		super(tables, bitWidth, sampleRate);
		this.applySpeed(PwmModulation.speedFor(7, 1));
	}

	@Override
	public final int selectSpeed(int rate, int fallback) {
		return this.applySpeed(PwmModulation.speedFor(rate, fallback));
	}

	private int applySpeed (int speed) {
		this.bufferSizes[0] = this.payloadBlocks[0].length * speed;
		this.bufferSizes[1] = this.payloadBlocks[1].length * speed;
		this.currentSpeed = speed;
		return speed;
	}

	@Override
	public final int bytesFor(int count) {
		// Two units per byte and four per word, so 9 gives 4 bytes and 2 words. The signed shift
		// keeps negative counts negative.
		return count >> 1;
	}

	@Override
	public final int wordsFor(int count) {
		return count >> 2;
	}

	@Override
	public final int bytesForBlocks(int count) {
		return (count >> 1) * this.leadInBlocks.length;
	}

	@Override
	public final int wordsForBlocks(int count) {
		return (count >> 2) * this.trailerBlocks.length;
	}

	@Override
	public final int headerBits() {
		// No header units, so headerDuration is always 0.
		return 0;
	}

	@Override
	public final int headerDuration() {
		return 0 * this.bufferSizes[1];
	}

	@Override
	public final int speedOf(int rate) {
		return PwmModulation.speedFor(rate, 1);
	}
}
