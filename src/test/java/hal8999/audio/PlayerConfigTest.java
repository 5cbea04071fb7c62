/*
 * Checks how PlayerConfig turns a tab-separated settings file into its fields. It also checks that
 * a tape file named as the second constructor argument takes the place of the -SRC folder, and
 * that values it cannot use fall back to defaults. Each test writes its file into a JUnit
 * temporary folder and builds a fresh PlayerConfig from it.
 */
package hal8999.audio;

import static hal8999.cassette.TapeFiles.write;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayerConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsEveryKeyOfTheSettingsFile() throws Exception {
		File src = folder.newFolder("tapes");
		File cfg = write(folder.getRoot(), "my.cfg",
			"// settings\n"
			+ "\n"
			+ "SampleRate\t44100\n"
			+ "Freq\t3\n"
			+ "Buffer\t200\n"
			+ "Speed\t97\n"
			+ "BaudRate\t11\n"
			+ "Wave\t2\t// sine\n"
			+ "Phase\t1\n"
			+ "LookAndFeel\tSystem\n"
			+ "//Speed\t103\n"
			+ "-SRC\t" + src.getPath() + "\n"
			+ "-TMP\twork/play.wav\n");
		// A null second argument means no tape file was given, so srcDir comes from the -SRC line.
		PlayerConfig c = new PlayerConfig(cfg, null);
		assertEquals(44100, c.sampleRate.getValue());
		assertEquals(3, c.freq.getValue());
		assertEquals(200, c.buffer.getValue());
		// The expected value is 97, not 103, so the "//Speed" line must be skipped as a comment
		// and not override the earlier Speed.
		assertEquals(97, c.speed.getValue());
		assertEquals(11, c.baudRate.getValue());
		// baudRate holds an index into BAUD_RATES, not a rate: index 11 maps to 250.
		assertEquals(250, PlayerConfig.BAUD_RATES[c.baudRate.getValue()]);
		// The trailing "// sine" after the tab must not stop the value 2 from being read.
		assertEquals(2, c.wave.getValue());
		assertTrue(c.phase);
		assertEquals("System", c.lookAndFeel);
		assertEquals(src, c.srcDir);
		// -TMP naming a file: the file to play through, in its folder
		File tmp = new File(System.getProperty("user.dir"), "work/play.wav");
		// A relative -TMP path is resolved against user.dir.
		assertEquals(tmp, c.tmpFile);
		assertEquals(tmp.getParentFile(), c.tmpDir);
	}

	@Test
	public void aTapeFileOnTheCommandLineReplacesSrc() throws Exception {
		File cfg = write(folder.getRoot(), "src.cfg", "-SRC\t" + folder.getRoot().getPath() + "\n-TMP\t" + folder.getRoot().getPath() + "\n");
		// The second argument replaces srcDir even though the file sets -SRC.
		PlayerConfig c = new PlayerConfig(cfg, "/tapes/game.cas");
		assertEquals(new File("/tapes/game.cas"), c.srcDir);
		assertEquals(folder.getRoot(), c.tmpDir);
		// A -TMP that names an existing folder becomes tmpDir and leaves tmpFile null.
		assertNull(c.tmpFile);
	}

	@Test
	public void unknownValuesFallBackToTheDefaults() throws Exception {
		// 12345 is not an accepted rate and BaudRate 99 is past the table. Phase 1 followed by
		// Phase 7 must end false. Speed and -SRC have no value.
		File cfg = write(folder.getRoot(), "odd.cfg", "SampleRate\t12345\nBaudRate\t99\nPhase\t1\nPhase\t7\nSpeed\n-SRC\n");
		PlayerConfig c = new PlayerConfig(cfg, null);
		assertEquals(48000, c.sampleRate.getValue());
		assertEquals(4, c.baudRate.getValue());
		assertFalse(c.phase);
		assertEquals(100, c.speed.getValue());
		assertEquals(new File(System.getProperty("user.dir")), c.srcDir);
	}
}
