/*
 * Writes one tape record that loads a monitor-specific byte prefix, followed by the character
 * codes of an IPL string, at that monitor's start address. writeIplFile checks and converts the
 * string and names the record. writeIplData then lays the bytes out as an address header, blocks
 * of at most 0xFF bytes and an empty closing block. monitor_nsr88 indexes every table, so any
 * value other than 0, 1 or 2 throws ArrayIndexOutOfBoundsException.
 */
package hal8999.cassette;

import hal8999.core.AppUtil;
import hal8999.core.ContextualException;

public final class IplWriter
{
	static private final String[] monitor_name = { "IPL/N", "IPL/NSR", "IPL/N88" };
	static private final String[] monitor_name_u = { "", "\t-nsr", "\t-n88" };
	static private final int[] start_addresses = { 0xEA68, 0xE680, 0xEFCD };
	static private final int[] limits = { 91, 91, 31 };
	static private final int[][] loader_bin = {
		{ 01,00,00,0x40,00,00,00,00,  00,00,00,00,00,00,00,00,00,
		0x01,0x01,0x79,0x09,00,00,00,00,  00,00,00,00,00,00,00,00,
		00,00,00,0x61,0x75,0x74,0x6F,0x20,00,  00,00,00,00,00,00,00,00,
		00,00,0x67,0x6F,0x20,0x74,0x6F,0x20,00,  00,00,00,00,00,00,00,00,
		00,0x6C,0x69,0x73,0x74,0x20,00,00,  00,00,00,00,00,00,00,00,
		00,0x72,0x75,0x6E,0x0D },
		{ 01,0x6C,0x6F,0x61,0x64,0x20,0x22,00,  00,00,00,00,00,00,00,00,
		00,0x77,0x69,0x64,0x74,0x68,0x20,00,  00,00,00,00,00,00,00,00,
		00,0x67,0x6F,0x20,0x74,0x6F,0x20,00,  00,00,00,00,00,00,00,00,
		00,0x6C,0x69,0x73,0x74,0x20,00,00,  00,00,00,00,00,00,00,00,
		00,0x72,0x75,0x6E,0x0D },
		{ 0x1E,0x1F,00,0x1F,0xD9,0xEF,0x0F,0x10,  00,0x7F,0xD3,0xF0 } };
	static public String writeIplFile( CassetteTape ct, String ipl, int monitor_nsr88 )
			throws ContextualException
	{
		if( ipl==null || ipl.length()==0 )
			throw new ContextualException( "IplUtil", "No Data", "IPL String Not Found" );
		int[] codes = null;
		try
		{
			// The code limit depends on the monitor, and a null result is reported as a string
			// that is too long.
			codes = AppUtil.toCharCodes( ipl, limits[monitor_nsr88], -1 );
		}
		catch( NumberFormatException nfe )
		{
			throw new ContextualException( "IplUtil", nfe );
		}
		if( codes==null )
			throw new ContextualException( "IplUtil", "IPL String Too Long",
				"IPL : " + ipl );
		String rec_name = "*IPL\t"+ipl+monitor_name_u[monitor_nsr88];
		return writeIplData( ct, codes, monitor_nsr88, rec_name, null );
	}
	static private String writeIplData( CassetteTape ct, int[] codes, int monitor_nsr88,
			String rec_name, String rec_name_pp )
	{
		int block_data_length, address;
		address = start_addresses[monitor_nsr88];
		int[] bin = loader_bin[monitor_nsr88];
		// One extra element, left at 0 by array creation, follows the codes. For monitor 2 (12
		// prefix bytes) and 5 codes the block is 18 bytes long, spanning 0xEFCD to 0xEFDE.
		block_data_length = bin.length+codes.length+1;
		int end_address = address+block_data_length-1;
		int[] block_data = new int[block_data_length];
		System.arraycopy( codes, 0, block_data, bin.length, codes.length );
		System.arraycopy( bin, 0, block_data, 0, bin.length );
		ct.addMediumGap( -1 );
		ct.addLongGap( -1 );
		ct.setMode( 0 );
		ct.beginRecord( rec_name, null, -1 );
		// address header with its checksum
		ct.write( 0x3A );
		ct.write( address>>>8 );
		ct.write( address&0xFF );
		// The header checksum is minus the two address bytes modulo 256: for 0xEA68 it is
		// -(0xEA+0x68)&0xFF=0xAE. Subtracting the whole address leaves the same low byte as
		// subtracting its low byte.
		int checksum = 0;
		checksum -= (address>>>8);
		checksum -= address;
		checksum &= 0xFF;
		ct.write( checksum );
		int block_size;
		int block_index = 0;
		while( block_data_length>0 )
		{
			if( block_data_length>0xFF )
				block_size = 0xFF;
			else
				block_size = block_data_length;
			ct.write( 0x3A );
			ct.write( block_size );
			checksum = 0;
			for( int I=0; I<block_size; I++ )
			{
				ct.write( block_data[block_index] );
				// Adding 0xFF-b for each byte equals minus the size and data modulo 256, so size,
				// data and checksum sum to 0.
				checksum += 0xFF-block_data[block_index];
				block_index++;
			}
			block_data_length -= block_size;
			checksum &= 0xFF;
			ct.write( checksum );
		}
		ct.write( 0x3A ); ct.write( 0 ); ct.write( 0 );
		StringBuffer title = new StringBuffer();
		title.append( "MONITOR:" ).append( monitor_name[monitor_nsr88] );
		ct.endRecord( CassetteTape.formatTitleWith( title.toString(), 0,
			CassetteTape.formatRange( address, end_address ) ) );
		ct.addLongGap( -1 );
		ct.addMediumGap( -1 );
		ct.addShortGap( -1 );
		return "["+monitor_name[monitor_nsr88]+"]";
	}
}
