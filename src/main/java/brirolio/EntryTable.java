/*
 * Loads a resource into a 7000-byte buffer and exposes its content as byte arrays. It keeps either
 * the whole content as a single entry or, through splitEntries, up to 100 entries cut at each byte
 * of value 101. getText returns one entry by index.
 */
package brirolio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EntryTable
{
  public byte[][] texts;

 public EntryTable(String resourcePath, boolean whole)
  {

    byte[] fileContent= new byte[ 7000 ];

    InputStream fileStream= null;

    try
    {
      fileStream= getClass().getResourceAsStream( resourcePath );
    }
    catch ( RuntimeException e )
    {
      System.out.println( "error creando stream" );
    }

    int offset= 0;
    int totalBytes;

    try
    {
      DataInputStream fileInputStream= new DataInputStream( fileStream );

      do
      {
    	  // Reads until the stream reports end (-1) or the buffer is full. When end is reached,
    	  // that -1 is added to offset too, leaving it one below the byte count.
    	  totalBytes = fileInputStream.read(fileContent, offset,
                  fileContent.length - offset);
        offset+= totalBytes;
      }
      while( ( totalBytes != -1 ) && ( offset <= fileContent.length - 1 ) );
      fileInputStream.close();

      if(!whole) {
	      texts = new byte[ 100 ][];
	       	  
	      try {
	    	  splitEntries( fileContent, offset );
	      } catch ( RuntimeException e ) {
	    	  System.out.println( "error creando diccionario" );
	      }
      } else {
    	  // Adds back the -1 from end of stream so that offset equals the bytes read. For example,
    	  // 120 bytes leave offset at 119, and this makes it 120.
    	  if (totalBytes == -1) offset++;
    	  texts = new byte[ 1 ][ offset ];
    	  for ( int i= 0; i < offset; i++ ) {
    		  texts[0][ i ]= fileContent[ i ];
    	  }

      }
    }
    catch( IOException _e )
    {
      System.out.println("error en obtenerdatos");
    }

  }

  // Obtenemos la entrada del array

public final byte[] getText( byte aIndex )
  {
    return texts[ aIndex ];
  }

  // Dividir la cadena original en varias cadenas

  private final void splitEntries( byte[] sentences, int length )
  {
    int count= 0;
    int first_index= 0;
    int last_index= 0;

    final byte END_MARK= 101;

    // Each mark ends an entry holding the bytes since the previous mark, without the mark itself.
    // For x, y, mark, the first entry is the two bytes x and y.
    do
    {
      if ( sentences[ last_index ] == END_MARK )
      {
        int len = last_index - first_index;

        byte[] word = new byte[len];
        for ( int i= 0; i < len; ++i )
        {
          word[ i ]= sentences[ i + first_index ];
        }

        texts[ count++ ]= word;

        ++last_index;
        first_index= last_index;

        // Scanning stops early when the byte two past this mark is also the mark.
        if( sentences[ last_index + 1 ] == END_MARK )
        {
          last_index= sentences.length;
        }
      }
      else
      {
        ++last_index;
      }
    }
    while( last_index < length );
  }

}
