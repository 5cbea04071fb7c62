/*
 * Turns a machine-language file, a raw data file or a 1024-byte TK-80 image into cassette records
 * through CassetteTape, and writes 8-bit mono WAV headers. Each static writer checks the file
 * length and range, builds a tab-separated entry string, opens a buffered stream and hands it to a
 * body method that skips to the start offset and writes gaps and records; the finally block closes
 * the tape and then the stream on every path. An instance loads a whole file into an int array
 * with a single cursor that every read, search and checksum method advances. Reads past the end
 * give -1, and the boolean checks return true on mismatch or end of data, false on success.
 */
package hal8999.cassette;

import hal8999.core.AppUtil;
import hal8999.core.ContextualException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lombok.SneakyThrows;

/**
 *<code>BinReader</code> provides methods to convert
 *machine language file and high speed data file to cassette image.
 *<p>
 *An instance is a special <code>RandomAccessFile</code> with checksum support.
 */
public class BinReader {

    
//-------------------------------------------------------------
//-- machine language -----------------------------------------
//-------------------------------------------------------------

    private static void fail(String msg) throws ContextualException {
        // Failures raised in writeBinBody are caught in writeBinFile and rethrown with the file
        // attached.
        throw new ContextualException("BinUtil",msg);
    }

    /**
     *If <code>addr</code> is <code>-1</code>, the start and end
     *addresses are read from the first four bytes of the data.<br>
     *<code>begin</code> / <code>end</code> of <code>-1</code>
     *specify start / end of whole file. 
     *@param tape <code>CassetteTape</code> object
     *@param file <code>File</code> object to make tape file from
     *@return title of made tape file
     *@exception ContextualException
     */
    public static String writeBinFile(CassetteTape tape, File file, long begin, long end, int addr, String title) throws ContextualException {

        BufferedInputStream bif=null;
        long size;
        // A length of zero covers both an empty file and one that does not exist.
        if((size=file.length())==0L)
        
	    // file not found or blank file 
	    throw new ContextualException("BinUtil","No Data / File Not Found",file);
        
        // the title is optional
        boolean noName=(title==null)||title.equals("");
        // code stays null without a title, and writeBinBody then writes no name record.
        int[] code=null; 
        if(!noName) {
            try {
                // Six codes are needed because writeBinBody writes code[0] to code[5].
                code=AppUtil.toCharCodes(title,6,32);
            } catch(NumberFormatException e) {
                throw new ContextualException("BinUtil",e);
            }
        }

        // if -1: all bytes of file
        if(begin==-1L) begin=0L;
        // Only end is clamped to the file size; begin is used as given.
        if(end==-1L) end=size;
        else if(end>size) end=size;
        
        // build files entry
        String name=file.getParent();
        // The end offset is shown inclusive (end-1), and the start is also listed whenever the end
        // is, so a range such as 0x10 to 0x1FF appears as two hex fields.
        String title2="*BIN\t"+file.getName()+
                        ((begin==0L&&end==size)?"":("\t0x"+Long.toHexString(begin).toUpperCase()))+
                        ((end==size)?"":("\t0x"+Long.toHexString(end-1L).toUpperCase()))+
                        ((addr==-1)?"":("\taddress=0x"+AppUtil.toHex(addr,2)))+
                        (noName?"":("\tname="+title));
        
        try {
            bif=new BufferedInputStream(new FileInputStream(file));
            return writeBinBody(tape,bif,begin,end,addr,code,title2,name);
        } catch(IOException e) {
            throw new ContextualException("BinUtil",e,file);
        } catch(ContextualException e) {
            throw new ContextualException(e,file);
        } finally {
            // The tape is closed before the stream, on success or failure.
            tape.close();
            if(bif!=null)
                try{ bif.close(); }catch(IOException e){ AppUtil.logError("BinUtil",e); }
        }
    }
    
