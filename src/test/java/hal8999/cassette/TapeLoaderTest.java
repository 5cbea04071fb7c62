/*
 * Drives TapeLoader with .cas scripts and with single files of each format. It compares the text
 * of describeAll and describeEntries, the exact messages each converter fails with, and the sample
 * counts TisInputStream.length gives for the gap directives. Scripts and the files they name are
 * written into the temporary folder.
 */
package hal8999.cassette;

import static hal8999.cassette.TapeFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TapeLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CassetteTape load(String name, String script) throws Exception {
		return TapeLoader.load(write(folder.getRoot(), name, script));
	}

	/* ----------------------------------------------------------------- */

	@Test
	public void opensATapeScriptWithEveryDirective() throws Exception {
		// *SRC src resolves against the script's folder, where these files are written.
		File src = folder.newFolder("src");
		write(src, "hello.bas", HELLO_BAS);
		write(src, "prog.bin", bin(0xC000, CODE));
		write(src, "mon.tk8", bytes(1024, 0));
		// The first data tag holds a BASIC header with an empty program, and the second holds the
		// program.
		write(src, "tape.t88", t88(cmtBasic("HELLO", new byte[0]), HELLO_BAS));
		write(src, "mix.cmt", concat(cmtBasic("HELLO", HELLO_BAS), cmtMonitor(0xC000, CODE)));
		write(src, "song.cmu", cmu());
		write(src, "big.n80", new byte[0x7F40]);
		// "##" sets the tape's description, "%%" the current title's, and "//" lines are skipped.
		CassetteTape tape = load("demo.cas",
			"##\tDemo tape\n"
			+ "// a comment line\n"
			+ "*SRC\tsrc\n"
			+ "*TITLE\tHello BASIC\n"
			+ "%%\tA small program\n"
			+ "*USART\t-1200\t-8\n"
			+ "hello.bas\tname=HELLO\n"
			+ "*TITLE\tMachine code\n"
			+ "*MARK\t100msec\n*SPACE\t10\n*BLANK\t1sec\n*INDEX\t3\n"
			+ "*BIN\tprog.bin\tname=PROG\n"
			+ "*BIN\tprog.bin\t0x4\t0x13\taddr=0x9000\n"
			+ "*TITLE\tOthers\n"
			+ "*TK8\tmon.tk8\n*T88\ttape.t88\n*CMT\tmix.cmt\n*CMU\tsong.cmu\n*N80\tbig.n80\n"
			+ "*IPL\tLOAD \"X\"\t-nsr\n"
			+ "*BAS\thello.bas\tname=HI\n"
			+ "*KEY\tkeys.txt\n*PNL\tpanel.txt\n");

		assertEquals("Demo tape\n  #1 : Hello BASIC\n  #2 : Machine code\n  #3 : Others\n", tape.describeAll(0));
		assertArrayEquals(new String[] { "Hello BASIC", "Machine code", "Others" }, tape.getTitles());
		// The separator "--" follows the title's description and a blank line.
		assertEquals("#1 : Hello BASIC\n  A small program\n\n--\n"
			+ "  BASIC<*,8N> [HELLO\0]\n  BASIC<*,8N> (31byte)\n", tape.describeEntries(0, 191, "--"));
		// name=PROG is padded to six characters. The range 0x4 to 0x13 skips prog.bin's 4-byte
		// header and takes 16 bytes, so addr=0x9000 gives 9000-900F.
		assertEquals("#2 : Machine code\n"
			+ "  MONITOR<*,8N> [PROG  ]\n  MONITOR<*,8N> [C000-C01F]\n  MONITOR<*,8N> [9000-900F]\n",
			tape.describeEntries(1, 191, null));
		// The two T88 data tags merge into one entry of 26 plus 21 bytes, which makes 47. The
		// 0x7F40 N80 bytes at 0x8000 end at FF3F.
		assertEquals("#3 : Others\n"
			+ "  TK-80:MONITOR<110,8N> [8000-83FF]\n"
			+ "  DataTag#001-002<600,8N> [D3 D3 D3 D3 D3 D3 D3 D3 D3 D3 48 45 4C 4C 4F 00] (47byte)\n"
			+ "  BASIC<*,8N> [HELLO\0]\n  BASIC<*,8N> (31byte)\n  MONITOR<*,8N> [C000-C01F]\n"
			+ "  AMDEK:COMPU-MUSIC<600,8N> [J80\r\0\0\0\0\0\0\0\0\0\0\0]\n  COMPU-MUSIC<600,8N> (55byte)\n"
			+ "  MONITOR:IPL.N80<600,8N> [EA68-EAFD]\n  MONITOR<600,8N> [8000-FF3F]\n"
			+ "  MONITOR:IPL/NSR<*,8N> [E680-E6CC]\n"
			+ "  BASIC<*,8N> [HI\0\0\0\0]\n  BASIC<*,8N> (31byte)\n",
			tape.describeEntries(2, 191, null));
	}

	@Test
	public void opensEachFileTypeAsOneTitle() throws Exception {
		Object[][] cases = {
			{ "hello.bas", HELLO_BAS, "  BASIC<*,8N> [j80\0\0\0]\n  BASIC<*,8N> (31byte)\n" },
			{ "prog.bin", bin(0xC000, CODE), "  MONITOR<*,8N> [C000-C01F]\n" },
			{ "mix.cmt", cmtMonitor(0x9000, CODE), "  MONITOR<*,8N> [9000-901F]\n" },
			{ "tape.t88", t88(bytes(3, 1), bytes(2, 9)), "  DataTag#001-002<600,8N> [01 02 03] (5byte)\n" },
			{ "song.cmu", cmu(), "  AMDEK:COMPU-MUSIC<600,8N> [J80\r\0\0\0\0\0\0\0\0\0\0\0]\n  COMPU-MUSIC<600,8N> (55byte)\n" },
			{ "big.n80", new byte[0x7F40], "  MONITOR:IPL.N80<600,8N> [EA68-EAFD]\n  MONITOR<600,8N> [8000-FF3F]\n" },
			{ "mon.tk8", bytes(1024, 0), "  TK-80:MONITOR<110,8N> [8000-83FF]\n" },
		};
		// Each file loads alone as a single title named after the file.
		for (Object[] c : cases) {
			CassetteTape tape = TapeLoader.load(write(folder.getRoot(), (String) c[0], (byte[]) c[1]));
			assertEquals("  #1 : " + c[0] + "\n", tape.describeAll(0));
			assertEquals("#1 : " + c[0] + "\n" + c[2], tape.describeEntries(0, 191, null));
		}
	}

	@Test
	public void aT88RangeStopsAtItsEnd() throws Exception {
		write(folder.getRoot(), "tape.t88", t88(bytes(3, 1), bytes(2, 9)));
		// the second data tag starts at 0x3D
		assertEquals("#1 :  < No Title >\n  DataTag#001<600,8N> [01 02 03] (3byte)\n",
			load("end.cas", "*T88\ttape.t88\t-1\t0x3C\n").describeEntries(0, 191, null));
	}

	@Test
	public void reportsEachConverterErrorWithItsMessage() throws Exception {
		File dir = folder.getRoot();
		// Byte 13 is the low byte of the second line's link, so the program's line chain no longer
		// lines up.
		byte[] badLink = HELLO_BAS.clone();
		badLink[13] = 0x40;
		assertTrue(loadError(write(dir, "link.bas", badLink)).contains("BasUtil : BASIC Link Error"));
		assertTrue(loadError(write(dir, "short.bas", bytes(5, 1))).contains("BasUtil : Bad BAS File"));
		// Three bytes cannot hold the 4-byte address header.
		assertTrue(loadError(write(dir, "short.bin", bytes(3, 0))).contains("BinUtil : Bad BIN File"));
		// fewer data bytes than the header's span
		assertTrue(loadError(write(dir, "cut.bin", Arrays.copyOf(bin(0xC000, CODE), 20))).contains("BinUtil : Bad BIN File"));
		// a range that ends before the tenth 0xFE group
		write(dir, "big.cmu", concat(new byte[600], cmu()));
		assertTrue(loadError(write(dir, "cmu.cas", "*CMU\tbig.cmu\t0\t0x1F\n")).contains("CmuUtil : Bad CMU File"));
		assertTrue(loadError(write(dir, "small.n80", new byte[100])).contains("N80Util : Bad N80 File"));
		assertTrue(loadError(write(dir, "bad.t88", bytes(0x20, 0))).contains("T88Util : Bad T88 File"));
		assertTrue(loadError(write(dir, "empty.bas", new byte[0])).contains("BasUtil : No Data / File Not Found"));
		// An empty script fails with the whole message, including the File line.
		assertEquals("CasUtil : No Data / File Not Found\nFile : " + new File(dir, "empty.cas").getPath(),
			loadError(write(dir, "empty.cas", new byte[0])));
		// A string of 32 'X' characters is too long for an IPL.
		assertTrue(loadError(write(dir, "ipl.cas", "*IPL\t" + new String(new char[32]).replace('\0', 'X') + "\t-n88\n"))
			.contains("IplUtil : IPL String Too Long\nIPL : XXX"));
		write(dir, "hello.bas", HELLO_BAS);
		// The name is written as UTF-8, so its bytes fall outside the characters BASIC names
		// accept.
		assertTrue(loadError(write(dir, "kana.cas", "*BAS\thello.bas\tname=\u3042\n".getBytes("UTF-8")))
			.contains("BasUtil : Bad Character"));
		assertEquals("CasUtil : Converter Error\n"
			+ "Error : BinUtil : No Data / File Not Found\nFile : " + new File(dir, "missing.bin").getPath() + "\n"
			+ "Title : Broken\nLine(3) : *BIN\tmissing.bin\n"
			+ "File : " + new File(dir, "broken.cas").getPath(),
			loadError(write(dir, "broken.cas", "*TITLE\tBroken\n\n*BIN\tmissing.bin\n")));
		// The number parser's own message passes through, with the line it came from.
		assertTrue(loadError(write(dir, "number.cas", "*INDEX\tone\n")).contains("CasUtil : For input string: \"one\"\nLine(1) : *INDEX\tone"));
	}

	/* ----------------------------------------------------------------- */

	private int length(String script) throws Exception {
		// Rewrites hello.bas for every script and returns the sample count of title 1.
		write(folder.getRoot(), "hello.bas", HELLO_BAS);
		ToneModulation m = ToneModulation.create(0, CassetteTape.buildWaveTables(0, 0, false, 48000, 100), 0x80, 48000);
		return new TisInputStream(load("len.cas", script), 1, m, 5).length();
	}

	@Test
	public void gapsTakeTheirUnits() throws Exception {
		// 4800 ticks a second; a blank of n ticks lasts 10n samples at 48000 Hz
		int base = length("hello.bas\n");
		// One second is 4800 ticks, which is 48000 samples at 48000 Hz.
		assertEquals(48000, length("hello.bas\n*BLANK\t1sec\n") - base);
		// 250 msec is 1200 ticks, which is 12000 samples.
		assertEquals(12000, length("hello.bas\n*BLANK\t250msec\n") - base);
		assertEquals(4800, length("hello.bas\n*BLANK\t480tick\n") - base);
		// A bare 480 counts four times for a blank: 1920 ticks, which is 19200 samples.
		assertEquals(19200, length("hello.bas\n*BLANK\t480\n") - base);
		// a bare mark counts double, space and blank four times
		assertEquals(length("hello.bas\n*MARK\t480tick\n"), length("hello.bas\n*MARK\t240\n"));
		assertEquals(length("hello.bas\n*SPACE\t480tick\n"), length("hello.bas\n*SPACE\t120\n"));
		// without a value the gap takes its default, as the writers' own gaps do
		assertEquals(length("hello.bas\n*BLANK\t4800tick\n"), length("hello.bas\n*BLANK\n"));
	}

	@Test
	public void usartSetsTheFrameOfTheRecordsThatFollow() throws Exception {
		write(folder.getRoot(), "data.dat", bytes(16, 1));
		// The first *CMT plays the whole file at 1200 baud with 7 bits and even parity. The second
		// USART sets odd parity and 5 bits but no rate, which shows as "*", and plays bytes 8 and
		// 9.
		CassetteTape tape = load("usart.cas", "*USART\t-1200\t-7\t-even\n*CMT\tdata.dat\t0\n*USART\t-odd\t-5\n*CMT\tdata.dat\t0x8\t0x9\n");
		assertEquals("#1 :  < No Title >\n"
			+ "  data.dat<1200,7E> [01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10] (16byte)\n"
			+ "  data.dat<*,5O> [09 0A] (2byte)\n",
			tape.describeEntries(0, 191, null));
	}
}
