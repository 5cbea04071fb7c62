/*
 * Draws a 96-by-32 trace of the most recently played samples: pushSamples() stores screen rows,
 * and paintComponent() joins them over a grey centre line.
 */
package hal8999.audio;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Arrays;

import javax.swing.JPanel;

public final class WaveformPanel extends JPanel {


	/* ----------------------------------------------------------------- */

	private static final int[] levelY			= new int[256];

	static {
		for (int i = 0; i < levelY.length; i++) {
			// Maps an unsigned sample to a row: 255 gives 0, 128 gives 16 (15.875 rounded) so it
			// sits on the centre line, and 0 gives 32.
			levelY[i] = (int) Math.round((0xff - i) * 0.125);
		}
	}

	/* ----------------------------------------------------------------- */

	public WaveformPanel() {
		setPreferredSize(new Dimension(96,32));
		setBackground(Color.black);

		levels			= new int[96];
		Arrays.fill(levels, levelY[128]);
	}

	/* ----------------------------------------------------------------- */

	public final void clear() {
		Arrays.fill(levels, levelY[128]);
		repaint();
	}

	public final void pushSamples(byte[] samples, int len)  {
		// Only the first 96 samples of a chunk are shown; a shorter chunk leaves the later columns
		// from the previous one.
		if (len > levels.length)
			len = levels.length;
		int sample;
		for (int t = 0; t < len; t++) {
			sample = samples[t] & 0xff;
			levels[t] = levelY[sample];
		}
		repaint();
	}

	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);

		int s0, s1, e;
		int t0, t1;

		g.setColor(Color.GRAY);
		g.drawLine( 0,16,96,16);

		g.setColor(Color.GREEN);
		t1	= 0;
		s1	= levels[t1];
		do {
			t0	= t1;
			s0	= s1;
			t1	+= 1;
			s1	= levels[t1];
			g.drawLine(t0, s0, t1, s1);
		} while (t1 < 95);
	}

	/* ----------------------------------------------------------------- */

	private int[] levels;

	/* ----------------------------------------------------------------- */
}