    private static String writeBinBody(CassetteTape tape, BufferedInputStream bif, long begin, long end, int addr, int[] code, String title2, String name) throws ContextualException,IOException {

        // skip
        for(long ptr=0L;ptr<begin;ptr++) bif.read();
        // limit is one past the last address written.
        int bot,top,len,limit;
        if(addr==-1) {
            // no address specified: start and end address are read from the data
            if((bot=bif.read())==-1) fail("Bad BIN File");
            if((top=bif.read())==-1) fail("Bad BIN File");
            addr=bot|(top<<8);
            if((bot=bif.read())==-1) fail("Bad BIN File");
            if((top=bif.read())==-1) fail("Bad BIN File");
            // len is the number of data bytes left in the range once the four header bytes are
            // removed.
            len=(int)(end-begin-4L);
            // The second header word is an exclusive end, so the span is end minus start, and
            // equal words mean 0x10000. Data past the span is left off: start 0x8000, end 0x9000
            // and 0x1010 data bytes give excess 0x10 and limit 0x9000. Fewer bytes than the span
            // give a negative excess, and the read past the data fails.
            int excess=len-(((((top<<8)|bot)-1-addr)&0xffff)+1);
            limit=addr+len-excess;
        } else {
            // With an explicit address, the whole range is data, so address 0xC000 with 0x200
            // bytes gives limit 0xC200.
            limit=addr+(int)(end-begin);
        }

        tape.addMediumGap(-1);
        tape.addLongGap(-1);
        tape.setMode(-1);
        tape.beginRecord(title2,name,-1L);
            // A name record holds three bytes of 36 and then the six title codes. It is closed by
            // its own endRecord and a gap of 480, and the data then starts a second record whose
            // entry is prefixed with "//".
            if(code!=null) {
                for(int i=0;i<3;i++) tape.write(36);
                for(int i=0;i<6;i++) tape.write(code[i]);
                tape.endRecord(CassetteTape.formatTitleWith("MONITOR",-1,CassetteTape.bracket(AppUtil.fromCharCodes(code))));
                tape.addLongGap(480);
                tape.beginRecord("//\t"+title2,name,-1L);
            }
            int sum,tmp,tmp2;
            // Address block: ':' and then the high and low address bytes. The check byte is their
            // negated sum, so the three bytes add to zero mod 256; for 0x8000 it is 0x80.
            tape.write(':');
            tmp2=-(top=(addr>>>8)); // high
            tape.write(top);
            sum=tmp2-(top=(addr&0x00ff)); // low
            tape.write(top);
            tape.write((sum&0x00ff));
            // The loop step uses len as set inside the body, so each block is at most 255 bytes:
            // 0x1000 bytes become 16 blocks of 255 and one of 16. When limit is not above addr, no
            // data block is written.
            for(int ptr=addr;ptr<limit;ptr+=len) {
                if((len=limit-ptr)>255) len=255;
                tape.write(':');
                tape.write(len); // length
                sum=0;
                for(int i=0;i<len;i++) {
                    tmp=bif.read(); if(tmp==-1) fail("Bad BIN File");
                    // Each block's check byte is the low byte of the sum of the inverted data
                    // bytes, the rule that verifyInvSum checks.
                    sum+=(tmp^0x00ff);
                    tape.write(tmp);
                }
                tape.write((sum&0x00ff));
            }
            // ':' followed by a zero length byte and a zero byte closes the data blocks.
            tape.write(':');
            tape.write(0x00);
            tape.write(0x00);
            // The record title shows the inclusive address range, and a wider form of the last
            // address is added when limit passes 0xFFFF.
            title2=AppUtil.toHex(addr,2)+"-"+AppUtil.toHex(limit-1,2);
            if(limit>0xffff) title2+="("+AppUtil.toHex(limit-1,3)+")";
        tape.endRecord(CassetteTape.formatTitleWith("MONITOR",-1,CassetteTape.bracket(title2)));
        tape.addLongGap(-1);
        tape.addMediumGap(-1);
        tape.addShortGap(-1);
        return "["+title2+"]";
    }

//-------------------------------------------------------------


    final long size;
    /**
     * data holds each file byte as a value from 0 to 255, and pos is the shared cursor.
     */
    final int[] data;
    int pos;

