/*
 * Starts the player: reads command-line arguments, prints a framed banner, and prints usage text
 * when asked. After -version or -help it exits; otherwise it picks a config file, runs a version
 * check and opens MainWindow with a PlayerConfig built from the config file and the source path.
 */
package hal8999.audio;

import hal8999.cassette.CasFileConverter;
import hal8999.core.AppUtil;

import java.io.File;
import java.io.IOException;

/**
 * pcm8001: PC-8001 TapeImage Player
 */
public final class pcm8001 {
	public static final String VERSION = AppUtil.versionLabel("7.1") +" (Ver. 7.0.4"+ ")";

	private static void printBanner( boolean v ) {
		AppUtil.initConsole();
		AppUtil.println( "+----------------------------------------------+" );
		AppUtil.println( AppUtil.frameLine( "pcm8001 - PC-8001 TapeImage Player",
							"|                                              |" ));
		AppUtil.println( AppUtil.frameLine( VERSION,
							"|                                              |" ));
		if (v) {
			String []vers = CasFileConverter.VERSIONS;
			int		alignOffset = (48 - VERSION.length())/2 + AppUtil.versionLabel("7.1").length() - 13;
			// Every extra version line uses the same offset; the first is prefixed with "+ " and
			// the rest with two spaces so their text lines up.
			AppUtil.println( AppUtil.frameLineOffset( "+ "+ vers[0],
								"|                                              |", alignOffset	));
			for(int i=1; i < vers.length; i++) {
				AppUtil.println( AppUtil.frameLineOffset( "  "+ vers[i],
									"|                                              |", alignOffset	));
			}
		}
		AppUtil.println( AppUtil.frameLine( "Copyright (c)2002-2025 Taro YAMADA",
							"|                                              |" ));
		AppUtil.println( "+----------------------------------------------+" );
	}

	private pcm8001() {
		/* NOP */
	}

	public static void main( String[] arg ) {
		// Sends error output to standard output so both appear in one stream.
		System.setErr( System.out );

		File   cfg  = null;
		String file = null;
		boolean outv = false;
		boolean outh = false;
		for(int i = 0; i < arg.length; i++) {
			if (arg[i].startsWith("-")) {
				if (arg[i].equals( "-version" )) {
					outv = true;
				}
				else
				if (arg[i].equals( "-help" )) {
					outh = true;
				}
				else {
					AppUtil.warn( arg[i], "Unknown Option" );
				}
			} else {	// file
				try {
					// An argument containing ".cfg" anywhere after its first character, in any
					// case, is the config file; for example "my.CFG" counts, but ".cfg" alone is a
					// source file. A later argument of the same kind replaces an earlier one.
					if (arg[i].toLowerCase().lastIndexOf(".cfg") > 0) {
						cfg = new File( arg[i] );
					} else {
						file = new File(arg[i]).getCanonicalPath();
					}
				} catch (IOException e) {
					AppUtil.printError( null, e );
				}
			}
		}
		printBanner( outv );
		if (outh) {
			AppUtil.println( "\nusage : java -jar [-java options] pcm8001.jar [filename] [-option ...]" );
			AppUtil.println( "" );
			AppUtil.println( "\tcfg\t\tcfg FileName (default : pcm8001.cfg)" );
			AppUtil.println( "\tfilename\tsrc FileName (.bas .bin .cas .cmt .t88 / Dir)" );
			AppUtil.println( "\t-version\tShow Version" );
			AppUtil.println( "\t-help\t\tShow This Document" );
		}
		// Exits with status 1 after the version or help output, before any window is opened.
		if (outv || outh) System.exit(1);

		try {
			if (cfg == null) {
				// Prefers "_pcm8001.cfg" when it is readable; otherwise it falls back to
				// "pcm8001.cfg" without checking that one.
				if (!( cfg = new File( "_pcm8001.cfg" ).getCanonicalFile()).canRead()) {
					cfg =  new File( "pcm8001.cfg"  ).getCanonicalFile();
				}
			}
		} catch (IOException e) {
			AppUtil.printError( null, e );
		}

		// version check
		int verification;
		// Only a result of 1 stops the program here; any other result continues to the window.
		if ((verification = AppUtil.checkVersion( "7.1" )) == 1) {
			System.exit(1);
		}

		// main window
		MainWindow gui = new MainWindow( new PlayerConfig( cfg, file ));
		gui.setVisible( true );
	}
}
