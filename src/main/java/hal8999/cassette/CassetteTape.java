package hal8999.cassette;

import hal8999.core.AppUtil;
import hal8999.core.ContextualException;

import java.util.Arrays;

/** In-memory buffer holding one or more data records read or written to cassette tape.
 */
public final class CassetteTape {

	private static final void fail(final String reason) throws ContextualException {
		throw new ContextualException("Cassette", reason);
	}
	
	/** Status flag bit for each entry type. */
	private static final int typeFlags[] = {
		0x00,	// LABEL
		0x20,	// TITLE
		0x10,	// INDEX
		0x08,	// BLANK
		0x04,	// SPACE
		0x02,	// MARK
		0x00,	// USART
		0x01	// DATA
	};
	
	private static final int leaderLengthOrDefault(final int length) { return length == -1 ? 4800 : length; }
	private static final int gapLengthOrDefault(final int length) { return length == -1 ? 4800 : length; }
	private static final int blockLengthOrDefault(final int length) { return length == -1 ? 4800 : length; }
	/** Convert unspecified baud rate value to zero. */
	private static final int valueOrZero(final int value) { return value == -1 ? 0 : value; }
	
	/** Convert baud rate to speed byte code used in BM<sup>&reg;</sup> BASIC. */
	public static final int baudRateCode(final int baudRate) {
		// special codes
		switch(baudRate) {
			case 110: return 1;
			case 150: return 3;
			case 300: return 4;
			case 1200: return 6;
			case 2400: return 7;
			case 450: return 8;
			case 900: return 9;
			case 1800: return 10;
			case 125: return 11;
			case 250: return 12;
			case 500: return 13;
			case 1000: return 14;
			case 220: return 2;
		}
		// default
		return 5;
	}
	
	private static int dataBitsCode(final int speedCode) {
		// 0x60 gives 5 data bits, 0x40 gives 6 and 0x20 gives 7. Any other field value, including
		// 0 or one with bit 0x80, gives 8.
		switch(speedCode & 0xE0) {
			case 0x60: return 5;
			case 0x40: return 6;
			case 0x20: return 7;
			default: return 8;
		}
	}
	
	private static int parityCode(final int speedCode) {
		// Odd parity returns 1, even returns 0 and none returns -1. loadNextFrame uses these
		// values as the parity seed.
		switch(speedCode & 0xF00) {
			case 0x100: return 1;
			case 0x200: return 0;
			default: return -1;
		}
	}
	
	/** Format title text followed by speed/frame information.
	 *  @return <code>title&lt;speed,bits parity&gt;</code> */
	public static String formatTitle(final String title,final int speedCode) {
		return new StringBuffer().append(title).append(formatSettings(speedCode)).toString();
	}
	
	/** Format title text followed by speed/frame information and trailing text.
	 *  @return <code>title&lt;speed,bits parity&gt;other</code> */
	public static String formatTitleWith(String title,int speedCode,String other) {
		return new StringBuffer().append(title).append(formatSettings(speedCode)).append(other).toString();
	}
	
	/** Format speed/frame information.
	 *  @return <code>&lt;speed,bits parity&gt;</code> */
	public static String formatSettings(final int code) {
		// Unlike formatSpeedAndFrame, a -1 here is shown as code 0 rather than "<?".
		int speedCode = valueOrZero(code);
		return new StringBuffer().append(speedName(speedCode)).append(frameName(speedCode)).toString();
	}
	
	/** Format speed/frame information with speed and frame codes specified separately. */
	public static String formatSpeedAndFrame(int speedCode,int frameCode) {
		return new StringBuffer().append(speedName(speedCode)).append(frameName(frameCode)).toString();
	}
	
	/**
	 * Codes follow baudRateCode, with 5 shown as 600. Example: 0x206 together with frameName gives
	 * "<1200,8E>".
	 */
	private static String speedName(final int speedCode) {
		if(speedCode == -1) return "<?";
		switch(speedCode & 0x1F) {
			case 1: return "<110";
			case 2: return "<220";
			case 3: return "<150";
			case 4: return "<300";
			case 5: return "<600";
			case 6: return "<1200";
			case 7: return "<2400";
			case 8: return "<450";
			case 9: return "<900";
			case 10: return "<1800";
			case 11: return "<125";
			case 12: return "<250";
			case 13: return "<500";
			case 14: return "<1000";
			default: return "<*";
		}
	}
	
	private static String frameName(final int speedCode) {
		if(speedCode == -1) return "8:?>";
		String dataBits;
		switch(speedCode & 0xE0) {
			case 0x60: dataBits = ",5"; break;
			case 0x40: dataBits = ",6"; break;
			case 0x20: dataBits = ",7"; break;
			default: dataBits = ",8"; break;	
		}
		switch(speedCode & 0xF00) {
			case 0x100: return new StringBuffer().append(dataBits).append("O>").toString();
			case 0x200: return new StringBuffer().append(dataBits).append("E>").toString();
			default: return new StringBuffer().append(dataBits).append("N>").toString();
		}
	}
	
	/** Format data bytes within square brackets.
	 *  @param data Byte array.
	 *  @param length Number of bytes to include.
	 *  @return Hexadecimal representation of the bytes within square brackets.
	 */
	public static String formatData(final int data[],final int length) {
		return new StringBuffer(" [").append(AppUtil.formatHex(data,length)).append("]").toString();
	}
	