    /**
     * SneakyThrows lets an IOException from opening, reading or closing leave the constructor
     * without a throws clause.
     */
    @SneakyThrows
    BinReader(File file) {
	size=file.length();
        BufferedInputStream bif=null;
        try {

            bif = new BufferedInputStream(new FileInputStream(file));
	    // The long size is cast to int, so the whole file must fit in one array.
	    data = new int[(int)size];
            for(int i=0;i<data.length;i++) {
                data[i] = bif.read();
            }
	
        } finally {
            if (bif!=null) 
		try { bif.close(); }
                catch(IOException e){ throw e; }
        }
    }
    
    /**
     * No bounds check is made here; a cursor at or past size makes read return -1.
     */
    void seek(long pos) { this.pos=(int)pos; }
    long getFilePointer() { return pos; }
    int read() {
	if(pos<size) {
	    return data[pos++];
	} else {
	    return -1;
	}
    }

    /**
     * The first byte is the low byte, so bytes 0x00 0x80 give 0x8000.
     */
    int readWordLE() {
        // if invalid,return -1
        int lo,hi;
        if((lo=read())==-1) return -1;
        if((hi=read())==-1) return -1;
        return lo|(hi<<8);
    }

    /**
     * The first byte is the high byte, so bytes 0x3A 0x00 give 0x3A00.
     */
    int readWordBE() {
        // if invalid,return -1
        int lo,hi;
        if((lo=read())==-1) return -1;
        if((hi=read())==-1) return -1;
        return hi|(lo<<8);
    }

    /**
     * The cursor moves only when the current byte equals expect; otherwise nothing is consumed.
     */
    void skipByte(int expect) {
	if(pos<size) {
	    if(data[pos]==expect) {
		pos++;
	    }
	}
	return;
    }

    /**
     * The read that ends the loop also consumes the first nonzero byte, so the cursor ends one
     * past it. The argument is ignored.
     */
    int countZeroRun(int dummy) {
	int len=0;
	while(read()==0) {
	    len++;
	}
	return len;
    }

    /**
     * The count stops at 17 without a further read, thanks to the short-circuit. A shorter run
     * consumes the byte that ended it, and both arguments are ignored.
     */
    int countShortZeros(int expect, int thre) {
	int len=0;
	while(len<17 && read()==0) len++;
	return len;
    }

    int checksumInv8(int len, int dummy) {
        return sumInvBytes(len,0,0x00ff);
    }
    
    /**
     * ~tmp is -tmp-1, so after masking to 8 bits each term equals tmp^0xff. Bytes 0x01 and 0x02
     * give 0xFB, and the result is -1 only when the data runs out.
     */
    int sumInvBytes(int len, int sum, int mask) {
        while(len-->0) {
            int tmp=read();
            if(tmp==-1) return -1;
            sum+=~tmp;
        }
        return sum&mask;
    }
    
    /**
     * A plain byte sum kept to 16 bits.
     */
    int checksum16(int len, int dummy) {
        return sumBytes(len,0,0x0000ffff);
    }
    
    int sumBytes(int len, int sum, int mask) {
        while(len-->0) {
            int tmp=read();
            if(tmp==-1) return -1;
            sum+=tmp;
        }
        return sum&mask;
    }
    
    /**
     * The result is the negated sum, so the bytes plus the result add to zero mod 256.
     */
    int checksum8(int len, int dummy) {
        return subtractBytes(len,0,0x000000ff);
    }
    
    int subtractBytes(int len, int sum, int mask) {
        while(len-->0) {
            int tmp=read();
            if(tmp==-1) return -1;
            sum-=tmp;
        }
        return sum&mask;
    }
    
    int xorHeader(int dummy) {
	return xorBytes(18, 0);
    }

    /**
     * Starting from 0, a XOR of bytes stays within 0 to 255, so -1 can only mean end of data.
     */
    int xorBytes(int len, int sum) {
        while(len-->0) {
            int tmp=read();
            if(tmp==-1) return -1;
            sum^=tmp;
        }
        return sum;
    }
    
    /**
     * The sense is inverted: true means the byte did not match.
     */
    boolean test(int expect) {
	if(read()!=expect) return true;
	return false;
    }

    /**
     * Reading stops at the first mismatch, leaving the cursor just past it.
     */
    boolean matchesRun(int expect,int len) {
	while(len-->0) {
	    if(read()!=expect) return true;
	}
	return false;
    }

