/*
 * Static helpers used across the program. Console lines go through Console.println; the log
 * methods put a level word and an optional context in front of the text, and the formatMessage
 * overloads build a "context : action" head that join follows with a reason line and a "File :
 * path" line. The remaining helpers are independent of each other: they resolve paths, format hex
 * and padded numbers, convert between strings and 8-bit code arrays, and give fixed answers to the
 * version checks.
 */
package hal8999.core;

import java.awt.Font;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Static helpers shared by every package: console and log output, messages, files, settings,
 * text and number formatting, and the version and trial checks.
 */
public final class AppUtil {

	/* ----------------------------------------------------------------- */

	private static final Map<String, String> settings	= new HashMap<String, String>();

	/**
	 * No instances are made; all members are static.
	 */
	private AppUtil() {
	}

	/* ----------------------------------------------------------------- */

	public static void initConsole() {
		// Auto-flushing, so each banner line appears at once.
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
	}

	public static void println(String line) {
		Console.println(line);
	}

	/**
	 * Centres the text in the frame. For a 10-character frame and a 4-character text the offset is
	 * 3. A text longer than its frame gives a negative offset, and substring then throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String frameLine(String text, String frame) {
		return frameLineOffset(text, frame, (frame.length() - text.length()) / 2);
	}

	/**
	 * Math.min keeps the tail in range when the text runs past the frame's end. For example, "ab"
	 * in "+----+" at offset 2 gives "+-" + "ab" + "-+".
	 */
	public static String frameLineOffset(String text, String frame, int offset) {
		// The text replaces the frame's characters from column offset on.
		return frame.substring(0, offset) + text
			+ frame.substring(Math.min(frame.length(), offset + text.length()));
	}

	/* ----------------------------------------------------------------- */

	public static String formatMessage(Exception cause, File source) {
		// The head is the cause's message alone, with no context key in front of it.
		return join(messageOf(cause), null, source);
	}

	public static String formatMessage(int n, String contextKey, String action, String reason) {
		return join(contextKey + " : " + action, reason, null);
	}

	public static String formatMessage(int n, String contextKey, String action, String reason, File source) {
		return join(contextKey + " : " + action, reason, source);
	}

	public static String formatMessage(int n, String contextKey, String action, File source) {
		return join(contextKey + " : " + action, null, source);
	}

	public static String formatMessage(int n, String contextKey, String action) {
		return join(contextKey + " : " + action, null, null);
	}

	/**
	 * The string source goes in the reason slot, so it appears on its own line without the "File :
	 * " prefix.
	 */
	public static String formatMessage(int n, String contextKey, Exception cause, String source) {
		return join(contextKey + " : " + messageOf(cause), source, null);
	}

	public static String formatMessage(int n, String contextKey, Exception cause, File source) {
		return join(contextKey + " : " + messageOf(cause), null, source);
	}

	public static String formatMessage(int n, String contextKey, Exception cause) {
		return join(contextKey + " : " + messageOf(cause), null, null);
	}

	/**
	 * Builds up to three lines in a fixed order: head, reason, then file path, and leaves out any
	 * part that is null. For example, ("BinUtil : No Data", null, a.bin) gives "BinUtil : No
	 * Data\nFile : a.bin".
	 */
	private static String join(String head, String reason, File source) {
		StringBuffer s = new StringBuffer(head);
		if (reason != null)
			s.append('\n').append(reason);
		if (source != null)
			s.append("\nFile : ").append(source.getPath());
		return s.toString();
	}