	/** Format a fixed slice of data bytes within square brackets.
	 *  @param data Byte array.
	 *  @param start Not used.
	 *  @param end Not used.
	 *  @return Hexadecimal representation of the bytes within square brackets.
	 */
	public static String formatDataRange(final int data[],final int start,final int end) {
		return new StringBuffer(" [").append(AppUtil.formatHexRange(data,6,12)).append("]").toString();
	}
	
	/** Format arbitrary text within square brackets
	 *  @param text Text to insert within square brackets.
	 *  @return <code> [text]</code>
	 */
	public static String bracket(final String text) { 
		return new StringBuffer(" [").append(text).append("]").toString();
	}
	
	/** Format bracketed range of numeric values.
	 *  @param start Start of numeric range.
	 *  @param end End of numeric range (exclusive) or negative for unspecified.
	 *  @return <code> [start-last]</code> in hexadecimal.
	 */
	public static String formatRange(final int start,final int end) {
		return new StringBuffer(" [").append(AppUtil.toHex(start,2)).append("-").append(end < 0 ? "????" : AppUtil.toHex(end-1,2)).append("]").toString();
	}
	
	/** Format bracketed numeric range with prefix label.
	 *  @param prefix Range prefix.
	 *  @param start Start of numeric range.
	 *  @param end End of numeric range (exclusive) or negative for unspecified.
	 *  @return <code> [prefix:start-last]</code>
	 */
	public static String formatNamedRange(final String prefix,final int start,final int end) {
		return new StringBuffer(" [").append(prefix).append(":").append(AppUtil.toHex(start,2)).append("-").append(end < 0 ? "????" : AppUtil.toHex(end-1,2)).append("]").toString();
	}
	
	/** Format bracketed numeric range with a tentative extended end.
	 *  @param start Start of numeric range.
	 *  @param end End of numeric range (exclusive).
	 *  @param count Number of additional values.
	 *  @return <code> [start-last(last+count?)]</code> in hexadecimal.
	 */
	public static String formatRangeCount(final int start,final int end,final int count) {
		int _end = end - 1;
		return new StringBuffer(" [").append(AppUtil.toHex(start,2)).append("-").append(AppUtil.toHex(_end,2)).append("(").append(AppUtil.toHex(_end + count,2)).append("?)]").toString();
	}
	
	/** Format bracketed numeric range with a step value.
	 *  @param start Start of numeric range.
	 *  @param end End of numeric range (exclusive) or negative for unspecified.
	 *  @param step The step value.
	 *  @return <code> [start-last,step]</code> in hexadecimal.
	 */
	public static String formatRangeStep(final int start,final int end,final int step) {
		return new StringBuffer(" [").append(AppUtil.toHex(start,2)).append("-").append(end < 0 ? "????" : AppUtil.toHex(end-1,2)).append(",").append(AppUtil.toHex(step,2)).append("]").toString();
	}
	
	/** Format decimal byte count.
	 *  @return <code> (countbyte)</code> 
	 */
	public static String formatByteCount(final int count) {
		return new StringBuffer(" (").append(count).append("byte)").toString();
	}
	
	/** Format decimal byte offset.
	 *  @return <code> (start + offsetbyte)</code> 
	 */
	public static String formatByteOffset(final int start,final int offset) {
		return new StringBuffer(" (").append(start).append(" + ").append(offset).append("byte)").toString();
	}
	
	
	private int remaining;
	private int frame;
	private boolean loading;
	private int status;
	
	private int entryCount;
	private int[] entries[];

	private int labelCount;
	private String[] labels;
	
	private int titleCount;
	private String[] titles[];
	private int leaderRemaining = -1;
	private int speedCode;
	private int entryPos;
	
	private int sampleFlags = 255;
	private int speedFactor;
	
	private int blockCount;
	private int[] dataBlocks[];
	private String[] blockNames;
	private String[] blockTitles;
	private String[] blockSubtitles;
	private long[] blockPositions;
	
	private int blockIndex;
	private int currentBlock;
	private int currentTitle;
	private int currentByte;
	private int gapLength;
	

	/** Create an empty tape.
	 */
	public CassetteTape(int cassetteFormat) {
		this.blockCount = 0;
		this.titleCount = 0;
		this.labelCount = 0;
		this.entryCount = 0;
		// A recordLength of -1 means no record is open.
		this.recordLength = -1;
		this.currentBlock = 0;
		this.currentTitle = 0;
		this.entryPos = 0;
		this.currentByte = 0;
		this.blockIndex = 0;
		this.entries = new int[32][];
		this.labels = new String[16];
		this.titles = new String[16][];
		this.dataBlocks = new int[16][];
		this.blockNames = new String[16];
		this.blockTitles = new String[16];
		this.blockSubtitles = new String[16];
		this.blockPositions = new long[16];
		
		// The buffer grows by 32768 whenever write() fills it.
		this.recordBuffer = new int[65536];
	}
	
	/** Create an empty tape.
	 */
	public CassetteTape() {
		this(255);
	}
	
	private void addEntry(int type,int value) {
		if(this.entryCount == this.entries.length) {
			this.entries = AppUtil.grow(this.entries,32);
		}
		this.entries[this.entryCount] = new int[]{type,value};
		this.entryCount++;
	}
	
