/*
 * Puts a fixed-size N80 memory image on tape as two records. The first is a built-in loader
 * program placed at 0xEA68; the second holds the file's 0x7F40 bytes placed at 0x8000.
 * writeN80File checks the size and opens the file, writeN80Data writes both records with the same
 * framing, and the tape and the stream are closed in finally whatever the outcome. Each record is
 * an address header, blocks of at most 0xFF bytes each with a checksum, and an empty closing
 * block.
 */
package hal8999.cassette;

import hal8999.core.AppUtil;
import hal8999.core.ContextualException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class N80Writer
{
	static private final int[] loader = { 01,0x31,00,00,0x21,0xC7,0xEA,0x11,  0x40,0xFF,0x01,0x37,00,0xED,0xB0,0x3A,
		0x66,0xEA,0xE6,0x07,  0xF6,0x0C,0x32,0x65,  0xFF,0xD3,0x30,0xDB,0x40,0xE6,0x04,0x28,
		0xFA,0xCD,0x14,0x0D,  0x3E,0x4E,0xD3,0x21,  0x3E,0x14,0xD3,0x21,0xDB,0x20,0xDB,0x21,
		0xE6,0x02,0x28,0xFA,  0xDB,0x21,0xE6,0x30,  0x20,0xE7,0xDB,0x20,0xFE,0x3A,  0x20,0xE1,
		0xCD,0x9E,0x5F,0x67,  0x4F,0xCD,0x9E,0x5F,  0x6F,0x81,0x4F,0xCD,  0x9E,0x5F,0x81,0xCA,
		0x40,0xFF,0xC3,0x5F,  0xFF,00,00,00,  0x47,0x45,0x41,0x36,  0x39,
		0x0D,00,0xCD,0x9E,  0x5F,0xFE,0x3A,0x20,  0x18,0xCD,0x9E,0x5F,  0x47,0x4F,0xA7,0x28,
		0x11,0xCD,0x9E,0x5F,  0x77,0x81,0x4F,0x23,  0x05,0x20,0xF6,0xCD,0x9E,0x5F,  0x81,0x28,
		0xE1,0x37,0xF5,0xCD,  0x82,0x0C,0x3E,0xFF,  0xE6,0xF7,0xF6,0x04,0xD3,0x30,  0xF1,0xDA,
		0x5E,0x5C,0xED,0x7B,  0x3E,0xFF,0xC3,0x3D,  0xFF };
	static private final int start_address = 0xEA68;
	static private final int loader_end_address = start_address+loader.length;
	static public String writeN80File( CassetteTape ct, File n80 ) throws ContextualException
	{
		// The exact size check is what lets the data loop read without testing for end of stream.
		final long n80_len = n80.length();
		if( n80_len!=0x7F40 )
			throw new ContextualException( "N80Util", "Bad N80 File", n80 );
		String rec_name_pp = n80.getParent();
		String rec_name = ("*N80\t")+n80.getName();
		BufferedInputStream h_in = null;
		try
		{
			h_in = new BufferedInputStream( new FileInputStream( n80 ) );
			return writeN80Data( ct, h_in, rec_name, rec_name_pp );
		}
		catch( IOException eio )
		{
			throw new ContextualException( "N80Util", eio, n80 );
		}
		catch( ContextualException e )
		{
			throw new ContextualException( e, n80 );
		}
		finally
		{
			ct.close();
			if( h_in!=null )
			{
				try{ h_in.close(); } catch( IOException e ){ AppUtil.logException("N80Util",e); }
			}
		}
	}
	static private String writeN80Data( CassetteTape ct, BufferedInputStream h_in,
			String rec_name, String rec_name_pp ) throws ContextualException, IOException
	{
		final int data_start_address = 0x8000;
		//0xEA68を読み込むプログラム
		ct.addMediumGap( -1 );
		ct.addLongGap( -1 );
		ct.setMode( 5 );
		ct.beginRecord( "//\t(N80IPL)", null, -1 );
		// Header for address 0xEA68, whose checksum 0xAE is minus 0xEA+0x68 modulo 256.
		ct.write( 0x3A ); ct.write( 0xEA ); ct.write( 0x68 ); ct.write( 0xAE );
		String cpos = "[IPL.N80+N80]";
		int block_index = 0, size;
		for( int address=start_address; address<loader_end_address; address+=size )
		{
			size = loader_end_address-address;
			if( size>0xFF )
				size = 0xFF;
			ct.write( 0x3A );
			ct.write( size );
			int checksum = 0;
			for( int I=0; I<size; I++ )
			{
				int R = loader[block_index++];
				// For a byte 0 to 255, 0xFF^R equals 0xFF-R, so size, data and checksum add up to
				// 0 modulo 256.
				checksum += 0xFF^R;
				ct.write( R );
			}
			ct.write( checksum&0xFF );
		}
		ct.write( 0x3A ); ct.write( 0 ); ct.write( 0 );
		String r_title = CassetteTape.formatTitleWith( "MONITOR:IPL.N80",5,
			CassetteTape.formatRange( start_address, loader_end_address ) );
		ct.endRecord( r_title );
		//n80ファイル読み込み
		ct.addLongGap( -1 );
		ct.addMediumGap( -1 );
		ct.addLongGap( -1 );
		ct.beginRecord( rec_name, rec_name_pp, -1 );
		// Header for address 0x8000, whose checksum 0x80 is minus 0x80+0x00 modulo 256.
		ct.write( 0x3A ); ct.write( 0x80 ); ct.write( 0 ); ct.write( 0x80 );
		// The image ends at 0xFF40 exclusive, matching the 8000-FF3F title, and goes out as 127
		// blocks of 255 bytes plus a last block of 191.
		int data_end_address = data_start_address+0x7F40;
		for( int address=data_start_address; address<data_end_address; address+=size )
		{
			size = data_end_address-address;
			if( size>0xFF )
				size = 0xFF;
			ct.write( 0x3A );
			ct.write( size );
			int checksum = 0;
			for( int I=0; I<size; I++ )
			{
				int R = h_in.read();
				checksum += 0xFF^R;
				ct.write( R );
			}
			ct.write( checksum&0xFF );
		}
		ct.write( 0x3A ); ct.write( 0 ); ct.write( 0 );
		r_title = CassetteTape.formatTitleWith( "MONITOR",5,
			CassetteTape.bracket( "8000-FF3F" ) );
		ct.endRecord( r_title );
		ct.addLongGap( -1 );
		ct.addMediumGap( -1 );
		ct.addShortGap( -1 );
		return cpos;
	}
}
