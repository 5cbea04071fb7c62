package hal8999.cassette;

import hal8999.core.AppUtil;
import hal8999.core.ContextualException;

import java.io.File;
import java.util.Arrays;

public final class CmtWriter
{
	static private final int DATA = 0, BASIC = 1, MONITOR = 2;
	static private void fail( String s ) throws ContextualException
	{
		throw new ContextualException( "CmtUtil", s );
	}
	/**
	 * A .cmt holds what a PC-8001 reads from tape, one or more files back to back. Each BASIC or
	 * machine-language file is written as BasUtil and BinReader write theirs; other bytes become
	 * data records.
	 */
	static public String writeCmtFile( CassetteTape ct, File cmt, long from, long till )
			throws ContextualException
	{
		final long cmt_length = cmt.length();
		if( cmt_length==0 )
			throw new ContextualException( "CmtUtil", "No Data / File Not Found", cmt );
		if( from==-1 )
			from = 0;
		if( till==-1 )
			till = cmt_length;
		if( till>cmt_length )
			till = cmt_length;
		if( till<=from )
			throw new ContextualException( "CmtUtil", "Illegal Parameter",
				"Start : "+from+"\nEnd : "+(till-1), cmt );
		try
		{
			return writeCmtData( ct, new BinReader( cmt ), from, till, cmt.getName(), cmt.getParent() );
		}
		catch( ContextualException e )
		{
			throw new ContextualException( e, cmt );
		}
		catch( Exception e )
		{
			// the reader's IOException
			throw new ContextualException( "CmtUtil", e, cmt );
		}
		finally
		{
			ct.close();
		}
	}
	static private String writeCmtData( CassetteTape ct, BinReader r, long from, long till,
			String title, String rec_name_pp ) throws ContextualException
	{
		String rec_name = "*CMT\t"+title, next_name = "//\t"+rec_name;
		for( long start=from, end; start<till; start=end )
		{
			// split off the next file, then write it between the gaps
			int kind = kindAt( r, start, till );
			int size = 0;
			r.seek( start );
			if( kind==BASIC )
				skipBasic( r, till );
			else if( kind==MONITOR )
				size = skipMonitor( r );
			end = r.getFilePointer();
			if( kind==DATA )
				for( end = start+1; end<till && kindAt( r, end, till )==DATA; end++ )
					;
			if( end>till )
				fail( "Bad CMT File" );
			ct.addMediumGap( -1 );
			ct.addLongGap( -1 );
			ct.setMode( -1 );
			ct.beginRecord( rec_name, rec_name_pp, -1 );
			if( kind==BASIC )
			{
				int[][] header = copy( ct, r, start, start+16 );
				String name = AppUtil.fromCharCodes( Arrays.copyOfRange( header[0], 10, 16 ) );
				ct.endRecord( CassetteTape.formatTitleWith( "BASIC", -1, CassetteTape.bracket( name ) ) );
				ct.addLongGap( 960 );
				ct.beginRecord( next_name, rec_name_pp, -1 );
				copy( ct, r, start+16, end );
				ct.endRecord( CassetteTape.formatTitleWith( "BASIC", -1,
					CassetteTape.formatByteCount( (int)(end-start-16) ) ) );
			}
			else if( kind==MONITOR )
			{
				int[][] header = copy( ct, r, start, end );
				int address = (header[0][1]<<8)|header[0][2];
				ct.endRecord( CassetteTape.formatTitleWith( "MONITOR", -1, CassetteTape.bracket(
					AppUtil.toHex( address, 2 )+"-"+AppUtil.toHex( address+size-1, 2 ) ) ) );
			}
			else
			{
				int[][] head = copy( ct, r, start, end );
				ct.endRecord( TapeLoader.formatRecordTitle( head, (int)Math.min( head[0].length, end-start ),
					(int)(end-start), -1, title ) );
			}
			ct.addLongGap( -1 );
			ct.addMediumGap( -1 );
			ct.addShortGap( -1 );
			rec_name = next_name;
		}
		return "";
	}
	/**
	 * BASIC starts with ten 0xD3; a machine-language file with ':', the address and its
	 * checksum.
	 */
	static private int kindAt( BinReader r, long p, long till )
	{
		r.seek( p );
		if( p+10<=till && !r.matchesRun( 0xD3, 10 ) )
			return BASIC;
		r.seek( p );
		if( p+4<=till && !r.test( ':' ) && !r.verifyDiffSum( 2 ) )
			return MONITOR;
		return DATA;
	}
	/**
	 * Header, lines chained by link words up to the link 0000, and the zero bytes after it.
	 */
	static private void skipBasic( BinReader r, long till ) throws ContextualException
	{
		if( r.skipBytes( 16 ) )
			fail( "Bad CMT File" );
		for( int link; (link = r.readWordLE())!=0; )
		{
			if( link==-1 || r.skipBytes( 2 ) )
				fail( "Bad CMT File" );
			for( int token; (token = r.read())!=0; )
				if( token==-1 || r.skipBytes( BasUtil.operandLength( token ) ) )
					fail( "Bad CMT File" );
		}
		// countZeroRun also takes the byte that ends the run
		long zeros = r.getFilePointer();
		r.seek( Math.min( zeros+r.countZeroRun( 0 ), till ) );
	}
	/**
	 * Returns the number of data bytes in the ':' length data checksum blocks.
	 */
	static private int skipMonitor( BinReader r ) throws ContextualException
	{
		r.skipBytes( 4 );
		int length = 0;
		for( int size = -1; size!=0; length += size )
			if( r.test( ':' ) || (size = r.read())==-1 || r.verifyInvSum( size, 0 ) )
				fail( "Bad CMT File" );
		return length;
	}
	/**
	 * Writes the bytes from..till to the open record and returns the first of them.
	 */
	static private int[][] copy( CassetteTape ct, BinReader r, long from, long till )
	{
		int[][] head = TapeLoader.newRecordBuffers();
		r.seek( from );
		for( int I=0; from+I<till; I++ )
		{
			int b = r.read();
			ct.write( b );
			if( I<head[0].length )
				head[0][I] = b;
		}
		return head;
	}
}