	private static String messageOf(Throwable e) {
		// A cause without a message is named by its class.
		return (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
	}

	/* ----------------------------------------------------------------- */

	public static void logError(String context, Throwable e)		{ log("Error", context, messageOf(e)); }
	/**
	 * These methods differ only in the level word; logError, printError and reportError all write
	 * "Error".
	 */
	public static void logNotice(String context, Exception e)		{ log("Notice", context, messageOf(e)); }
	public static void logWarning(String context, Exception e)		{ log("Warning", context, messageOf(e)); }
	public static void logException(String context, Exception e)	{ log("Exception", context, messageOf(e)); }
	public static void logInfo(String context, String message)		{ log("Info", context, message); }
	public static void printError(String context, Exception e)		{ log("Error", context, messageOf(e)); }
	public static void reportError(String context, Exception e)	{ log("Error", context, messageOf(e)); }
	public static void warn(String subject, String message)		{ log("Warning", subject, message); }

	/**
	 * With context "Cmt" and message "Ready" at level Info this prints "Info : Cmt : Ready"; with
	 * a null context it prints "Info : Ready".
	 */
	private static void log(String level, String context, String message) {
		Console.println(level + " : " + ((context != null) ? context + " : " : "") + message);
	}

	/**
	 * Shows a modal dialog and returns once the user closes it. A null context gives the title
	 * "Error".
	 */
	public static void showError(String context, Exception e) {
		JOptionPane.showMessageDialog(null, messageOf(e), (context != null) ? context : "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void beep() {
		Toolkit.getDefaultToolkit().beep();
	}

	public static void prepareDialog() {
		// Affects only option panes created after this call.
		UIManager.put("OptionPane.messageFont", new Font("DialogInput", Font.PLAIN, 14));
	}

	public static void quit() {
		System.exit(0);
	}

	/* ----------------------------------------------------------------- */

	public static BufferedReader openReader(File file) throws IOException {
		// FileReader decodes with the platform default charset.
		return new BufferedReader(new FileReader(file));
	}

	public static String resolvePath(String dir, String path) {
		return resolveFile(dir, path).getPath();
	}

	/**
	 * An absolute path ignores dir; a relative one is resolved under dir, and a null dir leaves it
	 * relative to the working directory.
	 */
	public static File resolveFile(String dir, String path) {
		File f = new File(path);
		return f.isAbsolute() ? f : new File(dir, path);
	}

	public static void putSetting(String key, String value) {
		settings.put(key, value);
	}

	/* ----------------------------------------------------------------- */

	public static String toHex(int value, int bytes) {
		// Gives two digits per byte, zero-padded, but a wider value is not cut: toHex(0x1234, 1)
		// gives "1234". A negative value prints as eight two's-complement digits.
		return String.format("%0" + (bytes * 2) + "X", value);
	}

	public static String formatHex(int[] data, int length) {
		return formatHexRange(data, 0, length);
	}

	/**
	 * The end index is exclusive. {0x0A, 0xFF} gives "0A FF", and an empty range gives "".
	 */
	public static String formatHexRange(int[] data, int from, int to) {
		StringBuffer s = new StringBuffer();
		for (int i = from; i < to; i++)
			s.append((i > from) ? " " : "").append(toHex(data[i], 1));
		return s.toString();
	}

	public static int digitCount(int value) {
		// The minus sign is not counted, so -42 gives 2. Math.abs(Integer.MIN_VALUE) stays
		// negative, so that value gives 11.
		return Integer.toString(Math.abs(value)).length();
	}

	/**
	 * pad('0', 7, 3) gives "007"; a value already as wide as width is returned unchanged.
	 */
	public static String pad(char fill, int value, int width) {
		StringBuffer s = new StringBuffer(Integer.toString(value));
		while (s.length() < width)
			s.insert(0, fill);
		return s.toString();
	}

	public static String indent(String text, String prefix) {
		// The prefix goes before each non-empty line, and quoteReplacement keeps any '$' or '\' in
		// it literal. For example, "a\n\nb" with "  " gives "  a\n\n  b".
		return text.replaceAll("(?m)^(?=.)", Matcher.quoteReplacement(prefix));
	}

	/* ----------------------------------------------------------------- */

	public static <T> T[] grow(T[] a, int n)		{ return Arrays.copyOf(a, a.length + n); }
	/**
	 * The copy has n extra slots set to zero or null. A negative n shortens the array, and one
	 * below -length throws NegativeArraySizeException.
	 */
	public static long[] grow(long[] a, int n)		{ return Arrays.copyOf(a, a.length + n); }
	public static int[] growInts(int[] a, int n)	{ return Arrays.copyOf(a, a.length + n); }

	/* ----------------------------------------------------------------- */

	public static int[] toCharCodes(String s, int length, int fill) {
		// fill -1 means no padding, and null when s does not fit.
		if (fill < 0 && s.length() > length)
			return null;
		// With fill of 0 or more the array is always length long: a longer s is cut, and a shorter
		// one is padded, so ("AB", 4, 0x20) gives {65, 66, 32, 32}.
		int[] codes = new int[(fill < 0) ? s.length() : length];
		Arrays.fill(codes, fill);
		for (int i = 0; i < codes.length && i < s.length(); i++) {
			// This throws part-way through, so the half-filled array is never returned.
			if (s.charAt(i) > 0xFF)
				throw new NumberFormatException("Bad Character : " + s.charAt(i));
			codes[i] = s.charAt(i);
		}
		return codes;
	}

	/**
	 * Each code is cast to char, which keeps only its low 16 bits.
	 */
	public static String fromCharCodes(int[] codes) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < codes.length; i++)
			s.append((char) codes[i]);
		return s.toString();
	}

	public static String formatText(String text) {
		// PC-8001 kana codes become half-width katakana; other control characters become spaces.
		StringBuffer s = new StringBuffer(text);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// For example, 0xB1 becomes 0xB1 - 0xA1 + 0xFF61 = 0xFF71.
			if (c >= 0xA1 && c <= 0xDF)
				s.setCharAt(i, (char) (c - 0xA1 + 0xFF61));
			else if (Character.isISOControl(c) && c != '\n' && c != '\t')
				s.setCharAt(i, ' ');
		}
		return s.toString();
	}

	public static int getInt(String token) {
		// Decodes the text after the first '='; without an '=' the whole token is decoded.
		// Integer.decode accepts 0x, # and a leading 0 for octal, so "Rate=0x10" gives 16 and "08"
		// throws NumberFormatException.
		return Integer.decode(token.substring(token.indexOf('=') + 1));
	}

	/* ----------------------------------------------------------------- */

	public static String versionLabel(String version) {
		// The version is right-aligned in four columns, so "7.1" gives "Trial  7.1".
		return String.format("Trial %4s", version);
	}

	public static boolean isTrialRestricted(String feature) {
		// This build is the trial.
		return true;
	}

	public static int checkVersion(String version) {
		// No licence or expiry data is held, so the trial starts.
		return 0;
	}

	/* ----------------------------------------------------------------- */
}