	/**
	 * Only consecutive entries of the same type merge, by adding their lengths. Defaults are
	 * applied first, so two addShortGap(-1) calls give one blank of 9600.
	 */
	private void addOrMergeEntry(int type,int length) {
		int last = this.entryCount - 1;
		if(last >= 0 && this.entries[last][0] == type) {
			this.entries[last][1] += length;
		}
		else {
			this.addEntry(type,length);
		}
	}
	
	/** Add tape label.
	 *  @param label Descriptive label text.
	 */
	public final void addLabel(String label) {
		if(this.labelCount == this.labels.length) {
			this.labels = AppUtil.grow(this.labels,16);
		}
		labels[this.labelCount] = label;
		this.addEntry(0,this.labelCount);
		this.labelCount++;
	}
	
	/** Add tape title.
	 *  @param title Title text.
	 */
	public final void addTitle(String title) {
		if(this.titleCount == this.titles.length) {
			this.titles = AppUtil.grow(this.titles,16);
		}
		// Slots hold the title, subtitle, subindex and marker, in that order.
		this.titles[this.titleCount] = new String[4];
		this.titles[this.titleCount][0] = title;
		this.addEntry(1,this.titleCount);
		this.titleCount++;
	}
	
	/** Add subtitle to current title
	 *  @param subtitle Descriptive subtitle text.
	 */
	public final void appendSubtitle(String subtitle) {
		// Subtitle, subindex and marker always apply to the latest title and do nothing before the
		// first.
		if(this.titleCount == 0) return;
		if(this.titles[this.titleCount -1][1] == null) {
			this.titles[this.titleCount -1][1] = subtitle;
		}else {
			this.titles[this.titleCount -1][1] = new StringBuffer().append(this.titles[this.titleCount -1][1]).append(subtitle).toString();
		}
	}
	
	/** Set subindex text for current title.
	 *  @param subindex Segment index text.
	 */
	public final void setSubIndex(String subindex) {
		if(this.titleCount == 0) return;
		this.titles[this.titleCount -1][2] = subindex;
	}
	
	/** Set marker text for current title.
	 *  @param marker Marker text.
	 */
	public final void setMarker(String marker) {
		if(this.titleCount == 0) return;
		this.titles[this.titleCount -1][3] = marker;
	}
	
	private String recordName;
	private String recordType;
	private long recordStart;
	
	/** Start recording a data block; ignored while a record is open.
	 *  @param dataBlockName Data block name.
	 *  @param dataTypeName Data type name.
	 *  @param address Value stored with the block.
	 */
	public final void beginRecord(String dataBlockName,String dataTypeName,long address) {
		if(this.recordLength >= 0) return;
		this.recordLength = 0;
		recordName = dataBlockName;
		recordType = dataTypeName;
		recordStart = address;
	}
	
	private int recordLength;
	private int recordBuffer[];
	
	/** Append a byte to the open record; ignored when no record is open. */
	public final void write(int value) {
		if(recordLength == -1) return;
		if(recordLength == recordBuffer.length) recordBuffer = AppUtil.growInts(recordBuffer,32768);
		recordBuffer[recordLength++] = value;
	}
	
	/** Close the open record and store it as a data block unless it is empty.
	 *  @param dataBlockName Data block name.
	 */
	public final void endRecord(String dataBlockName) {
		if(recordLength == -1) return;
		int n = this.recordLength;
		// The record is closed before the empty check, so an empty record is dropped but still
		// ends the record.
		recordLength = -1;
		int[] block = new int[n];
		// The block is copied out so the shared recordBuffer can be reused by the next record.
		for(int i = 0;i < n;i++) block[i] = recordBuffer[i];
		if(n == 0) return;
		if(this.blockCount == this.dataBlocks.length) {
			this.dataBlocks = AppUtil.grow(this.dataBlocks,16);
			blockNames = AppUtil.grow(blockNames,16);
			blockTitles = AppUtil.grow(blockTitles, 16);
			blockSubtitles = AppUtil.grow(blockSubtitles,16);
			blockPositions = AppUtil.grow(blockPositions,16);
		}
		this.dataBlocks[this.blockCount] = block;
		// The block name comes from the argument. The name and type given to beginRecord become
		// the block's title and subtitle.
		this.blockNames[this.blockCount] = dataBlockName;
		this.blockTitles[this.blockCount] = recordName;
		this.blockSubtitles[this.blockCount] = recordType;
		if(recordType != null) {
			// share an equal type string already stored
			for(int b = 0; b < this.blockCount && recordType != blockSubtitles[b];b++)
				if(recordType.equals(blockSubtitles[b])) {
					this.blockSubtitles[this.blockCount] = this.blockSubtitles[b];
					break;
				}
		}
		this.blockPositions[this.blockCount] = recordStart;
		this.addEntry(7,this.blockCount);
		this.blockCount++;
	}
	
	/** Close the open record. */
	public final void close() {
		endRecord(null);
	}
	
	/** Add an index mark. */
	public final void addIndexMark(int length) {
		this.addEntry(2,length);
	}
	
	/** Add or extend a blank segment. */
	public final void addShortGap(int length) {
		this.addOrMergeEntry(3,blockLengthOrDefault(length));
	}
	
