/*
 * Opens MainWindow on the event thread with a config file and a tape path, then finds its parts by
 * walking the component tree. The tests drive it as a user would: list actions, mouse presses,
 * menu items and combo boxes. They then read the list model, the info text and the progress bar
 * string. Any work that touches Swing is done inside invokeAndWait, and time() flushes the event
 * queue before it reads the shown play time.
 */
package hal8999.audio;

import static hal8999.cassette.TapeFiles.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opens the window on the display (xvfb-run under the build).
 */
public class MainWindowTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainWindow window;
	private PageList list;
	private JTextArea info;

	@After
	public void tearDown() throws Exception {
		// Also called mid-test to close a window before the next one opens.
		SwingUtilities.invokeAndWait(() -> window.dispose());
	}

	private void open(File tape) throws Exception {
		// The default settings give only the sample rate.
		open(tape, "SampleRate\t48000\n");
	}

	private void open(File tape, String settings) throws Exception {
		// Each open rewrites the same pcm8001.cfg, so a later open reads new settings.
		File cfg = write(folder.getRoot(), "pcm8001.cfg", settings);
		SwingUtilities.invokeAndWait(() -> {
			window = new MainWindow(new PlayerConfig(cfg, tape.getPath()));
			window.setVisible(true);
			// Takes the first PageList and the first JTextArea in depth-first order.
			list = find(window, PageList.class).get(0);
			info = find(window, JTextArea.class).get(0);
		});
	}

	/**
	 * Depth-first and recursive, so components nested at any depth are found, and a parent comes
	 * before its children.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				found.add(type.cast(k));
			if (k instanceof Container)
				found.addAll(find((Container) k, type));
		}
		return found;
	}

	private void key(String action) throws Exception {
		// Runs the list's bound action directly with a null event, without sending a key press.
		SwingUtilities.invokeAndWait(() -> list.getActionMap().get(action).actionPerformed(null));
	}

	/* ----------------------------------------------------------------- */

	@Test
	public void opensATapeAndBrowsesItsTitles() throws Exception {
		write(folder.getRoot(), "hello.bas", HELLO_BAS);
		write(folder.getRoot(), "prog.bin", bin(0xC000, CODE));
		open(write(folder.getRoot(), "demo.cas",
			"##\tDemo tape\n*TITLE\tHello\n%%\tSays hello\nhello.bas\tname=HELLO\n##\tSide B\n*TITLE\tCode\nprog.bin\n"));

		SwingUtilities.invokeAndWait(() -> {
			assertEquals("pcm8001 [demo.cas]", window.getTitle());
			// Four rows: the two ## lines become labels and the two *TITLE lines become numbered
			// titles.
			assertEquals(4, list.getModel().getSize());
			assertEquals("Demo tape", list.getModel().getElementAt(0));
			assertEquals("  #1 : Hello", list.getModel().getElementAt(1));
			assertEquals("Side B", list.getModel().getElementAt(2));
			assertEquals("  #2 : Code", list.getModel().getElementAt(3));
			// the first title is selected and described
			assertEquals(1, list.getSelectedIndex());
			assertTrue(info.getText().startsWith("#1 : Hello\n  Says hello\n\n-----"));
			assertTrue(info.getText().contains("BASIC<*,8N> [HELLO ]"));
		});

		// the keys step over the rows that are not titles, and stop at either end
		key("selectNextRow");
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(3, list.getSelectedIndex());
			assertTrue(info.getText().startsWith("#2 : Code\n"));
		});
		key("selectNextRow");
		key("selectPreviousRow");
		key("selectPreviousRow");
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(1, list.getSelectedIndex());
			// a click on a label row is not taken
			Rectangle r = list.getCellBounds(2, 2);
			// A press one pixel inside the label row's cell, with click count 1 and no modifiers.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 1, r.y + 1, 1, false, MouseEvent.BUTTON1));
			assertEquals(1, list.getSelectedIndex());
			r = list.getCellBounds(3, 3);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 1, r.y + 1, 1, false, MouseEvent.BUTTON1));
			assertEquals(3, list.getSelectedIndex());
			// a control-click takes the selection away
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.CTRL_DOWN_MASK, r.x + 1, r.y + 1, 1, false, MouseEvent.BUTTON1));
			assertEquals(-1, list.getSelectedIndex());
		});
		// with nothing selected, the keys and the settings still work
		key("selectPreviousRow");
		choose("Play Speed", "97%");
		key("selectNextRow");
		SwingUtilities.invokeAndWait(() -> assertEquals(1, list.getSelectedIndex()));
	}

	@Test
	public void showsTheErrorOfABadFile() throws Exception {
		open(write(folder.getRoot(), "broken.cas", "*TITLE\tBroken\n*BIN\tmissing.bin\n"));
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("pcm8001 [broken.cas]", window.getTitle());
			assertEquals(0, list.getModel().getSize());
			assertTrue(info.getText().startsWith("CasUtil : Converter Error\nError : BinUtil : No Data / File Not Found\n"));
			assertTrue(info.getText().contains("Title : Broken\nLine(2) : *BIN\tmissing.bin"));
			assertEquals("* ERROR *", find(window, JProgressBar.class).get(0).getString());
		});
	}

	/** The play time shown once the player has taken the title. */
	private String time() throws Exception {
		// Lets the work already queued on the event thread finish before the bar is read.
		SwingUtilities.invokeAndWait(() -> { });
		return find(window, JProgressBar.class).get(0).getString();
	}

	@Test
	public void theBaudRateOfTheSettingsIsTheOneThatPlays() throws Exception {
		File tape = write(folder.getRoot(), "long.bin", bin(0x8000, new byte[3000]));
		open(tape, "BaudRate\t4\n");
		String at600 = time();
		// The second combo holds the baud rates, and index 5 is the rate that setting BaudRate to
		// 5 selects, as the equality below asserts.
		SwingUtilities.invokeAndWait(() -> find(window.getJMenuBar(), JComboBox.class).get(1).setSelectedIndex(5));
		String at1200 = time();
		// The first window is closed before a second opens with the other setting.
		tearDown();
		open(tape, "BaudRate\t5\n");
		assertEquals(at1200, time());
		assertNotEquals(at600, at1200);
	}

	/** Clicks an item of a Configure submenu. */
	private void choose(String menu, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Menu 1 is searched. Zero-width spaces are removed from item texts before they are
			// compared.
			for (Component c : window.getJMenuBar().getMenu(1).getMenuComponents())
				if (c instanceof JMenu && ((JMenu) c).getText().equals(menu))
					for (Component k : ((JMenu) c).getMenuComponents())
						if (((JMenuItem) k).getText().replace("\u200b", "").equals(item)) {
							((JMenuItem) k).doClick();
							return;
						}
			// The AssertionError thrown here reaches the caller wrapped in
			// InvocationTargetException from invokeAndWait.
			fail(menu + " > " + item);
		});
	}

	private int seconds() throws Exception {
		String[] t = time().split(":");
		// Reads "m:ss", so "2:05" gives 125.
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	@Test
	public void thePlaySpeedChangesTheLengthAndTheBufferSizeDoesNot() throws Exception {
		open(write(folder.getRoot(), "long.bin", bin(0x8000, new byte[3000])));
		int normal = seconds();
		// The buffer size must leave the length unchanged.
		choose("Buffer Size", "500 msec");
		assertEquals(normal, seconds());
		choose("Play Speed", "103%");
		assertTrue(seconds() < normal);
	}

	@Test
	public void marksTheBaudRatesTheModulationCannotPlay() throws Exception {
		open(write(folder.getRoot(), "hello.bas", HELLO_BAS));
		SwingUtilities.invokeAndWait(() -> {
			List<JComboBox> combos = find(window.getJMenuBar(), JComboBox.class);
			JComboBox machine = combos.get(0), rates = combos.get(1);
			assertEquals(4, rates.getSelectedIndex());
			assertTrue(rates.getRenderer().getListCellRendererComponent(new JList(), "x", 4, false, false).isEnabled());
			// KCS plays 600 baud but not 2400 (index 6); ORANGE plays 250 (index 11) but not 600
			assertFalse(rates.getRenderer().getListCellRendererComponent(new JList(), "x", 6, false, false).isEnabled());
			// Index 3 selects the machine whose accepted rates differ, so the rate marks are
			// rendered again.
			machine.setSelectedIndex(3);
			assertFalse(rates.getRenderer().getListCellRendererComponent(new JList(), "x", 4, false, false).isEnabled());
			assertTrue(rates.getRenderer().getListCellRendererComponent(new JList(), "x", 11, false, false).isEnabled());
		});
	}
}
