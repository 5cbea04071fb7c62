/*
 * Drives AudioPlayer end to end. Each test builds a tape from small files written into a temporary
 * folder, prepares the player, then plays, pauses, skips or saves. It waits for the worker and for
 * the state callbacks on the event thread. The bytes sent to the device file or written to a wave
 * file are compared with samples computed independently from the same tape, and the recorded state
 * codes are checked, for example 6 after a full play, 5 after a stop, 0 after a save and 127 after
 * a failed save.
 */
package hal8999.audio;

import static hal8999.cassette.TapeFiles.*;
import static org.junit.Assert.*;

import hal8999.cassette.CassetteTape;
import hal8999.cassette.TapeLoader;
import hal8999.cassette.TisInputStream;
import hal8999.cassette.ToneModulation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plays through the sound-card stand-in (stubs/asoundrc), which writes every sample to
 * stubs/pcm8001.raw as signed 8-bit.
 */
public class AudioPlayerTest {

	/**
	 * Gives each test a fresh folder, which is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final File DEVICE = new File("stubs/pcm8001.raw");

	/**
	 * Holds the codes in the order the callback received them.
	 */
	private final List<Integer> states = new ArrayList<Integer>();
	private AudioPlayer player;
	private CassetteTape tape;

	@Before
	public void setUp() throws Exception {
		// Lets device() see only this test's output, and lets DEVICE.exists() show that nothing
		// was played.
		DEVICE.delete();
		player = new AudioPlayer(new WaveformPanel(), state -> {
			states.add(state);
		});
		write(folder.getRoot(), "hello.bas", HELLO_BAS);
		write(folder.getRoot(), "prog.bin", bin(0xC000, CODE));
		// The script names the two files written beside it just before, so the tape has two
		// titles.
		tape = TapeLoader.load(write(folder.getRoot(), "two.cas", "hello.bas\nprog.bin\n"));
	}

	private void prepare() {
		// In the order used by save(): title 1, modulation 0, the code for 600 baud, wave 0, no
		// phase flip, 48000 Hz, speed 100.
		player.prepare(tape, 1, 0, CassetteTape.baudRateCode(600), 0, false, 48000, 100);
	}

	/** Waits for the player, then for the states it posted to the event thread. */
	private void finish() throws Exception {
		player.waitUntilDone();
		// The empty task runs only after everything queued earlier on the event thread, so states
		// is complete when this returns.
		SwingUtilities.invokeAndWait(() -> { });
	}

	private int lastState() {
		return states.get(states.size() - 1);
	}

	/** What the device received, as the unsigned samples the player wrote. */
	private static byte[] device() throws IOException {
		// XOR with 0x80 flips the sign bit, so a signed 0x00 (silence) reads back as 0x80.
		byte[] b = readAll(new FileInputStream(DEVICE));
		for (int i = 0; i < b.length; i++)
			b[i] ^= 0x80;
		return b;
	}

	/* ----------------------------------------------------------------- */

	@Test
	public void playsTheTitleThroughTheSoundCardAndReportsItsEnd() throws Exception {
		prepare();
		player.startPlayback(null, 100, false);
		finish();
		assertArrayEquals(samples(tape, 1, 48000, 600), device());
		// The code that follows the first 1 must be 4.
		assertEquals(4, (int) states.get(states.indexOf(1) + 1));
		assertEquals(6, lastState());
	}

	@Test
	public void pauseAndPlayGoOnFromWhereItStopped() throws Exception {
		// 3000 zero bytes make the title long enough for the stop to land part-way through.
		tape = TapeLoader.load(write(folder.getRoot(), "long.bin", bin(0x8000, bytes(3000, 0))));
		player = new AudioPlayer(new WaveformPanel(), state -> {
			// the first progress report from the playing loop pauses it
			if (state > 127 && states.contains(4) && ! states.contains(5))
				player.requestStop();
			states.add(state);
		});
		byte[] all = samples(tape, 1, 48000, 600);
		prepare();
		player.startPlayback(null, 100, false);
		finish();
		assertEquals(5, lastState());
		byte[] first = device();
		assertTrue(first.length > 0 && first.length < all.length);

		player.startPlayback(null, 100, false);
		finish();
		byte[] rest = device();
		// The two runs joined must give the whole stream exactly, so no sample is lost or repeated
		// at the pause.
		assertArrayEquals(all, concat(first, rest));
		assertEquals(6, lastState());
	}

