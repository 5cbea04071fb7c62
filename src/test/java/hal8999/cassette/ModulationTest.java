/*
 * Checks the wave tables buildWaveTables makes for each modulation, wave, phase, sample rate and
 * speed, with table lengths serving as a fingerprint. It checks which ToneModulation subclass each
 * index creates, which baud rates each accepts, and how selectSpeed scales with rate. Finally it
 * checks that calling TisInputStream.length before reading leaves the tail of every title intact.
 */
package hal8999.cassette;

import static hal8999.cassette.TapeFiles.*;
import static org.junit.Assert.*;

import hal8999.audio.PlayerConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModulationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects each table's length in samples, so whole table sets can be compared in one
	 * assertion.
	 */
	private static int[] lengths(int[][] tables) {
		int[] n = new int[tables.length];
		for (int i = 0; i < n.length; i++)
			n[i] = tables[i].length;
		return n;
	}

	@Test
	public void waveTablesFollowTheRateSpeedWaveAndPhase() {
		// Arguments are modulation 0, wave 0 (square), in phase, 48000 Hz and speed 100.
		int[][] t = CassetteTape.buildWaveTables(0, 0, false, 48000, 100);
		// 1200 Hz and 2400 Hz at 48000 Hz: one cycle in 40 and in 20 samples, two in 40
		assertArrayEquals(new int[] { 40, 20, 40, 40 }, lengths(t));
		// Halving the sample rate halves every table.
		assertArrayEquals(new int[] { 20, 10, 20, 20 }, lengths(CassetteTape.buildWaveTables(0, 0, false, 24000, 100)));
		// Doubling the speed shortens the tables just as halving the rate does.
		assertArrayEquals(new int[] { 20, 10, 20, 20 }, lengths(CassetteTape.buildWaveTables(0, 0, false, 48000, 200)));
		assertArrayEquals(new int[] { 96, 48, 96, 48 }, lengths(CassetteTape.buildWaveTables(3, 0, false, 48000, 100)));
		// Modulation 4 swaps the lengths of the first two pairs compared with modulation 0.
		assertArrayEquals(new int[] { 20, 40, 20, 40 }, lengths(CassetteTape.buildWaveTables(4, 0, false, 48000, 100)));

		// square: two levels, low half first; out of phase starts high
		assertEquals(38, t[0][0]);
		assertEquals(38, t[0][19]);
		assertEquals(219, t[0][20]);
		assertEquals(219, t[0][39]);
		assertEquals(38, t[3][0]);
		assertEquals(219, t[3][10]);
		// With phase set, the same table starts at the high level.
		int[][] inverted = CassetteTape.buildWaveTables(0, 0, true, 48000, 100);
		assertEquals(219, inverted[0][0]);
		assertEquals(38, inverted[0][20]);

		// sine: 1 and 255 at the peaks
		int[][] sine = CassetteTape.buildWaveTables(0, 2, false, 48000, 100);
		assertEquals(1, sine[0][10]);
		assertEquals(255, sine[0][30]);
		// the alternative square is built from three harmonics, so it has more than two levels
		int[][] alt = CassetteTape.buildWaveTables(0, 1, false, 48000, 100);
		// Two samples in the first half-cycle differ, which a two-level square could not give.
		assertNotEquals(alt[0][5], alt[0][10]);
	}

	@Test
	public void eachModulationPlaysItsOwnRates() {
		int[][] t = CassetteTape.buildWaveTables(0, 0, false, 48000, 100);
		// Indexes 0 to 4 map to five classes, and 5 falls back to KcsModulation.
		assertTrue(ToneModulation.create(0, t, 0x80, 48000) instanceof KcsModulation);
		assertTrue(ToneModulation.create(1, t, 0x80, 48000) instanceof Kcs1800Modulation);
		assertTrue(ToneModulation.create(2, t, 0x80, 48000) instanceof Kcs2400Modulation);
		assertTrue(ToneModulation.create(3, t, 0x80, 48000) instanceof OrangeModulation);
		assertTrue(ToneModulation.create(4, t, 0x80, 48000) instanceof PwmModulation);
		assertTrue(ToneModulation.create(5, t, 0x80, 48000) instanceof KcsModulation);

		// Across every entry of BAUD_RATES, modulation 0 accepts exactly 110, 150, 300, 600 and
		// 1200.
		for (int rate : PlayerConfig.BAUD_RATES) {
			boolean playable = rate == 110 || rate == 150 || rate == 300 || rate == 600 || rate == 1200;
			assertEquals(String.valueOf(rate), playable, ToneModulation.isSupported(0, CassetteTape.baudRateCode(rate)));
		}
		// Modulation 3 accepts 1000 but not 600, and modulation 4 accepts 2400 but not 1200.
		assertTrue(ToneModulation.isSupported(3, CassetteTape.baudRateCode(1000)));
		assertFalse(ToneModulation.isSupported(3, CassetteTape.baudRateCode(600)));
		assertTrue(ToneModulation.isSupported(4, CassetteTape.baudRateCode(2400)));
		assertFalse(ToneModulation.isSupported(4, CassetteTape.baudRateCode(1200)));

		// each step up in rate halves the samples per bit
		ToneModulation m = ToneModulation.create(0, t, 0x80, 48000);
		// For the rates it accepts, the result here depends only on the rate: 300 gives 4, 600
		// gives 2 and 1200 gives 1. At 2400, which modulation 0 does not accept, the second
		// argument 7 comes back unchanged.
		assertEquals(4, m.selectSpeed(CassetteTape.baudRateCode(300), 2));
		assertEquals(2, m.selectSpeed(CassetteTape.baudRateCode(600), 2));
		assertEquals(1, m.selectSpeed(CassetteTape.baudRateCode(1200), 2));
		assertEquals(7, m.selectSpeed(CassetteTape.baudRateCode(2400), 7));
	}

	@Test
	public void theLengthOfATitleMatchesItsTonesForEveryModulationAndFrame() throws Exception {
		// the title ends in a blank of 4800 ticks, 48000 silent samples at 48000 Hz, right after
		// the last tone: a length that missed the tones by one sample would move that edge
		write(folder.getRoot(), "data.dat", bytes(40, 0x35));
		// One rate per modulation index: 0 to 2 play 600, 3 plays 250 and 4 plays 2400. Every
		// modulation is crossed with the default frame and three USART frames.
		String[] rates = { "-600", "-600", "-600", "-250", "-2400" };
		String[] frames = { "", "\t-7\t-even", "\t-5\t-odd", "\t-6" };
		for (int m = 0; m < rates.length; m++)
			for (String frame : frames) {
				CassetteTape tape = TapeLoader.load(write(folder.getRoot(), "frame.cas",
					"*USART\t" + rates[m] + frame + "\n*CMT\tdata.dat\t0\n*SPACE\t100\n*BLANK\t4800tick\n"));
				ToneModulation t = ToneModulation.create(m, CassetteTape.buildWaveTables(m, 0, false, 48000, 100), 0x80, 48000);
				TisInputStream in = new TisInputStream(tape, 1, t, 5);
				// length() is called before any read, so the samples must come out the same
				// whether or not it was called first.
				in.length();
				byte[] s = readAll(in);
				int silent = 0;
				// Counts samples from the end that sit at the silent level 0x80.
				while ((s[s.length - 1 - silent] & 0xff) == 0x80)
					silent++;
				// The message names the modulation and frame of a failing case.
				assertEquals(m + frame, 48000, silent);
			}
	}
}
