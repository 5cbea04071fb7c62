/*
 * Presents a CassetteTape as an InputStream for one title, modulation and baud rate code. The
 * constructor asks the tape to prepare. read() then passes tape values through until length(), the
 * estimated duration, is reached, and returns -1 after that. copyStream drains the stream into a
 * BufferedOutputStream.
 */
package hal8999.cassette;

import hal8999.core.ContextualException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TisInputStream extends InputStream
{
	private CassetteTape source;
	private int title;
	private ToneModulation modulation;
	private int baudRateCode;
	/**
	 * -1 means not yet computed; length() asks the tape and caches the result.
	 */
	private int length = -1;
	private int pos;
	private ContextualException failure;
	public TisInputStream( CassetteTape source, int title,
			ToneModulation modulation, int baudRateCode )
	{
		this.source = source;
		this.title = title;
		this.modulation = modulation;
		this.baudRateCode = baudRateCode;
		try
		{
			// A failing prepare is kept, and read() reports it.
			source.prepare( title, modulation, baudRateCode );
		}
		catch( ContextualException ce )
		{
			failure = ce;
		}
	}
	static public String copyStream( BufferedOutputStream bos, TisInputStream ti ) throws ContextualException
	{
		try
		{
			int b;
			while( (b = ti.read())>=0 )
				bos.write( b );
		}
		catch( IOException eio )
		{
			// An IOException from read, including one carrying a stored preparation failure, is
			// wrapped in a ContextualException here.
			throw new ContextualException( "TisUtil", eio );
		}
		return "";
	}
	public final int length()
	{
		if( length==-1 )
		{
			length = source.estimateDuration( title, modulation, baudRateCode );
		}
		return length;
	}
	public final int read() throws IOException
	{
		if( failure!=null )
			throw new IOException( failure.getMessage(), failure );
		if( pos>=length() )
			return -1;
		pos++;
		return source.read();
	}
	public final boolean markSupported()
	{
		return false;
	}
}
