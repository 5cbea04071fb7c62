/*
 * Replays the tagged contents of a T88 tape image onto a CassetteTape. writeT88File validates the
 * range and opens the file. writeT88Data checks the 4-byte signature, skips to the start offset
 * and walks the tags: gap tags become gaps, data tags become record bytes, and other tags are
 * skipped. The end tag, or reaching till, stops the walk. Consecutive data tags merge into one
 * record, which is closed when a tag of another kind arrives.
 */
package hal8999.cassette;

import hal8999.core.AppUtil;
import hal8999.core.ContextualException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class T88Writer
{
	static private void fail( String s ) throws ContextualException
	{
		throw new ContextualException( "T88Util", s );
	}
	/**
	 * from is raised to at least 0x18, and till is exclusive and clamped to the file length. An
	 * empty range is rejected before the file is opened.
	 */
	static public String writeT88File( CassetteTape ct, File t88, long from, long till )
			throws ContextualException
	{
		final long t88_length = t88.length();
		if( t88_length<0x18 )
			throw new ContextualException( "T88Util", "No Data / File Not Found", t88 );
		if( from<0x18 )
			from = 0x18;
		if( till==-1 )
			till = t88_length;
		if( till>t88_length )
			till = t88_length;
		if( till<=from )
			throw new ContextualException( "T88Util",
				"Illegal Parameter",
				(new StringBuffer()).append( "Start : " ).append( from )
					.append( "\nEnd : " ).append( till-1 ).toString(),
				t88 );
		String rec_name_pp = t88.getParent();
		String rec_name = t88.getName();
		BufferedInputStream h_in = null;
		try
		{
			h_in = new BufferedInputStream( new FileInputStream( t88 ) );
			return writeT88Data( ct, h_in, from, till, rec_name, rec_name_pp );
		}
		catch( IOException eio )
		{
			throw new ContextualException( "T88Util", eio, t88 );
		}
		catch( ContextualException e )
		{
			throw new ContextualException( e, t88 );
		}
		finally
		{
			ct.close();
			if( h_in!=null )
			{
				try{ h_in.close(); } catch( IOException e ){ AppUtil.logException("T88Util",e); }
			}
		}
	}
	static private String writeT88Data( CassetteTape ct, BufferedInputStream h_in,
			long from, long till, String rec_name, String rec_name_pp )
				throws ContextualException, IOException
	{
		String cpos = "";
		long bytes_written = 0;
		int[][] head = TapeLoader.newRecordBuffers();
		final int[] tape_data = head[0];
		int data_tape_index = 0;
		int record_mode = 0;
		if( readLittleEndian( h_in, 4 )!=0x382D4350 )
			fail( "Bad T88 File" );
		// After the 4 signature bytes, skipping from-4 leaves the stream at file offset from, and
		// from then tracks the offset of each tag.
		if( !skipBytes( h_in, from-4 ) )
			fail( "Bad T88 File" );
		int data_tag = 0;
		int data_length_scnt = 0;
		int data_length_total = 0;
		loop: for( ;; )
		{
			int tag_id = readLittleEndian( h_in, 2 );
			if( tag_id==-1 )
				fail( "Bad T88 File" );
			// a tag at or past till ends the tape as the end tag does
			if( from>=till )
				tag_id = 0x000;
			// any tag other than a data tag closes the pending record
			if( tag_id!=0x101 && data_tape_index>0 )
			{
				// The title gives the range of data tags merged into the record, from
				// data_tag-data_length_scnt to data_tag, counted from 1. A record built from the
				// first three data tags ends with data_tag 3 and data_length_scnt 2, so it spans 1
				// to 3.
				String r_title;
				if( data_length_scnt==0 )
				{
					r_title = TapeLoader.formatRecordTitle( head, data_tape_index, data_length_total, record_mode, "DataTag#"+AppUtil.pad( '0', data_tag, 3 ) );
				}
				else
					r_title = TapeLoader.formatRecordTitle( head, data_tape_index, data_length_total, record_mode, "DataTag#"+AppUtil.pad( '0', data_tag-data_length_scnt, 3 )+"-"+AppUtil.pad( '0', data_tag, 3 ) );
				ct.endRecord( r_title );
				data_tape_index = 0;
			}
			int body_length = readLittleEndian( h_in, 2 );
			if( body_length==-1 )
				fail( "Bad T88 File" );
			// Each tag begins with a 2-byte id and a 2-byte body length, so the body starts 4
			// bytes after from.
			long body_start = from+4;
			switch( tag_id )
			{
				case 0x000:
				{
					break loop;
				}
				case 0x100:
				case 0x102:
				case 0x103:
				{
					// A gap body has 4 skipped bytes, then a 4-byte length; gaps of 47 or less are
					// dropped. Tag 0x102 gives a medium gap, 0x103 a long gap and 0x100 a short
					// gap.
					if( !skipBytes( h_in, 4 ) )
						fail( "Bad T88 File" );
					int gap_length = readLittleEndian( h_in, 4 );
					if( gap_length==-1 )
						fail( "Bad T88 File" );
					if( gap_length>47 )
					{
						if( tag_id==0x102 )
							ct.addMediumGap( gap_length );
						else if( tag_id==0x103 )
							ct.addLongGap( gap_length );
						else
							ct.addShortGap( gap_length );
					}
					from = body_start+body_length;
					break;
				}
				case 0x101://Data
				{
					// A data body has 8 skipped bytes, a 2-byte data length and two pattern bytes,
					// 12 bytes in all, followed by the data.
					if( !skipBytes( h_in, 4 ) )
						fail( "Bad T88 File" );
					if( !skipBytes( h_in, 4 ) )
						fail( "Bad T88 File" );
					int data_length = readLittleEndian( h_in, 2 );
					if( data_length==-1 )
						fail( "Bad T88 File" );
					int bit_pattern = h_in.read();
					if( bit_pattern==-1 ) fail( "Bad T88 File" );
					// If bits 0x30 are set the base is 256, or 512 when 0x40 is also set. Bits
					// 0x0C then add 0x20 and/or 0x40, and bit 0 of the second byte adds 6,
					// otherwise 5. For 0x34 then 0x01 the mode is 0x100|0x40|6=0x146.
					if( (bit_pattern&0x30)==0x30 )
					{
						if( (bit_pattern&0x40)==0x40 )
							record_mode = 512;
						else
							record_mode = 256;
					}
					else
						record_mode = 0;
					switch( bit_pattern&0x0C )
					{
						case 0:
						{
							record_mode |= ( 0x20|0x40 );
							break;
						}
						case 4:
						{
							record_mode |= 0x40;
							break;
						}
						case 8:
						{
							record_mode |= 0x20;
							break;
						}
						case 0xC:
						{
							break;
						}
					}
					bit_pattern = h_in.read();
					if( bit_pattern==-1 ) fail( "Bad T88 File" );
					if( (bit_pattern&1)==1 )
						record_mode |= 6;
					else
						record_mode |= 5;
					long data_start = body_start+12;
					// Only a record's first data tag sets the mode, opens the record at its data
					// offset and fills the head buffer up to its length; later tags append bytes
					// only.
					if( data_tape_index==0 )
					{
						ct.setMode( record_mode );
						ct.beginRecord( rec_name, rec_name_pp, data_start );
						for( int I=0; I<data_length; I++ )
						{
							int snd_data = h_in.read();
							if( snd_data==-1 )
								fail( "Bad T88 File" );
							ct.write( snd_data );
							if( data_tape_index<tape_data.length )
								tape_data[data_tape_index++] = snd_data;
							bytes_written += 1;
						}
						data_length_total = data_length;
						data_length_scnt = 0;
					}
					else
					{
						for( int I=0; I<data_length; I++ )
						{
							int snd_data = h_in.read();
							if( snd_data==-1 )
								fail( "Bad T88 File" );
							ct.write( snd_data );
							bytes_written += 1;
						}
						data_length_total += data_length;
						data_length_scnt++;
					}
					data_tag++;
					from = data_start+data_length;
					break;
				}
				default:
				{
					if( !skipBytes( h_in, body_length ) )
						fail( "Bad T88 File" );
					from = body_start+body_length;
					break;
				}
			}
		}
		if( bytes_written==0 )
		{
			fail( "No CMT Data" );
		}
		return cpos;
	}
	/**
	 * Discards n bytes one at a time and returns false at end of stream; a count of 0 or less
	 * succeeds at once.
	 */
	static private boolean skipBytes( BufferedInputStream h_in, long n ) throws IOException
	{
		long I = 0;
		while( I<n )
		{
			if( h_in.read()==-1 )
				return false;
			I++;
		}
		return true;
	}
	/**
	 * Bytes are taken least significant first, so 0x01,0x01 gives 0x101; end of stream at any
	 * point returns -1.
	 */
	static private int readLittleEndian( BufferedInputStream h_in, int numbytes ) throws IOException
	{
		int nl = 0;
		int I = 0;
		while( I<numbytes )
		{
			int R = h_in.read();
			if( R==-1 )
			{
				nl = -1;
				break;
			}
			nl |= (R<<(I*8));
			I++;
		}
		return nl;
	}
}