    boolean matchesWord(int expect) {
	if(readWordLE()!=expect) return true;
	return false;
    }

    /**
     * The bytes must be ':' (0x3A) and then 0x00, the pair that opens writeBinBody's closing
     * block.
     */
    boolean matchesSignature(int dummy) {
	if(readWordBE()!=0x3a00) return true;
	return false;
    }

    boolean matchesBytes(int[] expects) {
        for(int i=0;i<expects.length;i++) {
            if(read()!=expects[i]) return true;
        }
        return false;
    }
    
    /**
     * The cursor moves even past the end. Landing exactly on size still returns false.
     */
    boolean skipBytes(int len) {
        pos+=len;
        if(pos>size) return true; // end of file
        return false;
    }

    /**
     * Values are compared for equality with mask. The cursor ends just after the len-th matching
     * value in a row, and true means the data ran out first.
     */
    boolean findRun(int mask,int len) {
	int count=0;
	int c;
	while(true) {
	    if((c=read())==mask) {
		count++;
	    } else {
		if(c==-1) {
		    return true;
		} else {
		    count=0;
		}
	    }
	    if(count>=len) break;
	}
	return false;
    }

    /**
     * Bytes are subtracted until two 0xFF bytes in a row, which are subtracted too. The check
     * passes when the total is zero mod 256, and len is ignored.
     */
    boolean verifyBlockChecksum(int len, int dummy, int sum) {
        int cnt=0;
        int tmp;
        while(true) {
            tmp=read();
            sum-=tmp;
            if(tmp==0xff) ++cnt;
            else if(tmp==-1) return true;
            else cnt=0;
            if(cnt==2) break;
        }
        sum&=0x00ff;
        if(sum!=0) return true;
        return false;
    }

    /**
     * The byte after len data bytes must equal the low byte of sum plus the inverted bytes. A
     * missing check byte reads as -1 and never matches.
     */
    boolean verifyInvSum(int len, int sum) {
        while(len-->0) {
            int tmp;
            if((tmp=read())==-1) return true;
            sum+=~tmp;
        }
        if(read()!=(sum&0x00ff)) return true;
        return false;
    }
    
    boolean verifySum(int len) {
	return verifySum(len,0);
    }

    boolean verifySum(int len, int sum) {
        while(len-->0) {
	    int tmp;
            if((tmp=read())==-1) return true;
            sum+=tmp;
        }
        if(read()!=(sum&0x00ff)) return true;
        return false;
    }
    
    boolean verifyDiffSum(int len) {
	return verifyDiffSum(len,0);
    }

    /**
     * The check byte is the negated sum, so with sum 0 and len 2 this accepts the address block
     * written by writeBinBody.
     */
    boolean verifyDiffSum(int len, int sum) {
        while(len-->0) {
            int tmp;
            if((tmp=read())==-1) return true;
            sum-=tmp;
        }
        if(read()!=(sum&0x00ff)) return true;
        return false;
    }
    
    boolean verifyXor(int len) {
        return verifyXor(len,0);
    }

    boolean verifyXor(int len,int sum) {
        while(len-->0) {
            int tmp;
            if((tmp=read())==-1) return true;
            sum^=tmp;
        }
        if(read()!=sum) return true;
        return false;
    }

    /**
     * The check byte must be the complement of the XOR, meaning tmp equals cksum^0xFF.
     */
    boolean verifyXorComplement(int len, int cksum, int dummy) {
        while(len-->0) {
            int tmp;
            if((tmp=read())==-1) return true;
            cksum^=tmp;
        }
        int tmp;
        if((tmp=read())==-1) return true;
        if((tmp^cksum^0x00ff)!=0) return true;
        return false;
    }

