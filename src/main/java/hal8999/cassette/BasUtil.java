package hal8999.cassette;

import hal8999.core.AppUtil;
import hal8999.core.ContextualException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 *<code>BasUtil</code> provides methods to convert 
 *BASIC files to cassette image.
 *@version 6.1.1
 */
public final class BasUtil {

    private static void fail(String msg) throws ContextualException {
        throw new ContextualException("BasUtil",msg);
    }


/**
 *@param tape <code>CassetteTape</code> object
 *@param file <code>File</code> object to make tape file from
 *@return title of made tape file
 *@exception ContextualException
 */
    public static String writeBasFile(CassetteTape tape, File file, long begin, String title, int comment, boolean copyAll) throws ContextualException {
        BufferedInputStream bif=null;
        long end;
        
        if((end=file.length())==0L) 
	    throw new ContextualException("BasUtil","No Data / File Not Found",file);
        
        boolean noName=(title==null)||title.equals("");
        // The default name goes only to tape; noName keeps it out of the entry line.
        if(noName) title="j80";
        int[] code;
        try {
            // Six values are needed, since writeBasBody writes code[0] to code[5].
            code = AppUtil.toCharCodes(title,6,0);
        } catch(NumberFormatException e) {
            throw new ContextualException("BasUtil",e);
        }
        if(begin==-1L) begin=0L;
	// end is the file length, so begin must leave at least one byte. The message shows the last
	// byte offset.
	if(end<=begin) 
	    throw new ContextualException(
		"BasUtil","Illegal Parameter",
		"Start : "+begin+"\nEnd : "+(end-1L),file
	    );
        
        String name=file.getParent();
        String title2="*BAS\t"+file.getName()+
                        ((begin==0L)?"":("\t0x"+Long.toHexString(begin).toUpperCase()))+
                        (noName?"":("\tname="+title))+
                        ((comment==-1)?"":("\trem="+comment))+
                        (copyAll?"\t-all":"");
        
        try {
            bif=new BufferedInputStream(new FileInputStream(file));
            return writeBasBody(tape,bif,begin,code,comment,copyAll,title2,name);
        } catch(IOException e) {
            throw new ContextualException("BasUtil",e,file);
        } catch(ContextualException e) {
            throw new ContextualException(e,file);
        } finally {
            // The tape is closed whether or not the write succeeded.
            tape.close();
            if(bif!=null)
                try{ bif.close(); }catch(IOException e){ AppUtil.logError("BasUtil",e); }
        }
    }
    
    /** number of bytes following the token (CmtWriter skips them the same way) */
    static int operandLength(int token) {
        switch(token) {
        case 0x0b: case 0x0c:
            return 2;
        case 0x0d: case 0x0e:
            return 2;
        case 0x0f:
            return 1;
        case 0x1c:
            return 2;
        case 0x1d:
            return 4;
        case 0x1e: case 0x1f:
            return 8;
        default: return 0;
        }
    }

    private static String writeBasBody(CassetteTape tape, BufferedInputStream bif, long begin, int[] code, int comment, boolean copyAll, String title2, String name) throws ContextualException,IOException {
        // skip
            for(long ptr=0L;ptr<begin;ptr++) bif.read();
            
            tape.addMediumGap(-1);
            tape.addLongGap(-1);
            tape.setMode(-1);
            tape.beginRecord(title2,name,-1L);
            String title=AppUtil.fromCharCodes(code);
            // The header record holds ten bytes of 211 and then the six name bytes. A 960 gap
            // follows before the program record.
            for(int i=0;i<10;i++) tape.write(211);
            for(int i=0;i<6;i++) tape.write(code[i]);
            tape.endRecord(CassetteTape.formatTitleWith("BASIC",-1,CassetteTape.bracket(title)));
            tape.addLongGap(960);
            tape.beginRecord("//\t"+title2,name,-1L);
        int lc,lk,len,tmp,x,y,size,rem=-1,link=-1;
        line: for(size=0;;) {
            lc=bif.read(); if(lc==-1) fail("Bad BAS File");
            tmp=bif.read(); if(tmp==-1) fail("Bad BAS File");
            lk=lc|(tmp<<8);
            tape.write(lc); tape.write(tmp); size+=2;
            if(lk==0) {
                // EOF
                len=3;
                // len counts the zero run already on tape: the last line's end byte and the two
                // link bytes make 3. With copyAll, trailing bytes are copied until end of file or
                // until the run reaches ten. Any nonzero byte restarts the count.
                while(copyAll) {
                    tmp=bif.read();
                    if(tmp==-1) break; // EOF
                    tape.write(tmp); ++size;
                    if(tmp!=0) len=0;
                    else if(++len==10) break;
                }
                // Padding brings the final zero run to 13 bytes. Without copyAll ten zeros are
                // added; after seven copied zeros only three are.
                for(x=0;x<13-len;x++) { tape.write(0); ++size; }
                tape.endRecord(CassetteTape.formatTitleWith("BASIC",-1,CassetteTape.formatByteCount(size)));
                tape.addLongGap(-1);
                tape.addMediumGap(-1);
                tape.addShortGap(-1);
                return "["+title+"]";
            }
            lc=bif.read(); if(lc==-1) fail("Bad BAS File");
            tmp=bif.read(); if(tmp==-1) fail("Bad BAS File");
            x=lc|(tmp<<8); // line number
            tape.write(lc); tape.write(tmp); size+=2;
            while(true) {
                y=bif.read(); if(y==-1) fail("Bad BAS File");
                ++size;
                // number of bytes following the token
                switch(y) {
                case 0: // EOL
                    tape.write(y);
                    // The first line fixes the load base as its link minus the bytes written so
                    // far. Every later link must equal that base plus the running size. A first
                    // line of 0x15 bytes linking to 0x8015 gives a base of 0x8000.
                    if(link==-1) link=lk-size;
                    else if(link+size!=lk) fail("BASIC Link Error");
                    continue line;
                default: len=operandLength(y);
                }
                // On the selected line the first token becomes 0x8f and every later byte 0xec.
                // Operand bytes are still read, so sizes and links stay unchanged. The end byte is
                // written as is through case 0.
                if(x==comment) {
                    // overwrite the selected line
                    if((rem++)==-1) tape.write(0x8f);
                    else tape.write(0xec);
                    for(int i=0;i<len;i++) {
                        if(bif.read()==-1) fail("Bad BAS File");
                        tape.write(0xec);
                    }
                } else {
                    tape.write(y);
                    for(int i=0;i<len;i++) {
                        tmp=bif.read(); if(tmp==-1) fail("Bad BAS File");
                        tape.write(tmp);
                    }
                }
                size+=len;
            }
        }
    }
}
