/*
 * Prints lines to standard output, first closing off any pending output: when lineState is -1 a
 * carriage return and a row of spaces blank the current line, and at other values above the
 * threshold a newline is printed.
 */
package hal8999.core;

public final class Console {

	/* ----------------------------------------------------------------- */

	private static int lineState		= -3;
	private static String buffer		= null;

	/* ----------------------------------------------------------------- */

	static void println(String line) {
		// Unlike the other three methods, this one prints nothing extra when lineState is -2; all
		// four set it back to -3.
		if (lineState > -2) {
			System.out.print(
				(lineState == -1) ?
					"\r                                                                               \r"
				:
					"\n"
			);
		}
		System.out.println(line);
		// -3 marks the line as finished, so the next call prints no separator.
		lineState = -3;
	}

	static void printLineOver(String line) {
		if (lineState > -3) {
			System.out.print(
				(lineState == -1) ?
					"\r                                                                               \r"
				:
					"\n"
			);
		}
		System.out.println(line);
		lineState = -3;
	}

	static void printLineAfterProgress(String line) {
		if (lineState > -3) {
			System.out.print(
				(lineState == -1) ?
					"\r                                                                               \r"
				:
					"\n"
			);
		}
		System.out.println(line);
		lineState = -3;
	}

	static void printLineAlt(String line) {
		if (lineState > -3) {
			System.out.print(
				(lineState == -1) ?
					"\r                                                                               \r"
				:
					"\n"
			);
		}
		System.out.println(line);
		lineState = -3;
	}

	/* ----------------------------------------------------------------- */
}
