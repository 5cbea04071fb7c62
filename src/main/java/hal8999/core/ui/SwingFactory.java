/*
 * Builds Swing menu items, radio groups and combo boxes from CmuChoiceList options, sets the look
 * and feel, shows message dialogs and runs open and save file choosers with optional filters. Each
 * method is static and stands alone; the choosers return a File or null, and the choice builders
 * return null when the list is not selectable.
 */
package hal8999.core.ui;

import hal8999.cassette.CmuChoiceList;
import hal8999.core.AppUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

/**
 *  Provides several factory-oriented methods to generate various Swing components
 *  and file chooser wrappers.
 */
public final class SwingFactory {
	/* ----------------------------------------------------------------- */

	public static JMenuItem createMenuItem(ActionListener l, JMenu m, String actionTitle, String command, Color t) {
		JMenuItem i = new JMenuItem(actionTitle);

		i.setActionCommand(command);
		i.addActionListener(l);
		m.add(i);
		return i;
	}

	/* ----------------------------------------------------------------- */

	public static JCheckBoxMenuItem createCheckBoxMenuItem(ActionListener l, JMenu m, String actionTitle, String command, boolean active, Color t) {
		JCheckBoxMenuItem i = new JCheckBoxMenuItem(actionTitle, active);

		i.setActionCommand(command);
		i.addActionListener(l);
		m.add(i);
		return i;
	}

	/* ----------------------------------------------------------------- */

	public static ButtonGroup createRadioGroup(ActionListener l, JMenu m, CmuChoiceList options, String command) {
		// A non-selectable list gets no group, and entries with a null label are skipped. Each
		// item's action command is the prefix command followed by the option's value, so one
		// listener can tell the items apart.
		if (! options.isSelectable())
			return null;

		int n			= options.length();
		int currentIndex= options.getIndex();
		ButtonGroup g	= new ButtonGroup();

		for (int i = 0; i < n; i++) {
			String k = options.getLabel(i);
			if (k != null) {
				JRadioButtonMenuItem p = new JRadioButtonMenuItem(k, i == currentIndex);
				p.setActionCommand(command + options.getValue(i));
				p.addActionListener(l);
				p.setEnabled(options.isItemEnabled(i));
				g.add(p);
				m.add(p);
			}
		}
		return g;
	}

	/* ----------------------------------------------------------------- */

	public static JComboBox createComboBox(CmuChoiceList options) {
		if (! options.isSelectable())
			return null;

		int n			= options.length();
		JComboBox b	= new JComboBox();

		for (int i = 0; i < n; i++) {
			String k = options.getLabel(i);
			if (k != null)
				b.addItem(k);
		}
		// The selected entry is found by its label, as skipped labels leave no combo position.
		b.setSelectedItem(options.getLabel(options.getIndex()));
		return b;
	}

	/* ----------------------------------------------------------------- */

	public static void setLookAndFeel(Component c, String laf) {
		if (laf == null)
			return;

		try {
			// "System" stands for the platform look and feel; any failure is logged as a warning
			// along with the names of the installed looks and feels.
			if (laf.equals("System"))
				laf = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(laf);
			SwingUtilities.updateComponentTreeUI(c);

		} catch (Exception e) {
			AppUtil.logWarning("LookAndFeel", e);

			UIManager.LookAndFeelInfo[] x = UIManager.getInstalledLookAndFeels();
			for (int i = 0; i < x.length; i++)
				AppUtil.logInfo(null, x[i].toString());
		}
	}

	/* ----------------------------------------------------------------- */

	public static void padMargins(JTextComponent t, int M0, int M1, int M2, int M3) {
		Insets m = t.getInsets();
		// Each margin makes up the gap between that inset and 4 pixels: an inset of 1 gives a
		// margin of 3, and an inset of 4 or more gives 0.
		m.top	= (m.top < 4) ? (4 - m.top) : 0;
		m.left	= (m.left < 4) ? (4 - m.left) : 0;
		m.bottom= (m.bottom < 4) ? (4 - m.bottom) : 0;
		m.right	= (m.right < 4) ? (4 - m.right) : 0;
		t.setMargin(m);
	}

