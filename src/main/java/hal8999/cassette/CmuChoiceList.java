/*
 * Turns a byte range of a CMU music file into a header record and a data record on a CassetteTape,
 * and separately holds a list of labelled integer choices with a default and a current selection.
 * writeCmuFile normalises the title and range, builds the record name and opens the file. It hands
 * the stream to writeCmuData, which frames the bytes into blocks through writeBlock, and the tape
 * is closed in finally afterwards. The choice-list constructors fill parallel value, labels and
 * enabled arrays that setSelectedValue and the getters read by position.
 */
package hal8999.cassette;

import hal8999.core.AppUtil;
import hal8999.core.ContextualException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CmuChoiceList
{
	private static void fail( String s ) throws ContextualException
	{
		throw new ContextualException( "CmuUtil", s );
	}
	/**
	 * from and till are byte offsets, till exclusive, and -1 means the file's start or end; till
	 * is clamped to the file length. A title of 16 or more characters is cut to 15, so with the
	 * appended carriage return it fills the 16 header codes.
	 */
	static public String writeCmuFile( CassetteTape ct, File file, long from, long till,
			String title ) throws ContextualException
	{
		long file_length = file.length();
		if( file_length==0 )
			throw new ContextualException( "CmuUtil", "No Data / File Not Found", file );
		boolean title_missing = (title==null || title.equals(""));
		String title_u;
		int[] title_ = null;
		try
		{
			if( title_missing )
				title = "j80";
			if( title.length()>=0x10 )
				title = title.substring( 0, (0x10-1) );
			title_u = title.toUpperCase();
			title_ = AppUtil.toCharCodes( title_u+'\r', 0x10, 0 );
		}
		catch( NumberFormatException nfe )
		{
			throw new ContextualException( "CmuUtil", nfe );
		}
		if( from==-1 )
			from = 0;
		if( till==-1 )
			till = file_length;
		if( till>file_length )
			till = file_length;
		String rec_name_pp = file.getParent();
		// For song.cmu of 0x200 bytes, from 0x10 and till 0x100, the name is
		// "*CMU\tsong.cmu\t0x10\t0xFF": the end is shown inclusive, and the start is left out only
		// when the whole file is used.
		String rec_name = (new StringBuffer())
			.append( "*CMU\t" ).append( file.getName() )
			.append( (from==0 && till==file_length)? "":( "\t0x"+Long.toHexString( from ).toUpperCase() ) )
			.append( (till==file_length)? "":( "\t0x"+Long.toHexString( till-1 ).toUpperCase() ) )
			.append( title_missing? "":( "\tname="+title_u ) )
			.toString();
		BufferedInputStream h_in = null;
		try
		{
			h_in = new BufferedInputStream( new FileInputStream( file ) );
			return writeCmuData( ct, h_in, from, till, title_, rec_name, rec_name_pp );
		}
		catch( IOException eio )
		{
			throw new ContextualException( "CmuUtil", eio, file );
		}
		catch( ContextualException e )
		{
			throw new ContextualException( e, file );
		}
		finally
		{
			ct.close();
			if( h_in!=null )
			{
				try{ h_in.close(); } catch( IOException e ){ AppUtil.logException("CmuUtil",e); }
			}
		}
	}
	static private String writeCmuData( CassetteTape ct, BufferedInputStream h_in, long from,
			long till, int[] title_, String rec_name, String rec_name_pp )
				throws ContextualException, IOException
	{
		// Skipping ignores end of stream, so a start past the data is caught only when the first
		// group read returns -1.
		long skipped = 0;
		while( skipped<from )
		{
			h_in.read();
			skipped++;
		}
		ct.addMediumGap( -1 );
		ct.addLongGap( -1 );
		//HEADER RECORD
		ct.setMode( 5 );
		ct.beginRecord( rec_name, rec_name_pp, -1 );
		final String title;
		{
			String title_s = AppUtil.fromCharCodes( title_ );
			title = title_s.substring( 0, title_s.length()-1 );
		}
		for( int I=0; I<10; I++ )
			ct.write( 0xAA );
		for( int I=0; I<0x10; I++ )
			ct.write( title_[I] );
		String rtitle = CassetteTape.formatTitleWith( "AMDEK:COMPU-MUSIC",5,CassetteTape.bracket(title) );
		ct.endRecord( rtitle );
		//DATA RECORD
		ct.addLongGap( 1928 );
		ct.beginRecord( "//\t"+rec_name, rec_name_pp, -1 );
		int data_length = (int)(till-from);
		int[] block_data = new int[0xFF];
		final int[] group = new int[3];
		int block_index = 0;
		int checksum = 0;
		// num_valid_items starts at 3 and grows by each block's bytes plus 3 framing bytes and by
		// the 3 end bytes. For blocks of 255 and 45 bytes (a 300-byte range) it ends at
		// 3+258+48+3=312, shown as the record's byte count.
		int num_valid_items = 3;
		int block_size;
		if( data_length>block_data.length )
			block_size = block_data.length;
		else
			block_size = data_length;
		int fe_groups = 0;
		// Bytes are read in 3-byte groups, but a block is flushed as soon as it fills, even
		// mid-group. The next block size comes from what is left of the range, and a size of 0
		// means the range ran out before the tenth 0xFE group.
		do
		{
			for( int I=0; I<group.length; I++ )
			{
				int b = h_in.read();
				// the range ends before the data does when no byte of it is left
				if( b==-1 || block_size==0 )
					fail( "Bad CMU File" );
				block_data[block_index++] = b;
				group[I] = b;
				checksum -= b;
				if( block_index==block_size )
				{
					num_valid_items += writeBlock( ct, block_data, block_size, checksum );
					data_length -= block_size;
					if( data_length>block_data.length )
						block_size = block_data.length;
					else
						block_size = data_length;
					checksum = 0;
					block_index = 0;
				}
			}
			// the data ends after the tenth 3-byte group that starts with 0xFE
			if( group[0]==0xFE )
				fe_groups += 1;
		}
		while( fe_groups<10 );
		// One more byte follows the tenth 0xFE group. block_index is below block_size here, so the
		// byte still fits in the 0xFF-element buffer, and the last block is never empty.
		int int_b = h_in.read();
		if( int_b==-1 || block_size==0 )
			fail( "Bad CMU File" );
		block_data[block_index++] = int_b;
		checksum -= int_b;
		num_valid_items += writeBlock( ct, block_data, block_index, checksum );
		//EOF
		ct.write( 0x3A );
		ct.write( 0 );
		ct.write( 0 );
		num_valid_items += 3;
		rtitle = CassetteTape.formatTitleWith( "COMPU-MUSIC", 5,
			CassetteTape.formatByteCount( num_valid_items ) );
		ct.endRecord( rtitle );
		ct.addLongGap( -1 );
		ct.addMediumGap( -1 );
		ct.addShortGap( -1 );
		return "["+title+"]";
	}
	/**
	 * The caller passes minus the data sum and the size is subtracted here, so size, data and
	 * checksum add up to 0 modulo 256. For data 0x10,0x20 the checksum is -(0x30+2)&0xFF=0xCE. The
	 * result counts the data plus 3 framing bytes.
	 */
	static private final int writeBlock( CassetteTape ct, int[] block_data,
			int block_size, int checksum )
	{
		int num_valid_items = block_size;
		ct.write( 0x3A );
		ct.write( block_size );
		checksum -= block_size;
		for( int I=0; I<block_size; I++ )
			ct.write( block_data[I] );
		ct.write( checksum & 0xFF );
		return num_valid_items+3;
	}
	public int[] value;
	public String[] labels;
	public boolean[] enabled;
	public boolean dirty = false;
	public int defaultIndex;
	public int index;
	public int selectedValue;
	public int length;
	public CmuChoiceList( String[] values,int default_index )
	{
		this( values,0,false,default_index );
	}
	public CmuChoiceList( int[] actual_v, String prefix, String suffix, int default_index )
	{
		value = new int[actual_v.length];
		labels = new String[actual_v.length];
		enabled = new boolean[actual_v.length];
		int default_abs = Math.abs( default_index );
		defaultIndex = 0;
		index = defaultIndex;
		selectedValue = actual_v[index];
		length = labels.length;
		int max_value = 0;
		for( int I=0; I<labels.length; I++ )
		{
			if( actual_v[I]>max_value )
				max_value = actual_v[I];
		}
		int llevel = AppUtil.digitCount( max_value );
		for( int I=0; I<labels.length; I++ )
		{
			value[I] = actual_v[I];
			labels[I] = prefix+AppUtil.pad( '\u200b',value[I],llevel )+suffix;
			enabled[I] = true;
			if( actual_v[I]==default_abs )
			{
				selectedValue = actual_v[I];
				defaultIndex = I;
				index = defaultIndex;
			}
		}
	}
	/**
	 * Each value is its position, so default_index is compared with positions. Null labels stay
	 * disabled, are not counted in length and cannot be the default. If nothing matches, entry 0
	 * is selected even when its label is null.
	 */
	public CmuChoiceList( String labels[], int starting_v, boolean space_disabled, int default_index )
	{
		this.value = new int[labels.length];
		this.labels = new String[labels.length];
		this.enabled = new boolean[labels.length];
		defaultIndex = 0;
		index = defaultIndex;
		int actual = -1;
		length = 0;
		for( int I=0; I<labels.length; I++ )
		{
			actual++;
			value[I] = actual;
			this.labels[I] = labels[I];
			if( labels[I]!=null )
			{
				enabled[I] = true;
				length++;
				if( actual==default_index )
				{
					defaultIndex = I;
					index = defaultIndex;
				}
			}
		}
		selectedValue = value[index];
	}
	/**
	 * Only enabled entries with non-null labels match, and the first equal value wins. Any other
	 * value falls back to the default, and the value actually selected is returned: for values
	 * {0,1,2} with default 1, asking for 7 returns 1.
	 */
	public int setSelectedValue( int newValue, boolean repair )
	{
		for( int I=0; I<labels.length; I++ )
		{
			if( labels[I]!=null && enabled[I] )
			{
				if( value[I]==newValue )
				{
					this.index = I;
					this.selectedValue = newValue;
					return newValue;
				}
			}
		}
		this.selectedValue = value[this.defaultIndex];
		this.index = this.defaultIndex;
		return this.selectedValue;
	}
	public int selectValue( int newValue )	{ return setSelectedValue( newValue, false ); }
	public int length()				{ return labels.length; }
	public int getValue()			{ return selectedValue; }
	public boolean isSelectable()	{ return true; }
	public boolean isItemEnabled( int n )	{ return enabled[n]; }
	public String getLabel( int n )			{ return labels[n]; }
	public int getValue( int n )			{ return value[n]; }
	public int getIndex()					{ return index; }
}
