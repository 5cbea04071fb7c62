package hal8999.cassette;

import hal8999.core.ContextualException;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;

public final class TapeLoader
{
	/**
	 * A .cas script is converted as it stands; any other file becomes one title, converted the way
	 * the script converts a bare file name with that ending.
	 */
	static public CassetteTape load( File file ) throws ContextualException
	{
		CassetteTape ct = new CassetteTape();
		if( file.getName().toLowerCase().endsWith( ".cas" ) )
			CasFileConverter.convertFile( ct, file, null );
		else
			CasFileConverter.convertReader( ct, new BufferedReader( new StringReader(
				"*TITLE\t"+file.getName()+"\n"+file.getName() ) ), null, file.getParent() );
		return ct;
	}
	/**
	 * Row 0 takes up to 16 of a record's first bytes.
	 */
	static int[][] newRecordBuffers()
	{
		return new int[][] { new int[16] };
	}
	static String formatRecordTitle( int[][] buffers, int count, int length, int mode, String name )
	{
		return CassetteTape.formatTitleWith( name, mode,
			CassetteTape.formatData( buffers[0], count )+CassetteTape.formatByteCount( length ) );
	}
}
