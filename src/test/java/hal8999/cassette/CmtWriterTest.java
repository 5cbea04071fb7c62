/*
 * Loads raw CMT images built by the TapeFiles helpers and checks how TapeLoader splits them into
 * BASIC, MONITOR and plain data records. It checks that the audio matches the same programs loaded
 * from .bas and .bin files, and which messages short, corrupted or empty input fails with. Both
 * helpers first write the bytes into the temporary folder.
 */
package hal8999.cassette;

import static hal8999.cassette.TapeFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CmtWriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CassetteTape load(String name, byte[] data) throws Exception {
		return TapeLoader.load(write(folder.getRoot(), name, data));
	}

	/**
	 * Every bad input is written to the same name, replacing the last one. loadError fails the
	 * test if the load succeeds.
	 */
	private String error(byte[] data) throws Exception {
		return loadError(write(folder.getRoot(), "bad.cmt", data));
	}

	/* ----------------------------------------------------------------- */

	@Test
	public void splitsTheFilesOfACmtIntoTheirRecords() throws Exception {
		// Three parts: a BASIC file, a 300-byte monitor file at 0xC000, and 5 trailing bytes that
		// start no file.
		CassetteTape tape = load("mix.cmt", concat(cmtBasic("HELLO", HELLO_BAS), cmtMonitor(0xC000, bytes(300, 0)), bytes(5, 1)));
		// A bare .cmt with no script becomes one title named after the file.
		assertEquals("  #1 : mix.cmt\n", tape.describeAll(0));
		// The BASIC body is 21 program bytes plus ten zeros, which makes 31 bytes. The 300 monitor
		// bytes (0x12C) run from C000 to C12B.
		assertEquals("#1 : mix.cmt\n"
			+ "  BASIC<*,8N> [HELLO\0]\n  BASIC<*,8N> (31byte)\n"
			+ "  MONITOR<*,8N> [C000-C12B]\n"
			+ "  mix.cmt<*,8N> [01 02 03 04 05] (5byte)\n", tape.describeEntries(0, 191, null));
	}

	@Test
	public void playsLikeTheSameFilesConvertedFromBasAndBin() throws Exception {
		File dir = folder.getRoot();
		write(dir, "hello.bas", HELLO_BAS);
		write(dir, "prog.bin", bin(0xC000, CODE));
		CassetteTape fromFiles = TapeLoader.load(write(dir, "same.cas", "hello.bas\tname=HELLO\nprog.bin\n"));
		CassetteTape fromCmt = load("same.cmt", concat(cmtBasic("HELLO", HELLO_BAS), cmtMonitor(0xC000, CODE)));
		// Title 1 at 48000 Hz and 600 baud must give the same samples, byte for byte, from both
		// sources.
		assertArrayEquals(samples(fromFiles, 1, 48000, 600), samples(fromCmt, 1, 48000, 600));
	}

	@Test
	public void dataBetweenFilesBecomesDataRecords() throws Exception {
		// a ':' without a valid address checksum, and nine 0xD3, start no file
		byte[] other = concat(new byte[] { ':', (byte) 0xC0, 0, 0 }, new byte[] { (byte) 0xD3, (byte) 0xD3 });
		// The six stray bytes before the monitor file form one data record. The 20 bytes after it
		// form another, listed only up to its sixteenth byte.
		CassetteTape tape = load("data.cmt", concat(other, cmtMonitor(0x9000, bytes(2, 7)), bytes(20, 0x10)));
		assertEquals("#1 : data.cmt\n"
			+ "  data.cmt<*,8N> [3A C0 00 00 D3 D3] (6byte)\n"
			+ "  MONITOR<*,8N> [9000-9001]\n"
			+ "  data.cmt<*,8N> [10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F] (20byte)\n",
			tape.describeEntries(0, 191, null));
	}

	@Test
	public void failsOnDataThatEndsInsideARecord() throws Exception {
		byte[] basic = cmtBasic("HELLO", HELLO_BAS);
		byte[] monitor = cmtMonitor(0xC000, CODE);
		// Cut at 20 the data ends inside the BASIC program, past the 16-byte header. Cut at 12 it
		// ends inside the name. Losing the last 3 bytes drops the monitor's ':' 00 00 end mark.
		assertTrue(error(Arrays.copyOf(basic, 20)).contains("CmtUtil : Bad CMT File"));
		assertTrue(error(Arrays.copyOf(basic, 12)).contains("CmtUtil : Bad CMT File"));
		assertTrue(error(Arrays.copyOf(monitor, monitor.length - 3)).contains("CmtUtil : Bad CMT File"));
		// Index 10 is a data byte of the first block (4 address bytes, ':' and the count come
		// first), so its checksum no longer matches.
		monitor[10] ^= 1;
		assertTrue(error(monitor).contains("CmtUtil : Bad CMT File"));
		assertTrue(error(new byte[0]).contains("CmtUtil : No Data / File Not Found"));
	}
}