	/** Add or extend a space segment. */
	public final void addMediumGap(int length) {
		this.addOrMergeEntry(4,gapLengthOrDefault(length));
	}
	/** Add or extend a mark segment. */
	public final void addLongGap(int length) {
		this.addOrMergeEntry(5,leaderLengthOrDefault(length));
	}
	
	private int mode = -1;
	
	public final void setMode(int mode) {
		this.mode = mode;
		this.addEntry(6,mode);
	}
	
	public final void setModeFlags(int modeType,int mode) {
		if(mode == -1) mode = 0;
		// The speed code is forced to 5 while the data-bit and parity fields are kept. A -1 counts
		// as 0.
		this.mode = 5 | (mode & 0xfe0);
		this.addEntry(6,this.mode);
	}
	
	/**
	 * Sets the mode ('speed/frame') during loader/locker preparation
	 * @param speed         target baud rate or -1 for unspecified
	 * @param dataBits      target data bits or -1 for unspecified
	 * @param parity        target parity or -1 for unspecified
	 */
	public final void setFormat(int speed,int dataBits,int parity) {
		if(speed != -1 || dataBits != -1 || parity != -1) {
			if(speed == -1) speed = 0;
			if(dataBits == -1) dataBits = 0;
			if(parity == -1) parity = 0;
			// The mode layout is bits 0-4 for the speed code, bits 5-7 for the data-bit field and
			// bits 8-11 for the parity field. Each argument is masked into its field as given.
			// When all three are -1, -1 is stored.
			this.mode = (speed &0x1f) | (dataBits & 0xe0) | (parity & 0xf00);
		}else this.mode = -1;
		this.addEntry(6,this.mode);
	}
	
	/** Return the last mode set. */
	public final int getMode() { return this.mode; }
	
	/** Number of set bits in each byte value. */
	static final int bitCounts[] = new int[256];
	
	static {
		String[] markers = {
			"*LABEL","*TITLE","*INDEX","*BLANK","*SPACE","*MARK","*USART","*DATA"
		};
		
		int[] count = new int[] {
			0,1,1,2,1,2,2,3,
			1,2,2,3,2,3,3,4
		};
		
		// Each byte's count is the sum of its two nibbles. Example: 0xB5 gives 3 + 2 = 5.
		for(int i = 0; i < 256; i++)
			bitCounts[i] = count[i >>> 4] + count[i & 0x0F];
			
	}
	
	/** Format tape titles list.
	 *  @param titleIndex Title index number or -1 for all titles.
	 *  @param blockMask Mask of segment flags after which data block names are listed; 0 selects the indented layout.
	 *  @param footer [optional] Text appended below the selected title.
	 */
	public final String describeEntries(int titleIndex, int blockMask,String footer) {
		
		int latestTitle = -1;
		int width = AppUtil.digitCount(this.titleCount);

		int segmentFlags = 128;
		
		String titleMark;
		String prefix;
		
		if(blockMask == 0) {
			titleMark = "  #";
			prefix = "    ";
		}else {
			titleMark = "#";
			prefix = "  ";
		}
		
		StringBuffer text = new StringBuffer();
		
		
		// With titleIndex >= 0, latestTitle tracks the latest title, so entries before the selected
		// title are skipped and the loop ends at the next one. Labels appear only when titleIndex is
		// -1.
		for(int i = 0; i < this.entryCount; i++) {
			
			int ref = this.entries[i][1];
			
			if(titleIndex >= 0) {
				if(this.entries[i][0] == 1) {
					
					latestTitle = ref;
					
					if(ref > titleIndex) break;
					
				}
				if(latestTitle < titleIndex) continue;
				
			}
			
			switch(this.entries[i][0]) {
				case 0: // LABEL
					if(titleIndex == -1) text.append(this.labels[ref]).append('\n');
					break;
				case 1: // TITLE
					// Titles are numbered from 1 and padded to the digit width of titleCount.
					text.append(titleMark).append(AppUtil.pad(' ',ref+1,width)).append(" : ").append(this.titles[ref][0]).append('\n');
					if(ref == titleIndex) {
						if(this.titles[ref][1] != null) text.append(AppUtil.indent(this.titles[ref][1],prefix)).append('\n');
						if(footer != null) text.append(footer).append('\n');
					}
					segmentFlags |= 32;
					break;
				case 7: // DATA
					// segmentFlags collects the typeFlags bits of entries since the last data
					// block (128 at the start, plus 32 after a title). A block name is listed only
					// when one of those bits is in blockMask, so 0 lists none.
					if((segmentFlags&blockMask) > 0) {
						text.append("  ").append(this.blockNames[ref]).append('\n');
					}
					segmentFlags = 1;
					break;
				case 2: // INDEX
					segmentFlags |= 16;
					break;
				case 3: // BLANK
					segmentFlags |= 8;
					break;
				case 4: // SPACE
					segmentFlags |= 4;
					break;
				case 5: // MARK
					segmentFlags |= 2;
					break;
				default: // USART (set speed)
			}
		}
		
		
		return text.toString();
	}
	
	/**
	* describe all
	*/
	public final String describeAll(int value) {
		return describeEntries(-1,0,null);
	}
	/**
	* Extract unqualified titles list.
	 */
	public final String[] getTitles() {
		String[] list = new String[this.titleCount];
		for(int i = 0; i < this.titleCount; i++) list[i] = this.titles[i][0];
		return list;
	}
	
