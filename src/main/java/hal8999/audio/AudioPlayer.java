/*
 * Plays cassette tape data as 8-bit audio, or skips through it to the end of the next silence, on
 * a background thread while reporting progress to a StateListener. prepare() must run first,
 * because it builds the tone modulation and the TisInputStream that every later step reads.
 * startPlayback() records the file and mode and starts the thread. The thread's run() calls
 * prepareSource() (and cacheToTempFile() when a file is given), then execute() or skipSilence().
 * The volatile flags running, errored and succeeded are shared between that thread and callers of
 * requestStop() and exit().
 */
package hal8999.audio;

import hal8999.cassette.BinReader;
import hal8999.cassette.CassetteTape;
import hal8999.cassette.TisInputStream;
import hal8999.cassette.ToneModulation;
import hal8999.core.AppUtil;
import hal8999.core.ContextualException;
import hal8999.core.ui.StateListener;
import hal8999.core.ui.StateTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.SwingUtilities;

public final class AudioPlayer implements Runnable {

	/* ----------------------------------------------------------------- */

	public AudioPlayer(WaveformPanel w, StateListener l) {
		visualizer	= w;
		listener	= l;
	}

	/* ----------------------------------------------------------------- */

	public final void prepare(
		CassetteTape	tape,
		int				title,
		int				modulation,
		int				baudRateCode,
		int				waveType,
		boolean			outOfPhase,
		int				sampleRate,
		int				speed
	) {
		this.sampleRate	= sampleRate;

		ToneModulation t = ToneModulation.create(
			modulation,
			CassetteTape.buildWaveTables(
				modulation,
				waveType,
				outOfPhase,
				sampleRate,
				speed
			),
			0x80,
			sampleRate
		);

		tapeStream		= new TisInputStream(tape, title, t, baudRateCode);
		totalBytes		= tapeStream.length();
		bytesRead		= 0;
		// A state packs the seconds left above bit 15 and the percent read in bits 8 to 14; for
		// example 88200 bytes left at 44100 Hz with half read gives (2 << 15) | (50 << 8) = 78336.
		notifyState(( (int) Math.ceil(((double) (totalBytes - bytesRead)) / ((double) sampleRate)) << 15)
			| ((int) (bytesRead * 100 / totalBytes) << 8));
	}

	private void notifyState(int state) {
		SwingUtilities.invokeLater(new StateTask(listener, state));
	}

	/* ----------------------------------------------------------------- */

	private boolean execute() {
		running					= true;
		errored					= false;
		lastSeconds				= -1;
		try {
			line				= (SourceDataLine) AudioSystem.getLine(
									new DataLine.Info(SourceDataLine.class, format)
								);
			byte[] chunk		= new byte[chunkSize];
			int read, seconds;

			line.open(format, lineBufferSize);
			line.start();
			while (running) {
				// available() is the free space in the line buffer; with less than two chunks free
				// the loop pauses 10 ms to let the line play out before more is written.
				if (line.available() < lowWater)
					Thread.sleep(10);

				read = inputStream.read(chunk, 0, chunkSize);
				if (read == -1) {
					// 25600 is 100 << 8, meaning full percent and zero seconds; drain() then lets
					// the queued audio finish before the loop ends.
					notifyState(25600);
					line.drain();
					break;
				}

				// A state goes out when the remaining seconds change, about once a second.
				seconds = (int)
					Math.ceil(((double) (totalBytes - bytesRead)) / ((double) sampleRate));
				if (seconds != lastSeconds) {
					notifyState((seconds << 15) | ((int) (bytesRead * 100 / totalBytes) << 8));
					lastSeconds = seconds;
				}
				visualizer.pushSamples(chunk, read);
				line.write(chunk, 0, read);
				bytesRead	+= read;
			}

		} catch (LineUnavailableException e) {
			AppUtil.logError(null, e);
			errored		= true;

		} catch (IOException e) {
			AppUtil.logError(null, e);
			errored		= true;

		} catch (InterruptedException e) {
			AppUtil.logError(null, e);
			errored		= true;

		} finally {
			// The line is stopped, flushed and closed however the loop ends, so the exit() call
			// below finds it closed and goes on to release the input.
			if (line != null && line.isOpen()) {
				line.stop();
				line.flush();
				line.close();
			}
			// After an error or a complete read the input is released; a stop through requestStop
			// keeps it for a later run.
			if (errored || bytesRead == totalBytes)
				exit();
		}
		// An error or a full read ends the play (exit() drops the input after it), so true means
		// stopped early by requestStop.
		return (! errored && inputStream != null);
	}

