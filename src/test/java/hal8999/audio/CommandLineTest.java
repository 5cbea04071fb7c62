/*
 * Launches the program's main class in a child JVM that uses the same java binary and class path.
 * It reads the merged standard output and error as one string, then checks the exit code and the
 * text of the banner, the usage and the version listing.
 */
package hal8999.audio;

import static org.junit.Assert.*;

import hal8999.cassette.CasFileConverter;

import java.io.File;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;

/**
 * Runs pcm8001.main in a child JVM, since it ends with System.exit.
 */
public class CommandLineTest {

	private String output;

	private int run(String... args) throws Exception {
		String[] cmd = { new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "hal8999.audio.pcm8001" };
		cmd = Arrays.copyOf(cmd, cmd.length + args.length);
		// The caller's arguments go after the four fixed entries.
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Merging the error stream puts the warnings and the banner in one text, in the order they
		// were written.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The "\A" delimiter makes next() return the whole stream. The output is read before
		// waitFor, so the child cannot block on a full pipe.
		output = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		return p.waitFor();
	}

	@Test
	public void helpPrintsTheBannerAndTheUsage() throws Exception {
		assertEquals(1, run("-help"));
		assertTrue(output.startsWith("+----------------------------------------------+\n"
			+ "|      pcm8001 - PC-8001 TapeImage Player      |\n"
			+ "|           Trial  7.1 (Ver. 7.0.4)            |\n"
			+ "|      Copyright (c)2002-2025 Taro YAMADA      |\n"
			+ "+----------------------------------------------+\n"));
		assertTrue(output.contains("\nusage : java -jar [-java options] pcm8001.jar [filename] [-option ...]\n"));
		assertTrue(output.contains("\t-help\t\tShow This Document\n"));
		assertFalse(output.contains("CasUtil"));
	}

	@Test
	public void versionListsTheConvertersAndUnknownOptionsAreWarned() throws Exception {
		// The unknown option is warned about first and does not stop -version, which also exits
		// with 1.
		assertEquals(1, run("-bogus", "-version"));
		assertTrue(output.startsWith("Warning : -bogus : Unknown Option\n"));
		assertTrue(output.contains("|        + CasUtil : Version 6.6.3             |\n"
			+ "|          IplUtil : Version 6.1.0             |\n"));
		for (String v : CasFileConverter.VERSIONS)
			assertTrue(v, output.contains(v));
		assertFalse(output.contains("usage"));
	}
}