	private int typeAt(int index) { return this.entries[index][0]; }
	
	/** Return the next data byte, or the next output sample while prepared for playback.
	 */
	public final int read() {
		
		// When not loading, this returns raw data bytes. At the end of a block it steps to the
		// next data entry, summing gap lengths into gapLength and wrapping to the first entry with
		// status 0x80.
		if(!loading) {
			int b = this.dataBlocks[currentBlock][currentByte];
			currentByte++;
			if(currentByte == this.dataBlocks[currentBlock].length) {
				
				
				int n = this.entryPos+1;
				
				gapLength =  0;
				entryPos = n;
				
				while(true) {
					if(entryPos == entryCount) entryPos = 0;
					if(entryPos == 0) {
						currentTitle = 0;
						blockIndex = 0;
						currentBlock = 0;
						status |= 0x80;
					}
					if(stepEntry()) break;
					entryPos++;
				}
				
			}
			return b;
		}
			
		// The leader plays before anything else: a start value of N-1 yields N blank samples and
		// ends at -1.
		if(leaderRemaining >= 0) {
			leaderRemaining--;
			return this.source.blankLevel;
		}
		
		// remaining == -1 means the current entry is used up. Entries are then consumed, wrapping
		// to the start with status 0x80, until one produces samples. Title and speed entries leave
		// the labelled block to rebuild the timing and keep looping. Index, label and other
		// entries are skipped. A gap or data entry leaves the loop with waveIndex reset.
		if(this.remaining == -1) {
			
			while(true) {
			
				entryPos++;

				if(entryPos == entryCount) {
					entryPos = 0;
					currentTitle = 0;
					blockIndex = 0;
					status |= 0x80;
				}
				int arg = entries[entryPos][1];
				
				settings: {
					switch(this.entries[entryPos][0]) {
						case 1:
							// The title flag is raised here only if skipToBoundary has not already
							// raised it while looking ahead. The bit in sampleFlags is then set
							// again.
							currentTitle = arg; blockIndex = 0; status |= (0x20 & sampleFlags);
							sampleFlags |= 0x20;
							arg = -1; leaderRemaining = -1;
							break settings;
						case 2:
							status |= 0x10; continue;
						case 3:
							// Counts are stored minus one so that -1 marks the end. A zero-length
							// gap gives -1 and is skipped at once.
							status |= 0x08; remaining = this.source.timeForTicks(blockLengthOrDefault(arg)) - 1;
							if(remaining == -1) continue;
							skipToBoundary();
							break;
						case 4:
							status |= 0x04; remaining = this.source.spaceCycles(gapLengthOrDefault(arg)) - 1;
							if(remaining == -1) continue;
							skipToBoundary();
							break;
						case 5:
							status |= 0x02; remaining = this.source.markCycles(leaderLengthOrDefault(arg)) - 1;
							if(remaining == -1) continue;
							skipToBoundary();
							break;
						case 6:
							break settings;
						case 7:
							boundaryEntry = entryPos;			
							blockIndex++;
							currentBlock = arg;
							currentByte = 0;
							status |=  (0x01 & sampleFlags);
							sampleFlags |= 0x01;
							remaining = this.dataBlocks[currentBlock].length;
							loadNextFrame();
							break;
						default: continue;
					}
					
					waveIndex = 0;
					break;
				}
				// title or speed entry: apply the new speed/frame settings
				speedCode = valueOrZero(arg);
				setupBitTiming();
			}
		}
		
		int c = 0;
		switch(this.entries[entryPos][0]) {
			// A blank counts down once per sample. Space and mark count down once per full pass
			// through the space or mark wave.
			case 3: c = this.source.blankLevel; remaining--; break;
			case 4: c = this.source.spaceWave[waveIndex++];if(waveIndex == this.source.spaceWave.length) { waveIndex = 0; remaining--; } break;
			case 5: c = this.source.markWave[waveIndex++];if(waveIndex == this.source.markWave.length) { waveIndex = 0; remaining--; } break;
			default:
				// Each bit plays the waveform for its value repeatsPerBit times. After bitsLeft
				// bits the next byte is loaded.
				c = currentWaveform[waveIndex++];
				if(waveIndex == currentWaveform.length) {
					currentRepeatCount--;
					if(currentRepeatCount == 0) {
						bitsLeft--;
						if(bitsLeft == 0) {
							loadNextFrame();
						}
						else {
							frame >>>= 1;
							currentWaveform = this.source.bitWaves[frame & 1];
							currentRepeatCount = repeatsPerBit;
						}
					}
					waveIndex = 0;
				}
				break;
		}
		return c;
	}
	
	/**
	 * title is numbered from 1. This switches read() to data bytes and stops on the title's first
	 * data block. It fails if the title is absent or another title starts first.
	 */
	public final void seekTitle(int title) throws ContextualException {
		loading = false;
		if(blockCount == 0) fail("No Data");
		title--;
		int failed = 0;
		// seek title
		for(entryPos = 0; entryPos < entryCount; entryPos++) {
			if(this.entries[entryPos][0] == 1) {
				int ref = this.entries[entryPos][1];
				if(ref == title) break;
			}
		}
		if(entryPos != entryCount) {
			while(true) {
				if(entryPos == entryCount) { failed = 1; break; }
				if(stepEntry()) { failed = 0; break; }
				if(currentTitle != title) { failed = 1; break; }
				entryPos++;
			}
		}else failed = 1;
		if(failed != 0) {
			String minf = new StringBuffer("Title No.").append(title+1).toString();
			throw new ContextualException("Cassette", "Titlt/Data Not Found",minf);
		}
		
	}
	