	/* ----------------------------------------------------------------- */

	private boolean skipSilence() {
		int sample				= 0;
		int quietCount			= 0;
		int quietThreshold		= (sampleRate / 10);	// must be silence for 1/10th second
		try {
			// 0x80 is the midpoint of unsigned 8-bit samples; this loop passes over any silence at
			// the current position up to the first non-silent byte.
			while ((sample = inputStream.read()) != -1) {
				bytesRead += 1;
				if (sample != 0x80)
					break;
			}

			// Reads on through the sound, resetting the count at each non-silent byte, until
			// sampleRate / 10 midpoint bytes in a row (4410 at 44100 Hz) are found or the input
			// ends.
			while ((sample = inputStream.read()) != -1) {
				bytesRead += 1;
				if (sample != 0x80) {
					quietCount = 0;
					continue;
				}
				if (++quietCount == quietThreshold)
					break;
			}

			notifyState(( (int) Math.ceil(((double) (totalBytes - bytesRead)) / ((double) sampleRate)) << 15)
				| ((int) (bytesRead * 100 / totalBytes) << 8)
			);

		} catch (IOException e) {
			AppUtil.logError(null, e);
			return false;
		}
		visualizer.clear();
		return (bytesRead < totalBytes);
	}

	/* ----------------------------------------------------------------- */

	public final void requestStop() {
		running = false;
	}

	/* ----------------------------------------------------------------- */

	public final void exit() {
		// With no line opened yet, only succeeded is cleared, so the next prepareSource() sets the
		// input up again.
		if (line == null) {
			succeeded	= false;
			return;
		}
		// While playing, exit only flags an error and stops the loop; execute()'s finally block
		// then closes the line and calls exit() again, which reaches the close below.
		if (line.isOpen()) {
			errored		= true;
			requestStop();
			return;
		}
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (IOException e) {
			AppUtil.logNotice(null, e);
		}
		succeeded		= false;
	}

	/* ----------------------------------------------------------------- */

	public final boolean isRunning() {
		return (thread != null && thread.isAlive());
	}

	public final void waitUntilDone() {
		try {
			while (isRunning())
				Thread.sleep(10);
		} catch (InterruptedException e) {
			AppUtil.logError(null, e);
		}
		return;
	}

	/* ----------------------------------------------------------------- */

	public final void playFile(File f) {
		startPlayback(f, -1, false);
	}

	public final void playFileWithBuffer(File f, int bufferMillis) {
		startPlayback(f, bufferMillis, false);
	}

	public final void startPlayback(File f, int bufferMillis, boolean skip) {
		if (skip) {
			requestStop();
			waitUntilDone();
		}

		// bufferMillis -1 puts the file in inputFile, where the tape is written to it as WAV and
		// nothing is played; any other value puts it in tempFile, which is written and then played
		// back.
		if (bufferMillis == -1) {
			inputFile	= f;
			tempFile	= null;
		} else {
			inputFile	= null;
			tempFile	= f;
		}
		this.bufferMillis	= bufferMillis;
		skipMode			= skip;

		thread		= new Thread(this);
		thread.start();
	}

	/* ----------------------------------------------------------------- */

	/**
		Prepares the source, then either plays it or skips to the end of the next
		silence, and reports the resulting state to the listener.
	 */

	public final void run() {
		if (prepareSource())
			return;

		if (skipMode)
			succeeded = skipSilence();
		else
			succeeded = execute();
		// 5 follows a successful play or skip, 7 a failure with bytes left, and 6 a failure at the
		// end of the input.
		if (succeeded)
			notifyState(5);
		else
			if (bytesRead < totalBytes)
				notifyState(7);
			else
				notifyState(6);
	}

