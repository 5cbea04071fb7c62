/*
 * A file-chooser filter that shows every directory and any file whose lowercased name ends with
 * one suffix.
 */
package hal8999.core.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class SuffixFileFilter extends FileFilter {
	/* ----------------------------------------------------------------- */

	SuffixFileFilter(String d, String e) {
		description	= d;
		suffix		= e;
	}

	/* ----------------------------------------------------------------- */

	public final String getDescription() {
		return description;
	}

	/* ----------------------------------------------------------------- */

	public final boolean accept(File f) {
		// A file is rejected only when it is not a directory and lacks the suffix, so a suffix
		// such as ".wav" must be lowercase to match anything.
		if ((! f.isDirectory())
		&&  (! f.getName().toLowerCase().endsWith(suffix)))
			return false;
		return true;
	}

	/* ----------------------------------------------------------------- */

	private String description;
	private String suffix;

	/* ----------------------------------------------------------------- */
}
