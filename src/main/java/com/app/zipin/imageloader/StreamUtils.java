/*
 * Copies an input stream to an output stream in 1024-byte chunks until end of stream. Any
 * exception ends the copy early without being reported, and neither stream is closed.
 */
package com.app.zipin.imageloader;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	public static void copyStream(InputStream is, OutputStream os) {
		try
        {
            byte[] bytes=new byte[1024];
            while(true)
            {
                int count=is.read(bytes, 0, bytes.length);
                if(count==-1){
                    break;
                }
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
	}
}