	/* ----------------------------------------------------------------- */

	public static void showMessage(JFrame p, String title, String m0, String m1, String m2) {
		AppUtil.prepareDialog();

		// The three message parts go on separate lines, and the frame's own icon image is shown in
		// the dialog.
		JOptionPane.showMessageDialog(
			p,
			m0+"\n"+m1+"\n"+m2,
			title,
			JOptionPane.PLAIN_MESSAGE,
			new ImageIcon(p.getIconImage())
		);
	}

	/* ----------------------------------------------------------------- */

	public static boolean denyIfTrial(JFrame p, String feature) {
		// Returns true after a beep and a warning when the feature is restricted, so callers can
		// abandon the action.
		if (AppUtil.isTrialRestricted(feature)) {
			AppUtil.beep();
			JOptionPane.showMessageDialog(
				p,
				"This feature is not available.",
				"* TRIAL VERSION *",
				JOptionPane.WARNING_MESSAGE
			);
			return true;
		}
		return false;
	}

	/* ----------------------------------------------------------------- */

	public static FileFilter createSuffixFilter(String description, String suffix) {
		return new SuffixFileFilter(description, suffix);
	}

	public static FileFilter createExtensionFilter(String description, String[] e) {
		return new ExtensionFileFilter(description, e);
	}

	/* ----------------------------------------------------------------- */

	public static File chooseOpenFile(
		Component p,
		String title,
		FileFilter f,
		File activeDir
	) {

		JFileChooser d	= new JFileChooser();
		File file		= null;

		d.setDialogTitle(title);
		d.setMultiSelectionEnabled(false);
		if (f != null) {
			d.addChoosableFileFilter(f);
			d.setAcceptAllFileFilterUsed(true);
			d.setFileFilter(f);
		} else {
			d.setAcceptAllFileFilterUsed(true);
		}

		// A directory opens the chooser there; any other File is preselected.
		if (activeDir.isDirectory())
			d.setCurrentDirectory(activeDir);
		else
			d.setSelectedFile(activeDir);
		if (d.showOpenDialog(p) == JFileChooser.APPROVE_OPTION)
			file = d.getSelectedFile();

		// The choice is dropped when it is a directory, or when a filter is set and the file
		// neither passes it nor exists; for example, a typed "tape" under a ".wav" filter with no
		// such file gives null.
		if (file != null)
			if (file.isDirectory() || (f != null && (! f.accept(file) && ! file.exists())))
				file = null;
		return file;
	}

	/* ----------------------------------------------------------------- */

	public static File chooseSaveFile(
		Component p,
		String title,
		FileFilter f,
		File activeDir,
		String defaultSuffix
	) {

		JFileChooser d	= new JFileChooser();
		File file		= null;

		d.setDialogTitle(title);
		d.setMultiSelectionEnabled(false);
		if (f != null) {
			d.addChoosableFileFilter(f);
			d.setAcceptAllFileFilterUsed(true);
			d.setFileFilter(f);
		} else {
			d.setAcceptAllFileFilterUsed(true);
		}

		if (activeDir.isDirectory())
			d.setCurrentDirectory(activeDir);
		else
			d.setSelectedFile(activeDir);
		if (d.showSaveDialog(p) == JFileChooser.APPROVE_OPTION)
			file = d.getSelectedFile();

		// Directories give null. A name that fails the filter and does not exist gets
		// defaultSuffix appended, so "tape" with ".wav" becomes tape.wav in the same directory,
		// while an existing file is returned unchanged.
		if (file != null) {
			if (file.isDirectory())
				file = null;
			else
				if (f != null && (! f.accept(file) && ! file.exists()))
					file = new File(file.getParent(), file.getName() + defaultSuffix);
		}
		return file;
	}

	/* ----------------------------------------------------------------- */
}