	/** Apply the entry at the current position.
	 *  @return True if the entry is a data block.
	 */
	private boolean stepEntry() {
		int arg = entries[entryPos][1];
		switch(this.entries[entryPos][0]) {
			case 1:
				currentTitle = arg; blockIndex = 0; status |= 0x20; speedCode = -1; gapLength = 0; break;
			case 2: status |= 0x10; break;
			case 3: status |= 0x08; gapLength += blockLengthOrDefault(arg); break;
			case 4: status |= 0x04; gapLength += gapLengthOrDefault(arg); break;
			case 5: status |= 0x02; gapLength += leaderLengthOrDefault(arg); break;
			case 6: speedCode = valueOrZero(arg); break;
			case 7: blockIndex++; currentBlock = arg; currentByte = 0; status |= 0x01; return true;
			default: break;
		}
		return false;
	}
	
	/**
	 * This returns points signed samples holding the given number of cycles. negative starts at
	 * phase 0 instead of π, inverting the polarity.
	 */
	private static byte[] generateWave(int type,boolean negative,int points,int cycles) {

		byte[] wf = new byte[points];
		
		double phase = negative ? 0 : Math.PI;

		double dr = (Math.PI*2) * cycles / points;
		
		switch(type) {
			case 1:
				// square wave built from its first three odd harmonics
				for (int cur = 0; cur < points; cur += 1) {
					double point = 0;
					for (int step = 0; step < 3; ++step) {
						point += 1.0 / (2 * step + 1) * Math.sin(dr * (2 * step + 1) * cur + phase);
					}
					wf[cur] = (byte)(int)(point * 1.2732395447351628 * 90.17 - 128.0);
				}
				break;
			case 2:
				for (int cur = 0; cur < points; cur += 1) {
					wf[cur] = (byte)(int)(Math.sin(dr * cur + phase) * 127.0 - 128.0);
				}
				break;
			default:
				if(cycles == 0) {
					Arrays.fill(wf,(byte)-128);
				}else
				for(int cur = 0; cur < points; cur++) {
					double s = Math.sin(dr*cur + phase);
					byte x;
					// The output uses two fixed levels. Where the sine is near zero, the cosine's
					// sign picks the side.
					if(s < -0.01) x = 38; else if(s > 0.01) x = -37; else {
						double c = Math.cos(dr*cur + phase);
						if(c > 0) x = -37; else x = 38;
					}
					wf[cur] = x;
				}
				break;
		}
		
		return wf;
		
	}
	
	/**
	 * Example: with 48000 samples/s and speed 300 in the default case, quotient = round(48000/7200)
	 * = 7 and size = 14. Table 0 is one cycle over 14 samples and table 1 one cycle over 7. Table
	 * 2 shares table 0, and table 3 is two cycles over 14. Types 3 and 4 share table 1 as table 3.
	 */
	public static int[][] buildWaveTables(int type,int waveType,boolean negative,int sampleRate,int speed) {
		
		int size;
		int quotient;
		int oneCycles;
		
		switch(type) {
			case 1: quotient = (int)Math.round(sampleRate / (36.0 * speed)); size = quotient << 1; oneCycles = 2; break;
			case 2: quotient = (int)Math.round(sampleRate / (48.0 * speed)); size = quotient << 1; oneCycles = 2; break;
			case 3: size = (int)Math.round(sampleRate / (5.0 * speed)); quotient = (int)Math.round(sampleRate / (10.0 * speed)); oneCycles = 1; break;
			case 4: size = (int)Math.round(sampleRate / (24.0 * speed)); quotient = (int)Math.round(sampleRate / (12.0 * speed)); oneCycles = 1; break;
			default: quotient = (int)Math.round(sampleRate / (24.0 * speed)); size = quotient << 1; oneCycles = 2; break;
		}
		
		final byte waves[][] = new byte[4][];
		waves[0] = generateWave(waveType,negative,size,1);
		waves[1] = generateWave(waveType,negative,quotient,1);
		waves[2] = waves[0];
		waves[3] = oneCycles == 1 ? waves[1] : generateWave(waveType,negative,quotient << 1,2);
		
		// convert signed samples to unsigned values
		int[][] tables = new int[waves.length][];
		
		// Signed bytes become 0..255: -128 becomes 128, -37 becomes 219, and 38 stays 38.
		for(int i = 0; i < waves.length; i++) {
			byte wave[] = waves[i];
			tables[i] = new int[wave.length];
			for(int j = 0; j < tables[i].length; j++)
				tables[i][j] = wave[j] < 0 ? 0xFF & wave[j] : wave[j];
		}
		
		return tables;
	}

