/*
 * Holds the player's settings as choice lists with built-in defaults, plus source and temp
 * directories and a look-and-feel name. The constructor points all three directories at the
 * working directory, then reads a tab-separated settings file whose first token on each line is a
 * key. Keys starting with "-" set directories, LookAndFeel takes raw text, and the other keys
 * parse an integer and select it in the matching list. A file name given on the command line
 * replaces the source directory last, and the final source and temp paths are stored with
 * AppUtil.putSetting.
 */
package hal8999.audio;

import hal8999.cassette.CmuChoiceList;
import hal8999.cassette.ToneModulation;
import hal8999.core.AppUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * PlayerConfig
 *
 * Initial settings
 */
final public class PlayerConfig {
	/**
	 * Entries follow the same order as the baudRate labels, so one index picks matching entries in
	 * both; three-digit labels carry a leading figure space to line up with four-digit ones.
	 */
	public static final int BAUD_RATES[] = {	110,
												220, 150, 300, 600, 1200, 2400, 450, 900, 1800,
												 125, 250, 500,1000,
											 };

	// pcm8001 cfg
	public  CmuChoiceList	sampleRate		= new CmuChoiceList( new int[]{24000, 44100, 48000},					"", " Hz", 48000);
	public  CmuChoiceList	speed			= new CmuChoiceList( new int[]{103,   100,    97  },					"", "%", 100);
	public  CmuChoiceList	buffer			= new CmuChoiceList( new int[]{100,   200,   500  },					"", " msec", 100);
	public  CmuChoiceList	wave			= new CmuChoiceList( new String[]{"Square Wave",
																			  "Square Wave (Alt)",
																			  "Sine Wave"			}, 0	);
	public  boolean			phase			= false;
	public  CmuChoiceList	freq			= new CmuChoiceList( ToneModulation.modulationNames, 0	);

	// Play
	public CmuChoiceList	baudRate		= new CmuChoiceList( new String[]{"\u2007110 baud",
																			  "\u2007220 baud",
																			  "\u2007150 baud",
																			  "\u2007300 baud",
																			  "\u2007600 baud",
																			  "1200 baud"	  ,
																			  "2400 baud"	  ,
																			  "\u2007450 baud",
																			  "\u2007900 baud",
																			  "1800 baud"	  ,
																			  "\u2007125 baud",
																			  "\u2007250 baud",
																			  "\u2007500 baud",
																			  "1000 baud"	},4	);
	public  File			tmpDir;
	public  File			tmpFile;
	public  File			srcDir;
	public  File			defaultDir;
	public  String			lookAndFeel;

	// constructor
	public PlayerConfig(	File cfg, String openfile ) {
		String userDir = System.getProperty( "user.dir" );
		tmpDir		= new File(userDir);
		srcDir		= tmpDir;
		defaultDir	= tmpDir;
		parseConfig( cfg, userDir, openfile );
	}

	private void parseConfig( File cfg, String rootdir, String openfile ) {
		// cfg default
		final File defaultCwd[]= {
			srcDir,
			tmpDir
		};
		// Kept so that a Phase value other than 0 or 1 restores the value held before reading.
		boolean old_phase = this.phase;

		// read cfg
		BufferedReader reader = null;
		try {
			String line;
			// The reader is assigned here so the finally block can close it; if opening fails it
			// stays null and nothing is closed.
			for( reader = AppUtil.openReader(cfg); (( line = reader.readLine() ) != null); ) {
				if (line.length() == 0) continue;

				StringTokenizer tokenizer = new StringTokenizer(line, "\t");
				if (!tokenizer.hasMoreTokens()) continue;
				String key = tokenizer.nextToken();
				// A key starting with "//" marks a comment line; likewise, a value token starting
				// with "//" below counts as no value.
				if (key.startsWith("//")) continue;

				/* CWD */
				if (key.startsWith("-")) {
					File file = null;
					// With no usable value, file stays null and the chosen key falls back to its
					// default directory; "-" keys other than -SRC and -TMP are skipped.
					if(	 ((tokenizer.hasMoreTokens()) &&
						  ((line = tokenizer.nextToken()).startsWith( "//" ) == false)	)) {
						file = AppUtil.resolveFile(rootdir, line);
					}
					if (key.equals("-SRC")) {
						srcDir = (file != null)? file: defaultCwd[0];
					}
					else
					if (key.equals("-TMP")) {
						if (file == null) tmpDir = defaultCwd[1];
						else
						if (file.isDirectory()) {
							tmpDir = file;
							tmpFile = null;
						} else {
							tmpDir = file.getParentFile();
							tmpFile= file;
						}
					}
					continue;
				}

				// Property
				if (key.equals( "LookAndFeel" )) {
					// A missing or commented-out value gives an empty string rather than leaving
					// lookAndFeel unchanged.
					line = (	( tokenizer.hasMoreTokens()              ) &&
								((line = tokenizer.nextToken()).startsWith( "//" ) == false)	)?
							  line: "";
					lookAndFeel = line;
					continue;
				}
				if (	( tokenizer.hasMoreTokens()              ) &&
						((line = tokenizer.nextToken()).startsWith( "//" ) == false) ) {
					// A non-numeric value throws out of the whole loop, so later lines are not
					// read, while settings already applied are kept.
					int value = Integer.parseInt(line);

					if (key.equals( "SampleRate" )) {
						sampleRate.selectValue(value);
						continue;
					}
					if (key.equals( "Freq" )) {
						freq.selectValue(value);
						continue;
					}
					if (key.equals( "Buffer" )) {
						buffer.selectValue(value);
						continue;
					}
					if (key.equals( "Speed" )) {
						speed.selectValue(value);
						continue;
					}
					if (key.equals( "BaudRate" )) {
						baudRate.selectValue(value);
						continue;
					}
					if (key.equals( "Wave" )) {
						wave.selectValue(value);
						continue;
					}
					if (key.equals( "Phase" )) {
						// Only 1 turns phase on and only 0 turns it off.
						if (value == 0x00000001) {
							phase = true;
						} else
						if (value == 0x00000000) {
							phase = false;
						} else {
							phase = old_phase;
						}
						continue;
					}
				}
			}//for
		}
		catch (IOException e) {
			// On a read error the defaults and any values read so far remain in effect.
			AppUtil.showError( null, e );
		} catch (NumberFormatException e) {
			AppUtil.showError( null, e );
		} finally {
			if (reader!= null) {
				try {
					reader.close();
				} catch (IOException e) {
					AppUtil.printError( null, e );
				}
			}
		}

		// args override
		if (openfile != null) {
			// The command-line path replaces srcDir even when it names a single file rather than a
			// directory.
			srcDir = new File(openfile);
		}

		// Written after the override, so the stored source path reflects the command-line file
		// when one is given.
		AppUtil.putSetting( "-SRC", srcDir.getPath() );
		AppUtil.putSetting( "-TMP", tmpDir.getPath() );
	}
}