    /**
     *@param pat pattern. the negative values are taken as
     *captures.
     */
    boolean findPattern(long begin, long end, int[] pat, int[] capt){
        // Each start from begin is tried in turn, and the last one tried is end minus the pattern
        // length. A negative entry -k matches any byte and stores it in capt[k-1], so {0x3A,-1,-2}
        // captures the two bytes after ':'. On success the cursor sits just past the match, and
        // captures from failed attempts are not cleared.
        int val;
        loop: while(begin<(end-(pat.length-1))) {
            seek(begin++);
            for(int i=0; i<pat.length; i++) {
                if((val=read())==pat[i]) {
                    continue;
                } else if(pat[i]>=0) {
                    continue loop;
                } else {
                    capt[-1-pat[i]]=val;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only uppercase digits are accepted, so lowercase hex counts as invalid.
     */
    private static final String HEXDIGIT="0123456789ABCDEF";
    
    /**
     * Two ASCII digits make one byte, so "3F" gives 0x3F.
     */
    int readHexByte() {
        // if invalid,return -1
        int tmp,hi,lo;
        if((tmp=read())==-1) return -1;
        if((hi=HEXDIGIT.indexOf(tmp))==-1) return -1;
        if((tmp=read())==-1) return -1;
        if((lo=HEXDIGIT.indexOf(tmp))==-1) return -1;
        return(hi<<4)|lo;
    }
    
    /**
     * At least one digit is always read, even when len is zero or less; "8000" with len 4 gives
     * 0x8000.
     */
    int readHexValue(int len) {
        // if invalid,return -1
        int tmp,value;
        if((tmp=read())==-1) return -1;
        if((value=HEXDIGIT.indexOf(tmp))==-1) return -1;
        while(--len>0) {
            if((tmp=read())==-1) return -1;
            if((tmp=HEXDIGIT.indexOf(tmp))==-1) return -1;
            value=(value<<4)|tmp;
        }
        return value;
    }
    
    /**
     * Decoded bytes are subtracted from sum, and the next digit pair must be the low byte: 0x10
     * and 0x20 from 0 expect "D0".
     */
    boolean verifyHexChecksum(int len, int sum) {
        while(len-->0) {
            int tmp;
            if((tmp=readHexByte())==-1) return true;
            sum-=tmp;
        }
        if(readHexByte()!=(sum&0x00ff)) return true;
        return false;
    }




//-------------------------------------------------------------
//-- high-speed data ------------------------------------------
//-------------------------------------------------------------
    
    public static String writeDatFile(CassetteTape tape, File file, long begin, long end) throws ContextualException {
        // Only IOException is caught, since writeDatBody raises no ContextualException.
        BufferedInputStream bif=null;
        long size;
        if((size=file.length())==0L)
	    throw new ContextualException("DatUtil","No Data / File Not Found",file);
        if(begin==-1L) begin=0L;
        if(end==-1L) end=size;
        else if(end>size) end=size;
        if(end<=begin) 
	    throw new ContextualException("DatUtil","Illegal Parameter","Start : "+begin+"\nEnd : "+(end-1L),file);
        String name=file.getParent();
        String title=file.getName();
        
        try {
            bif=new BufferedInputStream(new FileInputStream(file));
            return writeDatBody(tape,bif,begin,end,title,name);
        } catch(IOException e) {
            throw new ContextualException("DatUtil",e,file);
        } finally {
            tape.close();
            if(bif!=null)
                try{ bif.close(); }catch(IOException e){ AppUtil.logError("DatUtil",e); }
        }
    }
    
// CMT --- normal file / CMT extension --------------------------------------------------
    
    static String writeDatBody(CassetteTape tape, BufferedInputStream bif, long begin, long end, String title, String name) throws IOException {
        
        // The mode already set on the tape is read here rather than set. The record is also given
        // the start offset, where the other writers pass -1.
        int mode=tape.getMode();
        // A name that already ends in .cmt, in any case, is used as the entry unchanged.
        tape.beginRecord(((title.toLowerCase().endsWith(".cmt"))?title:("*CMT\t"+title)),name,begin);
            
            // skip
            for(long ptr=0L;ptr<begin;ptr++) bif.read();
            
            int code;
            
            int[][] code2 = TapeLoader.newRecordBuffers();
            int[] topbuf = code2[0];
            // hdsize counts how many leading bytes were kept in the first buffer, up to its
            // length, for TapeLoader.formatRecordTitle.
            int hdsize=0;
            
            for(long ptr=begin;ptr<end;ptr++) {
                code=bif.read();
                tape.write(code);
                if(hdsize<topbuf.length) topbuf[hdsize++]=code;
            }
            
            tape.endRecord(TapeLoader.formatRecordTitle(code2,hdsize,(int)(end-begin),mode,title));
            return "";
    }
//    
//-------------------------------------------------------------

//-------------------------------------------------------------
//-- TK-80 ----------------------------------------------------
//-------------------------------------------------------------

     public static String writeTk8File(CassetteTape tape, File file) throws ContextualException {
         BufferedInputStream bif=null;
         long size;
         String title;
         // Only files of exactly 1024 bytes are accepted, matching the 0x8000 to 0x83FF range
         // written below.
         if((size=file.length())!=1024L)
	     throw new ContextualException("Tk8Util","Bad TK8 File",file);
         String name=file.getParent();
         title="*TK8\t"+file.getName();
         
         try {
             bif=new BufferedInputStream(new FileInputStream(file));
             
             return writeTk8Body(tape,bif,title,name);
         } catch(IOException e) {
             throw new ContextualException("Tk8Util",e,file);
         } catch(ContextualException e) {
             throw new ContextualException(e,file);
         } finally {
             tape.close();
             if(bif!=null)
                 try{ bif.close(); }catch(IOException e){ AppUtil.logError("Tk8Util",e); }
         }
     }
    
    static String writeTk8Body(CassetteTape tape, BufferedInputStream bif, String title, String name) throws ContextualException,IOException {
        
        tape.addLongGap(19200);
        tape.setMode(1);
        tape.beginRecord(title,name,-1L);
            tape.write(0x80); // start address
            tape.write(0x00);
            tape.write(0x83); // end address
            tape.write(0xff);
            
            // sum starts at minus the header bytes (0x202) and adds each inverted data byte. For
            // all-zero data the 1024 terms of 0xFF sum to 0 mod 256, so the check byte is 0xFE.
            int sum=-(0x80+0x83+0xff), tmp;
            for(int i=0x8000;i<0x8400;i++) {
                tmp=bif.read();
                sum+=tmp^0x00ff;
                tape.write(tmp);
            }
            tape.write(sum&0xff);
        tape.endRecord(CassetteTape.formatTitleWith("TK-80:MONITOR",1,CassetteTape.bracket("8000-83FF")));
        tape.addLongGap(-1);
        return "[TK-80:MONITOR]";
    }
//
//-------------------------------------------------------------



//-------------------------------------------------------------
//-------------------------------------------------------------


    public static void writeWavHeader(BufferedOutputStream wof,int sampleRate,int len) throws IOException {
        // 44byte wave header, len is the size of the data chunk
        writeLittleEndian(wof,0x46464952,4); // RIFF
        // The RIFF size counts the 36 header bytes after the first eight plus the data, so 48000
        // data bytes give 48036.
        writeLittleEndian(wof,len+36,4);     // file len - 8
        writeLittleEndian(wof,0x45564157,4); // WAVE
        writeLittleEndian(wof,0x20746d66,4); // fmt_
        writeLittleEndian(wof,16,4);         // len=16
        writeLittleEndian(wof,1,2);    // data Type = 1
        writeLittleEndian(wof,1,2);    // Mono (1Channel)
        writeLittleEndian(wof,sampleRate,4);  // Sampling Rate
        // The byte rate equals the sample rate because one mono 8-bit sample is one byte.
        writeLittleEndian(wof,sampleRate,4);  // Byte / sec.
        writeLittleEndian(wof,1,2);    // Data size / 1sample
        writeLittleEndian(wof,8,2);    // Sampling bit
        writeLittleEndian(wof,0x61746164,4); // data
        writeLittleEndian(wof,len,4);
    }

    /**
     * The lowest byte goes first, so 16 with four bytes writes 0x10 0x00 0x00 0x00; bytes beyond
     * the count are dropped.
     */
    public static void writeLittleEndian(BufferedOutputStream wof,int value,int bytes) throws IOException {
        for(int i=0;i<bytes;i++) {
            wof.write(value&0xff);
            value>>>=8;
        }
    }
    
}
