/*
 * A file-chooser filter that shows all directories and any file whose name ends with one of
 * several extensions.
 */
package hal8999.core.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ExtensionFileFilter extends FileFilter {
	/* ----------------------------------------------------------------- */

	ExtensionFileFilter(String d, String[] e) {
		description	= d;
		extensions	= e;
	}

	/* ----------------------------------------------------------------- */

	public final String getDescription() {
		return description;
	}

	/* ----------------------------------------------------------------- */

	public final boolean accept(File f) {
		if (f.isDirectory())
			return true;

		// Only the file name is lowercased, so extensions must be given in lowercase: ".wav"
		// matches TAPE.WAV but ".WAV" matches nothing, and an empty array leaves only directories.
		String n = f.getName().toLowerCase();

		for (int i = 0; i < extensions.length; i++)
			if (n.endsWith(extensions[i]))
				return true;
		return false;
	}

	/* ----------------------------------------------------------------- */

	private String description;
	private String[] extensions;

	/* ----------------------------------------------------------------- */
}