	private void loadNextFrame() {
		// This runs once more after the last frame's final bit. With no byte left it only drops
		// remaining to -1, and the next read() then moves on to the following entry.
		if(currentByte == this.dataBlocks[currentBlock].length) { remaining--; return; }
		frame = this.dataBlocks[currentBlock][currentByte++] & ((1 << dataBits) - 1);remaining--;
		
		if(this.parity >= 0) {
			frame |= ((this.parity + bitCounts[frame]) & 1) << dataBits;
		}
		
		if(currentByte == this.dataBlocks[currentBlock].length) {
			// last byte of the block: use the short stop when a mark follows
			boolean markFollows = false;
			int n = this.entryPos+1;
			while(n < this.entryCount) {
				if(this.entries[n][0] == 6) { n++; continue; }
				if(this.entries[n][0] == 5) markFollows = true;
				break;
			}
			// Only before a mark (speed entries between are skipped) does the last byte of a block
			// keep just its stop bit and drop the header bits.
			if(markFollows) {
				// Shifting left leaves a zero start bit at bit 0. bitsLeft is the number of bits
				// this frame sends, least significant first.
				frame = frame << 1 | shortStopMask;
				bitsLeft = shortFrameBits;
			} 
			else {
				frame = frame << 1 | stopMask;
				bitsLeft = frameBits;
			}
		} 
		else {
			frame = frame << 1 | stopMask;
			bitsLeft = frameBits;
		}
		currentWaveform = source.bitWaves[frame & 1];
		currentRepeatCount = this.repeatsPerBit;
	}
	
	/**
	 * This sums the length of the selected title (numbered from 1), starting with the initial
	 * leader and stopping at the next title. Entries before the selected title, speed entries
	 * included, are ignored.
	 */
	public final int estimateDuration(int title, ToneModulation source, int baud) {
		
		int selectedTitle = title - 1;
		baud = source.speedOf(baud);
		
		int length = source.timeForTicks(9600); // initial leader length
		int dataBits = 8;
		int parity = -1;
		int currentTitleIndex = 0;
		for(int i = 0; i < entryCount; i++) {
			int dataType = this.typeAt(i);
			int arg = this.entries[i][1];
			
			if(dataType == 1) {
				currentTitleIndex = arg;
				if(currentTitleIndex > selectedTitle) return length;
			}
			
			if(currentTitleIndex < selectedTitle) continue;
			
			switch(dataType) {
				case 1:
					arg = -1; break;
				case 3:
					length += source.timeForTicks(blockLengthOrDefault(arg)); continue;
				case 4:
					length += source.spaceLength(gapLengthOrDefault(arg)); continue;
				case 5:
					length += source.markLength(leaderLengthOrDefault(arg)); continue;
				case 6:
					break;
				case 7:
					length += source.encodedLength(this.dataBlocks[arg],dataBits,parity);
					
					boolean prefix = false;
					int n = i + 1;	
					while(n < entryCount) {
						if(this.typeAt(n) == 6) { n++; continue; }
						if(this.typeAt(n) == 5) prefix = true;
						break;
					}
					// Before a mark the last byte goes without header bits (see loadNextFrame),
					// so the header duration is taken off to match.
					if(prefix) length -= source.headerDuration();
					continue;
				default: continue;
			}
			
			// title or speed entry: apply the new speed/frame settings
			int settings = valueOrZero(arg);
			source.selectSpeed(settings,baud);
			dataBits = dataBitsCode(settings);
			parity = parityCode(settings);
		}
		return length;
	
	}
	
