package hal8999.cassette;

import hal8999.core.ContextualException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Makes the tape files the tests load, and reads what the tape plays.
 */
public final class TapeFiles {

	/* ----------------------------------------------------------------- */

	/** A two-line N-BASIC program at 0x8021: 10 PRINT "HELLO" / 20 END. */
	public static final byte[] HELLO_BAS	= {
		0x2e, (byte) 0x80, 10, 0, (byte) 0x91, '"', 'H', 'E', 'L', 'L', 'O', '"', 0,
		0x34, (byte) 0x80, 20, 0, (byte) 0x81, 0,
		0, 0
	};

	/** 32 bytes loaded at 0xC000. */
	public static final byte[] CODE			= bytes(32, 1);

	public static byte[] bytes(int n, int first) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (first + i);
		return b;
	}

	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.write(p, 0, p.length);
		return o.toByteArray();
	}

	/** A .bin: start and exclusive end address, little endian, then the data. */
	public static byte[] bin(int addr, byte[] data) {
		int end = addr + data.length;
		return concat(new byte[] { (byte) addr, (byte) (addr >> 8), (byte) end, (byte) (end >> 8) }, data);
	}

	/** What a PC-8001 reads for a BASIC file: ten 0xD3, six-byte name, program, ten zeros. */
	public static byte[] cmtBasic(String name, byte[] program) {
		byte[] header = new byte[16];
		for (int i = 0; i < 16; i++)
			header[i] = (byte) ((i < 10) ? 0xD3 : (i - 10 < name.length()) ? name.charAt(i - 10) : 0);
		return concat(header, program, new byte[10]);
	}

	/** What a PC-8001 reads for a machine-language file: ':' address checksum, blocks, ':' 00 00. */
	public static byte[] cmtMonitor(int addr, byte[] data) {
		int hi = addr >> 8, lo = addr & 0xff;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(':'); o.write(hi); o.write(lo); o.write(-(hi + lo) & 0xff);
		for (int i = 0; i < data.length; i += 255) {
			int n = Math.min(255, data.length - i), sum = n;
			o.write(':'); o.write(n);
			for (int j = 0; j < n; j++) {
				o.write(data[i + j]);
				sum += data[i + j] & 0xff;
			}
			o.write(-sum & 0xff);
		}
		o.write(':'); o.write(0); o.write(0);
		return o.toByteArray();
	}

	/** A .t88: header, version tag, a blank, two data tags, a space, the end tag. */
	public static byte[] t88(byte[] first, byte[] second) {
		return concat("PC-8801 Tape Image(T88)\0".getBytes(StandardCharsets.ISO_8859_1),
			tag(1, new byte[] { 0, 1 }),
			tag(0x100, le(0, 4, 2000, 4)),
			tag(0x101, concat(le(0, 4, 0, 4, first.length, 2), new byte[] { (byte) 0xcc, 0 }, first)),
			tag(0x101, concat(le(0, 4, 0, 4, second.length, 2), new byte[] { (byte) 0xcc, 0 }, second)),
			tag(0x102, le(0, 4, 500, 4)),
			tag(0, new byte[0]));
	}

	private static byte[] tag(int id, byte[] body) {
		return concat(le(id, 2, body.length, 2), body);
	}

	/** Value and width pairs, little endian. */
	private static byte[] le(int... pairs) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int p = 0; p < pairs.length; p += 2)
			for (int i = 0; i < pairs[p + 1]; i++)
				o.write(pairs[p] >> (8 * i));
		return o.toByteArray();
	}

	/** A COMPU-MUSIC file: five groups, ten groups starting with 0xFE, one more byte. */
	public static byte[] cmu() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < 5; i++)
			o.write(new byte[] { 1, 2, 3 }, 0, 3);
		for (int i = 0; i < 10; i++)
			o.write(new byte[] { (byte) 0xfe, 0, 0 }, 0, 3);
		o.write(0);
		return o.toByteArray();
	}

	/* ----------------------------------------------------------------- */

	public static File write(File dir, String name, byte[] data) throws IOException {
		File f = new File(dir, name);
		FileOutputStream o = new FileOutputStream(f);
		o.write(data);
		o.close();
		return f;
	}

	public static File write(File dir, String name, String text) throws IOException {
		return write(dir, name, text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** The message a file fails to load with. */
	public static String loadError(File file) {
		try {
			TapeLoader.load(file);
		} catch (ContextualException e) {
			return e.getMessage();
		}
		throw new AssertionError("no error for " + file.getName());
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0; )
			o.write(b);
		in.close();
		return o.toByteArray();
	}

	/** The samples of a title as the player makes them (modulation 0, square wave, speed 100). */
	public static byte[] samples(CassetteTape tape, int title, int sampleRate, int baudRate) throws IOException {
		ToneModulation m = ToneModulation.create(0, CassetteTape.buildWaveTables(0, 0, false, sampleRate, 100), 0x80, sampleRate);
		return readAll(new TisInputStream(tape, title, m, CassetteTape.baudRateCode(baudRate)));
	}

	/* ----------------------------------------------------------------- */
}