	@Test
	public void skipGoesToTheEndOfTheNextTenthOfASecondOfSilence() throws Exception {
		prepare();
		player.startPlayback(null, 100, true);
		finish();
		assertEquals(5, lastState());
		// A run started with skip set writes nothing to the device.
		assertFalse(DEVICE.exists());

		player.startPlayback(null, 100, false);
		finish();
		byte[] all = samples(tape, 1, 48000, 600);
		byte[] rest = device();
		// past the leader, the first 4800 silent samples in a row end where the rest begins
		int i = 0, run = 0;
		// i++ leaves i one past the first non-silent sample, which is where the leader ends.
		while ((all[i++] & 0xff) == 0x80)
			;
		// 4800 samples at 48000 Hz is 0.1 s; i ends just past the run.
		while (run < 4800)
			run = ((all[i++] & 0xff) == 0x80) ? run + 1 : 0;
		assertArrayEquals(Arrays.copyOfRange(all, i, all.length), rest);
	}

	@Test
	public void playsThroughATemporaryWaveFile() throws Exception {
		File wav = new File(folder.getRoot(), "play.wav");
		prepare();
		player.startPlayback(wav, 100, false);
		finish();
		byte[] all = samples(tape, 1, 48000, 600);
		byte[] file = readAll(new FileInputStream(wav));
		// The wave file holds the same samples after its 44-byte header.
		assertArrayEquals(all, Arrays.copyOfRange(file, 44, file.length));
		assertArrayEquals(all, device());
		assertTrue(states.contains(2));
		assertEquals(6, lastState());
	}

	@Test
	public void aTitleWithoutDataStopsPlayingAndFailsToSave() throws Exception {
		// The script holds a title line and nothing else, so the title has no data.
		tape = TapeLoader.load(write(folder.getRoot(), "empty.cas", "*TITLE\tEmpty\n"));
		prepare();
		player.startPlayback(null, 100, false);
		finish();
		assertEquals(7, lastState());
		prepare();
		player.playFile(folder.newFile());
		finish();
		// folder.newFile() gives an empty target, and saving a title without data ends with 127.
		assertEquals(127, lastState());
	}

	/* ----------------------------------------------------------------- */

	private byte[] save(int modulation, int baudRate, int wave, boolean phase, int sampleRate, int speed) throws Exception {
		File wav = folder.newFile();
		player.prepare(tape, 1, modulation, CassetteTape.baudRateCode(baudRate), wave, phase, sampleRate, speed);
		player.playFile(wav);
		finish();
		// A save that succeeds ends with 0.
		assertEquals(0, lastState());
		return readAll(new FileInputStream(wav));
	}

	@Test
	public void savesTheTitleAsAWaveFile() throws Exception {
		byte[] wav = save(0, 600, 0, false, 44100, 100);
		byte[] all = samples(tape, 1, 44100, 600);
		ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// 36 is "WAVE" (4) plus the fmt chunk (8 + 16) plus the data chunk header (8).
		assertEquals(all.length + 36, h.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		assertEquals(16, h.getInt(16));
		assertEquals(1, h.getShort(20));		// PCM
		assertEquals(1, h.getShort(22));		// mono
		assertEquals(44100, h.getInt(24));
		// Byte rate equals the sample rate because each sample is one byte in one channel; block
		// align is 1 and there are 8 bits per sample.
		assertEquals(44100, h.getInt(28));
		assertEquals(1, h.getShort(32));
		assertEquals(8, h.getShort(34));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		assertEquals(all.length, h.getInt(40));
		assertArrayEquals(all, Arrays.copyOfRange(wav, 44, wav.length));
		assertFalse(DEVICE.exists());
	}

	@Test
	public void configurationChangesWhatIsSaved() throws Exception {
		int[][] settings = {
			// modulation, baud rate, wave, phase, sample rate, speed
			{ 0, 600, 0, 0, 48000, 100 },
			{ 0, 600, 0, 0, 24000, 100 },
			{ 0, 600, 0, 0, 48000, 200 },
			{ 0, 600, 2, 0, 48000, 100 },
			{ 0, 600, 0, 1, 48000, 100 },
			{ 0, 1200, 0, 0, 48000, 100 },
			{ 1, 600, 0, 0, 48000, 100 },
			{ 3, 250, 1, 0, 48000, 100 },
			{ 4, 2400, 0, 0, 48000, 100 },
		};
		byte[] first = null;
		for (int[] s : settings) {
			byte[] wav = save(s[0], s[1], s[2], s[3] == 1, s[4], s[5]);
			// Builds the same modulation outside the player, so the expected samples come from
			// TisInputStream and not from the player.
			ToneModulation m = ToneModulation.create(s[0], CassetteTape.buildWaveTables(s[0], s[2], s[3] == 1, s[4], s[5]), 0x80, s[4]);
			TisInputStream in = new TisInputStream(tape, 1, m, CassetteTape.baudRateCode(s[1]));
			assertEquals(in.length() + 44, wav.length);
			assertArrayEquals(readAll(in), Arrays.copyOfRange(wav, 44, wav.length));
			// Each configuration must produce output different from the first row's.
			assertFalse(first != null && Arrays.equals(first, wav));
			if (first == null)
				first = wav;
		}
	}
}