	private boolean prepareSource() {
		File sourceFile	= (inputFile == null) ? tempFile : inputFile;

		notifyState(1);
		try {
			if (sourceFile == null) {
				notifyState(skipMode ? 3 : 4);
				// succeeded still true from an earlier skip or early stop means the input is
				// already set up and is read on from its current position.
				if (! succeeded) {
					AppUtil.logInfo(null, "PLAY > TapeInputStream");

					format			= new AudioFormat(sampleRate, 8, 1, false, true);
					int fs = format.getFrameSize();
					// At 44100 Hz with one-byte frames a chunk is 441 bytes (10 ms), the low-water
					// mark is 882 bytes and a 500 ms buffer is 22050 bytes.
					chunkSize		= (fs * sampleRate * 10) / 1000;		// 10ms
					lineBufferSize	= (fs * sampleRate * bufferMillis) / 1000;
					lowWater		= (chunkSize << 1);						// 20ms

					inputStream		= tapeStream;
				}

			} else if (cacheToTempFile(sourceFile)) {
				return true;
			}

		} catch (IOException e) {
			AppUtil.logError(null, e);
			notifyState(127);
			return true;

		} catch (UnsupportedAudioFileException e) {
			AppUtil.logError(null, e);
			notifyState(127);
			return true;

		} catch (ContextualException e) {
			AppUtil.logError(null, e);
			notifyState(127);
			return true;
		}
		if (skipMode) {
			notifyState(( (int) Math.ceil(((double) (totalBytes - bytesRead)) / ((double) sampleRate)) << 15)
				| ((int) (bytesRead * 100 / totalBytes) << 8)
			);
			succeeded = true;
		} else
			succeeded = false;
		return false;
	}

	private boolean cacheToTempFile(File f) throws ContextualException, IOException, UnsupportedAudioFileException {
		// When not resuming, the whole tape stream is written to the file as a WAV header plus
		// samples, and the tape stream is closed; a write failure becomes a ContextualException
		// keyed pcm8001.
		if (! succeeded) {
			notifyState(2);
			BufferedOutputStream s = null;

			try {
				BinReader.writeWavHeader(
					s = new BufferedOutputStream(new FileOutputStream(f, false)),
					sampleRate,
					tapeStream.length()
				);
				TisInputStream.copyStream(s, tapeStream);

			} catch (IOException e) {
				throw new ContextualException("pcm8001", e);

			} finally {
				if (s != null) {
					try {
						s.flush();
						s.close();
					} catch (IOException e) {
						AppUtil.logNotice("pcm8001", e);
					}
				}
				try {
					tapeStream.close();
				} catch (IOException e) {
					AppUtil.logNotice("pcm8001", e);
				}
			}

			// Save-only mode (inputFile set) ends here with state 0; returning true makes run()
			// stop without playing.
			if (inputFile != null) {
				notifyState(0);
				return true;
			}
		}

		notifyState(skipMode ? 3 : 4);

		if (succeeded)
			return false;

		AppUtil.logInfo(null, "PLAY > TemporaryFile");

		AudioInputStream instream = AudioSystem.getAudioInputStream(f);
		AudioFormat fmt = instream.getFormat();
		int fs = fmt.getFrameSize();
		format				= fmt;
		chunkSize			= (fs * sampleRate * 10) / 1000;		// 10ms
		lineBufferSize		= (fs * sampleRate * bufferMillis) / 1000;
		lowWater			= (chunkSize << 1);						// 20ms

		inputStream			= instream;
		return false;
	}

	/* ----------------------------------------------------------------- */

	private File inputFile;
	private TisInputStream tapeStream;
	private File tempFile;
	private InputStream inputStream;
	private Thread thread;

	private WaveformPanel visualizer;
	private StateListener listener;

	private int sampleRate, bufferMillis;
	private boolean skipMode;

	private AudioFormat format;
	private SourceDataLine line;
	private long totalBytes, bytesRead;
	private int chunkSize, lineBufferSize, lowWater, lastSeconds;
	private volatile boolean running, errored, succeeded;
}
