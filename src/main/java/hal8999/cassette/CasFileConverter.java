/*
 * Reads a tab-separated script line by line and drives a CassetteTape from it. Label, title and
 * subtitle lines pass straight to the tape, and gap, index and format directives call the tape
 * directly. Each data line picks a writer by directive or by file extension and hands it the
 * resolved file plus that line's options. Across lines the parser carries the source directory,
 * the last named file, the IPL name, the key path and whether a title has been emitted yet.
 * convertFile opens the file, delegates to convertReader and closes the tape afterwards.
 */
package hal8999.cassette;

import hal8999.core.AppUtil;
import hal8999.core.ContextualException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public final class CasFileConverter {
	public static final String[] VERSIONS = {
		"CasUtil : Version 6.6.3",
		"IplUtil : Version 6.1.0",
		"BinUtil : Version 6.0.1",
		"BasUtil : Version 6.1.1",
		"CmuUtil : Version 1.0.0",
		"N80Util : Version 6.0.0",
		"Tk8Util : Version 6.0.0",
		"T88Util : Version 6.3.1",
		"CmtUtil : Version 6.5.39",
		"DatUtil : Version 6.0.1",
	};

	/**
	 * File.length is 0 for an empty or absent file, so both are rejected before opening. The
	 * file's own directory becomes the base for relative paths, and errors are rewrapped with the
	 * file attached.
	 */
	public static String convertFile(CassetteTape cassetteTape, File file, String keyLabel) throws ContextualException {
		if (file.length() == 0) throw new ContextualException("CasUtil", "No Data / File Not Found", file);

		String parent = file.getParent();
		BufferedReader reader = null;
		try {
			reader = AppUtil.openReader(file);
			return CasFileConverter.convertReader(cassetteTape, reader, keyLabel, parent);
		} catch (IOException ex) {
			throw new ContextualException("CasUtil", ex, file);
		} catch (ContextualException ex) {
			throw new ContextualException(ex, file);
		} finally {
			// Runs on success and on every thrown error, so the tape is closed even after a failed
			// conversion. A failure to close the reader is logged, not rethrown.
			cassetteTape.close();
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					AppUtil.logError("CasUtil", ex);
				}
			}
		}
	}

	/**
	 * Returns an empty string on success. I/O and number errors are reported with the line number
	 * and text, and writer errors also carry the current title.
	 */
	static String convertReader(CassetteTape cassetteTape, BufferedReader reader, String keyLabel, String directory) throws ContextualException {
		int lineNumber = 0;
		// -1 means no title has reached the tape yet, so the first content line adds the default
		// title.
		int titles = -1;
		String title = " < No Title >";
		String currentDir = directory;
		String iplName = null;
		String keyName = null;
		File currentFile = null;
		String line = "";

		try {
			StringTokenizer tokens;
			String token1;
			while ((line = reader.readLine()) != null) {
				++lineNumber;
				// Skips empty lines, lines of only tabs, and lines whose first token starts with
				// //. Tokens split only on tabs, so spaces stay inside a token.
				if (line.length() != 0 && (tokens = new StringTokenizer(line, "\t")).hasMoreTokens() && !(token1 = tokens.nextToken()).startsWith("//")) {
					if (token1.startsWith("##")) {
						if (tokens.hasMoreTokens()) cassetteTape.addLabel(tokens.nextToken());
						else cassetteTape.addLabel("");

					} else if (token1.equals("*SRC")) {
						String token2;
						// Resolves against the original directory, not the previous *SRC, so
						// successive *SRC lines do not stack.
						if (tokens.hasMoreTokens() && !(token2 = tokens.nextToken()).startsWith("//")) currentDir = AppUtil.resolvePath(directory, token2);

					} else if (token1.equals("*TITLE")) {
						++titles;
						// A missing or commented title becomes a placeholder, which error messages
						// then also show.
						String token2 = tokens.hasMoreTokens() && !(token2 = tokens.nextToken()).startsWith("//") ? token2 : " < Title Not Defined >";
						title = token2;
						cassetteTape.addTitle(token2);

					} else if (token1.equals("*OUT") || token1.equals("*OBJ")) {
						// Ignored by the converter

					} else {
						// Makes sure a title comes before any content. With no *TITLE yet, the
						// default title is added once and counted as title 0.
						if (titles == -1) {
							cassetteTape.addTitle(title);
							titles = 0;
						}

						// Appends the optional text and then a newline to the subtitle, and ends
						// the line.
						if (token1.startsWith("%%")) {
							if (tokens.hasMoreTokens()) cassetteTape.appendSubtitle(tokens.nextToken());
							cassetteTape.appendSubtitle("\n");
							continue;
						}

						int option = -1;
						// An unrecognised * directive keeps option -1, matches no case below and
						// is ignored.
						if (token1.startsWith("*")) {
							if (token1.equals("*USART")) option = 0;
							else if (token1.equals("*MARK")) option = 10;
							else if (token1.equals("*SPACE")) option = 11;
							else if (token1.equals("*BLANK")) option = 12;
							else if (token1.equals("*INDEX")) option = 13;
							else if (token1.equals("*IPL")) option = 20;
							else if (token1.equals("*BIN")) option = 30;
							else if (token1.equals("*BAS")) option = 31;
							else if (token1.equals("*CMU")) option = 32;
							else if (token1.equals("*N80")) option = 33;
							else if (token1.equals("*TK8")) option = 34;
							else if (token1.equals("*T88")) option = 35;
							else if (token1.equals("*CMT")) option = 36;
							else if (token1.equals("*KEY")) option = 40;
							else if (token1.equals("*PNL")) option = 41;

							// These directives need a name argument before their options
							if (option >= 20) {
								// Without a name the whole directive is dropped. The stored name
								// persists, so *PNL uses the path from the last *KEY or *PNL line.
								if (!tokens.hasMoreTokens() || (token1 = tokens.nextToken()).startsWith("//")) continue;
								if (option == 20) iplName = token1;
								else if (option >= 40) keyName = AppUtil.resolvePath(currentDir, token1);
								else currentFile = AppUtil.resolveFile(currentDir, token1);
							}

						} else {
							String token2;
							// Extension matching ignores case, and an unknown or missing extension
							// falls to option 36.
							if ((token2 = token1.toLowerCase()).endsWith(".bin")) option = 30;
							else if (token2.endsWith(".bas")) option = 31;
							else if (token2.endsWith(".cmu")) option = 32;
							else if (token2.endsWith(".n80")) option = 33;
							else if (token2.endsWith(".tk8")) option = 34;
							else if (token2.endsWith(".t88")) option = 35;
							else option = 36;

							currentFile = AppUtil.resolveFile(currentDir, token1);
						}

						long startAddr;
						String token3;
						switch (option) {
							case 0 : {
								int n = -1;
								int n2 = -1;
								int n3 = -1;
								// Unknown switches are ignored, and a repeated switch keeps the
								// last value. Values left at -1 reach setFormat as not set.
								while (tokens.hasMoreTokens() && !(token3 = tokens.nextToken()).startsWith("//")) {
									if (token3.equals("-110")) n = 1;
									else if (token3.equals("-150")) n = 3;
									else if (token3.equals("-220")) n = 2;
									else if (token3.equals("-300")) n = 4;
									else if (token3.equals("-600")) n = 5;
									else if (token3.equals("-1200")) n = 6;
									else if (token3.equals("-2400")) n = 7;
									else if (token3.equals("-450")) n = 8;
									else if (token3.equals("-900")) n = 9;
									else if (token3.equals("-1800")) n = 10;
									else if (token3.equals("-125")) n = 11;
									else if (token3.equals("-250")) n = 12;
									else if (token3.equals("-500")) n = 13;
									else if (token3.equals("-1000")) n = 14;
									else if (token3.equals("-5")) n2 = 96;
									else if (token3.equals("-6")) n2 = 64;
									else if (token3.equals("-7")) n2 = 32;
									else if (token3.equals("-8")) n2 = 0;
									else if (token3.equals("-odd")) n3 = 256;
									else if (token3.equals("-even")) n3 = 512;
								}
								cassetteTape.setFormat(n, n2, n3);
							}
							break;

							case 10 : {
								// Only *MARK passes isMark, so a bare 10 gives 20 ticks here,
								// while *SPACE and *BLANK would give 40.
								cassetteTape.addLongGap(CasFileConverter.parseTicks(tokens, true));
							}
							break;

							case 11 : {
								cassetteTape.addMediumGap(CasFileConverter.parseTicks(tokens, false));
							}
							break;

							case 12 : {
								cassetteTape.addShortGap(CasFileConverter.parseTicks(tokens, false));
							}
							break;

							case 13 : {
								int n = -1;
								// The index is optional and -1 when absent. A non-numeric token
								// throws NumberFormatException, which is reported with the line.
								if (tokens.hasMoreTokens() && !(token3 = tokens.nextToken()).startsWith("//")) n = Integer.parseInt(token3);
								cassetteTape.addIndexMark(n);
							}
							break;

							case 20 : {
								int n = 0;
								while (tokens.hasMoreTokens() && !(token3 = tokens.nextToken()).startsWith("//")) {
									if (token3.equals("-nsr")) n = 1;
									else if (token3.equals("-n88")) n = 2;
								}
								IplWriter.writeIplFile(cassetteTape, iplName, n);
							}
							break;

							case 30 : {
								startAddr = -1;
								long lastAddr = -1;
								int loadAddr = -1;
								String tapeName = null;
								// Options may come in any order. The first two bare numbers are
								// the start address and the inclusive end address, and any further
								// ones are ignored.
								while (tokens.hasMoreTokens() && !(token3 = tokens.nextToken()).startsWith("//")) {
									if (token3.startsWith("name=")) tapeName = token3.substring(5);
									else if (token3.startsWith("address=")) loadAddr = AppUtil.getInt(token3);
									else if (token3.startsWith("addr=")) loadAddr = AppUtil.getInt(token3);
									else if (startAddr == -1) startAddr = Long.decode(token3);
									else if (lastAddr == -1) lastAddr = Long.decode(token3) + 1;
								}
								BinReader.writeBinFile(cassetteTape, currentFile, startAddr, lastAddr, loadAddr, tapeName);
							}
							break;

							case 31 : {
								long n = -1;
								boolean copyAll = false;
								int remaining = -1;
								String tapeName = null;
								while (tokens.hasMoreTokens() && !(token3 = tokens.nextToken()).startsWith("//")) {
									// Any token that is not a named option is decoded as a number,
									// and the last such number wins.
									if (token3.equals("-all")) copyAll = true;
									else if (token3.startsWith("name=")) tapeName = token3.substring(5);
									else if (token3.startsWith("rem=")) remaining = AppUtil.getInt(token3);
									else n = Long.decode(token3);
								}
								BasUtil.writeBasFile(cassetteTape, currentFile, n, tapeName, remaining, copyAll);
							}
							break;

							case 32 : {
								startAddr = -1;
								long lastAddr2 = -1;
								String tapeName = null;
								while (tokens.hasMoreTokens() && !(token3 = tokens.nextToken()).startsWith("//")) {
									if (token3.startsWith("name=")) tapeName = token3.substring(5);
									else if (startAddr == -1) startAddr = Long.decode(token3);
									else if (lastAddr2 == -1) lastAddr2 = Long.decode(token3) + 1;
								}
								CmuChoiceList.writeCmuFile(cassetteTape, currentFile, startAddr, lastAddr2, tapeName);
							}
							break;

							case 33 : {
								N80Writer.writeN80File(cassetteTape, currentFile);
							}
							break;

							case 34 : {
								BinReader.writeTk8File(cassetteTape, currentFile);
							}
							break;

							case 35 : {
								startAddr = -1;
								long lastAddr2 = -1;
								if (tokens.hasMoreTokens() && !(token3 = tokens.nextToken()).startsWith("//")) {
									startAddr = Long.decode(token3);
									if (tokens.hasMoreTokens() && !(token3 = tokens.nextToken()).startsWith("//")) lastAddr2 = Long.decode(token3) + 1;
								}
								// Only a complete address pair selects writeDatFile. If either
								// address is missing, the T88 writer runs and gets -1 for the
								// missing one.
								if (startAddr == -1 || lastAddr2 == -1) T88Writer.writeT88File(cassetteTape, currentFile, startAddr, lastAddr2);
								else BinReader.writeDatFile(cassetteTape, currentFile, startAddr, lastAddr2);
							}
							break;

							case 36 : {
								startAddr = -1;
								long lastAddr2 = -1;
								if (tokens.hasMoreTokens() && !(token3 = tokens.nextToken()).startsWith("//")) {
									startAddr = Long.decode(token3);
									if (tokens.hasMoreTokens() && !(token3 = tokens.nextToken()).startsWith("//")) lastAddr2 = Long.decode(token3) + 1;
								}
								// Unlike *T88, a start address alone is enough for writeDatFile,
								// with the end left at -1. Bare file names with unknown extensions
								// also arrive here.
								if (startAddr != -1) BinReader.writeDatFile(cassetteTape, currentFile, startAddr, lastAddr2);
								else CmtWriter.writeCmtFile(cassetteTape, currentFile, startAddr, lastAddr2);
							}
							break;

							case 40 : {
								// With no labels listed, the sub-index is always set. With labels,
								// it is set only when one of them equals keyLabel, and never when
								// keyLabel is null.
								if (tokens.hasMoreTokens() && !(token3 = tokens.nextToken()).startsWith("//")) {
									if (keyLabel != null) {
										do {
											if (token3.equals(keyLabel)) {
												cassetteTape.setSubIndex(keyName);
												// Leaves only the label loop; the switch break
												// follows.
												break;
											}
										} while (tokens.hasMoreTokens() && !(token3 = tokens.nextToken()).startsWith("//"));
									}
								} else cassetteTape.setSubIndex(keyName);
							}
							break;

							case 41 : {
								cassetteTape.setMarker(keyName);
							}
							break;
						}
					}
				}
			}
		} catch (IOException ex) {
			throw new ContextualException("CasUtil", ex, "Line(" + lineNumber + ") : " + line);
		} catch (NumberFormatException ex) {
			throw new ContextualException("CasUtil", ex, "Line(" + lineNumber + ") : " + line);
		} catch (ContextualException ex) {
			throw new ContextualException("CasUtil", "Converter Error", "Error : " + ex.getMessage() + "\nTitle : " + title + "\nLine(" + lineNumber + ") : " + line);
		}
		return "";
	}

	/**
	 * Converts a duration token to ticks, or returns -1 when no token is given. A tick suffix is
	 * taken as is, msec scales by 4800/1000 and sec by 4800, so 250msec gives 1200 and 2sec gives
	 * 9600. A bare number is doubled for marks and quadrupled otherwise.
	 */
	private static int parseTicks(StringTokenizer tokens, boolean isMark) {
		String next;
		int index;
		// msec must be tested before sec, because "250msec" also contains sec and would leave
		// "250m" to parse. The final else belongs to the outer if.
		if (tokens.hasMoreTokens() && !(next = tokens.nextToken()).startsWith("//")) if ((index = next.indexOf("tick")) >= 0) return Integer.parseInt(next.substring(0, index));
		else if ((index = next.indexOf("msec")) >= 0) return Integer.parseInt(next.substring(0, index)) * 4800 / 1000;
		else if ((index = next.indexOf("sec")) >= 0) return Integer.parseInt(next.substring(0, index)) * 4800;
		else if (isMark) return Integer.parseInt(next) << 1;
		else return Integer.parseInt(next) << 2;
		else return -1;
	}

}