	public final void prepare(int title,ToneModulation source,int baud) throws ContextualException {
	
		this.loading = true;
		this.source = source;
		speedFactor = source.speedOf(baud);
		
		if(blockCount == 0) fail("No Data");
		
		int titleNo = -1;
		int blockNo = 0;
		int groupNo = -1;
		
		this.groupStart = new int[entryCount];
		this.groupTitle = new int[entryCount];
		this.groupCount = new int[entryCount];
		this.groupIndex = new int[entryCount];
		
		// number titles, data blocks and entry groups
		for(int i = 0; i < entryCount; i++) {
			int entryType = entries[i][0];
			if(entryType == 1) { titleNo++; groupNo++; blockNo = 0; }
			else if(entryType == 7) { if(blockNo > 0) groupNo++; blockNo++; }
			this.groupTitle[i] = titleNo == -1 ? 0 : titleNo;
			this.groupCount[i] = blockNo;
			this.groupIndex[i] = groupNo == -1 ? 0 : groupNo;
		}
				
		// link each entry to the start of its group
		int start = 0;
		int pending = 0;
		// entryCount is at least 1 here, because a tape without data blocks has already failed.
		int titleDepth = groupIndex[entryCount-1];
		for(int entryNo = entryCount-1; entryNo >= 0; entryNo--) {
			int currentType = entries[entryNo][0];
			if(currentType == 7) {
				this.groupStart[entryNo] = start;
				pending = 1;
			}else {
				int savedField = groupCount[entryNo] + pending;
				if(savedField == 0) savedField = 1;
				groupCount[entryNo] = savedField;
				if(titleDepth != groupIndex[entryNo]) {
					titleDepth = groupIndex[entryNo];
					start = entryNo + 1;
				}
				groupStart[entryNo] = start;
				// The mask 0xbc selects the title, index, blank and space weights. A mark, label
				// or speed entry keeps the pending data block.
				if((typeFlags[currentType] & 0xbc) != 0)
					pending = 0;
			}
		}
		
		// seek title
		sampleFlags = 255;
		int target = title - 1;
		entryPos = 0;
		while(entryPos < entryCount) {
			if(entries[entryPos][0] != 1 || entries[entryPos][1] != target) {
				entryPos++;
				continue;
			}
			currentTitle = entries[entryPos][1];
			blockIndex = 0;
			status |= 0x20;
			speedCode = valueOrZero(-1);
			setupBitTiming();
			break;
		}
		boolean seekFailed;
		if(entryPos == entryCount) seekFailed = true;
		else {
			// stop is the first blank, space, mark or data entry after the selected title,
			// wrapping to the start. The title's own weight lacks those bits.
			int stop = entryPos;
			while((typeFlags[entries[stop][0]] & 0x0F) == 0) {
				stop++;
				if(stop == entryCount) stop = 0;
			}
		
			// replay entries up to the first blank, space, mark or data segment
			do {
				entryPos++;
				if(entryPos == entryCount) {
					entryPos = 0; currentTitle = 0; blockIndex = 0; status |= 0x80;
				}
				int arg = entries[entryPos][1];
				switch(entries[entryPos][0]) {
					// A title resets the speed code to 0 before the timing is rebuilt.
					case 1:
						currentTitle = arg; blockIndex = 0; status |= 0x20; arg = -1;
						// falls through
					case 6:
						speedCode = valueOrZero(arg);
						setupBitTiming(); break;
					case 2: status |= 0x10; break;
					case 3: status |= 0x08; remaining = this.source.timeForTicks(blockLengthOrDefault(arg)) - 1; break;
					case 4: status |= 0x04; remaining = this.source.spaceCycles(gapLengthOrDefault(arg)) - 1; break;
					case 5: status |= 0x02; remaining = this.source.markCycles(leaderLengthOrDefault(arg)) - 1; break;
					case 7:
						blockIndex++; currentBlock = arg; status |= 0x01;
						remaining = dataBlocks[currentBlock].length; break;
					default: break;
				}
			} while(entryPos != stop);
			currentByte = 0;
			waveIndex = 0;
			
			// Starting on data loads its first byte now. Starting on a gap looks ahead to the next
			// boundary instead.
			if(entries[entryPos][0] == 7) { boundaryEntry = entryPos; loadNextFrame(); }
			else {
				skipToBoundary();
			}
		
			// Every playback starts with a blank leader of timeForTicks(9600) samples.
			leaderRemaining = this.source.timeForTicks(9600) - 1;
			seekFailed = false;
		}
		if(seekFailed) {
			String minf = new StringBuffer("Title No.").append(title).toString();
			throw new ContextualException("Cassette", "Titlt/Data Not Found",minf);
		}
	}
	
	/**
	 * This scans ahead to the next data entry, or to the next title once the data flag is set,
	 * wrapping with status 0x80. A title or data flag raised here clears the matching sampleFlags
	 * bit, so read() does not raise it again on reaching that entry. The loop needs at least one
	 * data entry to end.
	 */
	private void skipToBoundary() {
		boundaryEntry = entryPos;
		arg: {
			while(true) {
				boundaryEntry++;
				if(boundaryEntry == entryCount) { boundaryEntry = 0; status |= 0x80; } 
				switch(this.entries[boundaryEntry][0]) {
					case 1:
						status |= (0x20 & sampleFlags); sampleFlags &= (~0x20);
						if((status & 0x01) != 0) break arg;
						continue;
					case 7:
						status |= (0x01 & sampleFlags); sampleFlags &= (~0x01);
						break arg;
					default: continue;
				}	
			}
		}
	}
	
	private int shortStopMask;
	private int bitsLeft;
	private int waveIndex;
	private int stopMask;
	private int dataBits;
	private int[] currentWaveform;
	private int currentRepeatCount;
	private int repeatsPerBit;
	
	private int[] groupStart;
	private ToneModulation source;
	private int boundaryEntry;
	private int[] groupTitle;
	private int[] groupCount;
	private int[] groupIndex;
	
	private int parity;
	
	/** Derive repeats per bit and frame layout from the current speed code. */
	private void setupBitTiming() {
		repeatsPerBit = source.selectSpeed(speedCode,speedFactor);
		dataBits = dataBitsCode(speedCode);
		parity = parityCode(speedCode);
		
		int headerBits = source.headerBits();
		
		// start bit, data bits, optional parity bit and one stop bit
		shortFrameBits = 1 + dataBits + (parity == -1 ? 0 : 1) + 1;
		// The format's header bits follow the stop bit in every frame except the last one before a
		// mark.
		frameBits = shortFrameBits + headerBits;
		shortStopMask = 0;

		int i;
		// This loop runs once and sets only bit shortFrameBits-1, the stop bit. Example: 8 data
		// bits with no parity give shortFrameBits = 10 and shortStopMask = 0x200; with two header
		// bits, frameBits = 12 and stopMask = 0xE00.
		for(i = shortFrameBits - 1; i < shortFrameBits; i++) {
			shortStopMask |= 1 << i;
		}
		stopMask = shortStopMask;
		for(; i < frameBits; i++) {
			stopMask |= 1 << i;
		}
	}
	
	
	private int frameBits;
	private int shortFrameBits;
	
	
}
