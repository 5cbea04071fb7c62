package hal8999.cassette;

public final class OrangeModulation extends ToneModulation {
	/**
	 * Recognises codes 11 to 14, halving the multiplier from 8 down to 1 at each step. Other codes
	 * return n.
	 */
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

	public OrangeModulation(int[][] tables, int bitWidth, int sampleRate) {
		super(tables, bitWidth, sampleRate);
		// Starts at rate code 12, which is speed 4.
		this.applySpeed(OrangeModulation.speedFor(12, 4));
	}

	@Override
	public final int selectSpeed(int rate, int fallback) {
		return this.applySpeed(OrangeModulation.speedFor(rate, fallback));
	}

	private int applySpeed(int speed) {
		this.bufferSizes[0] = this.payloadBlocks[0].length * speed;
		this.bufferSizes[1] = this.payloadBlocks[1].length * speed;
		this.currentSpeed = speed;
		return speed;
	}

	/**
	 * Multiplies before dividing, so the result truncates: 96 gives 10 and 9 gives 0. Very large
	 * counts can overflow int.
	 */
	@Override
	public final int bytesFor(int count) {
		return count * 5 / 48;
	}

	@Override
	public final int wordsFor(int count) {
		return count * 5 / 24;
	}

	@Override
	public final int bytesForBlocks(int count) {
		return count * 5 / 48 * this.leadInBlocks.length;
	}

	@Override
	public final int wordsForBlocks(int count) {
		return count * 5 / 24 * this.trailerBlocks.length;
	}

	@Override
	public final int headerBits() {
		return 2;
	}

	@Override
	public final int headerDuration() {
		return 2 * this.bufferSizes[1];
	}

	@Override
	public final int speedOf(int rate) {
		return OrangeModulation.speedFor(rate, 4);
	}
}
