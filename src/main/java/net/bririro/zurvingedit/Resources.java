package net.bririro.zurvingedit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the program's resources from the root of the classpath.
 */
public class Resources {

	//the bytes of the named resource, e.g. "images/open.gif";
	//a missing resource throws
	public static byte[] get(String name) throws IOException{
		InputStream in = Resources.class.getClassLoader().getResourceAsStream(name);
		if(in == null)
			throw new FileNotFoundException("resource not found: " + name);
		try{
			return(in.readAllBytes());
		}finally{
			in.close();
		}
	}
}
