/*
 * Reads and writes a local file whole in 8192-byte chunks and tells observers the progress after
 * each chunk. getText collects the bytes and holds progress at 99 or below until the line breaks
 * are normalized, then reports 100. setText writes the text's bytes and reports the share written
 * so far. Progress is set under the object's lock and read through the synchronized getProgress,
 * while observers are notified on the reading or writing thread.
 */
package net.bririro.zurvingedit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A document backed by a local file, read and written in the platform's default charset.
 */
public class FileDocument extends BririroDocument {

	private File file = null;
	private int progress = 0;

	public FileDocument(File file){
		this.file = file;
	}

	public File getFile(){return(file);}

	public String getFileName(){
		return(file.getName());
	}

	public String getText() throws Exception{
		setProgress(0);
		// Reading divides by at least 1, so an empty file gives no division by zero.
		long size = file.length();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try{
			byte[] buffer = new byte[8192];
			int read = -1;
			while((read = in.read(buffer)) != -1){
				bo.write(buffer, 0, read);
				// 100 is reported only once the text is ready
				setProgress((int)Math.min(99, (bo.size() * 100L) / Math.max(size, 1)));
			}
		}finally{
			in.close();
		}
		String data = normalizeLineBreaks(new String(bo.toByteArray()));
		setProgress(100);
		return(data);
	}

	public void setText(String text) throws Exception{
		setProgress(0);
		byte[] bytes = text.getBytes();
		OutputStream out = new FileOutputStream(file);
		try{
			for(int at = 0; at < bytes.length; at += 8192){
				int n = Math.min(8192, bytes.length - at);
				out.write(bytes, at, n);
				// For 20000 bytes this reports 40, then 81, then 100 after the last chunk of 3616
				// bytes; an empty text skips the loop, so no division happens.
				setProgress((int)(((at + n) * 100L) / bytes.length));
			}
		}finally{
			out.close();
		}
		setProgress(100);
	}

	public long lastModified(){
		return(file.lastModified());
	}

	public synchronized int getProgress(){
		return(progress);
	}

	private void setProgress(int progress){
		synchronized(this){
			this.progress = progress;
		}
		setChanged();
		notifyObservers();
	}
}
