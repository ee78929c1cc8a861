/*
 * Downloads a URL into the file at dest, writing through an 8 KiB buffer.
 */
package com.Melrario.loaders;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResourceLoader extends BaseHttpDownloadTask {

	private String dest;
	
	public ResourceLoader(String url, String dest) {
		this.dest = dest;
		setUrl(url);
	}

	@Override
	public long loadData(BufferedInputStream inputStream) {
		long loaded = 0;
		BufferedOutputStream bos = null;
		boolean failed = false;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(dest));
			byte data[] = new byte[8192];
			int count;
			while ((count = inputStream.read(data)) > 0) {
				bos.write(data, 0, count);
				loaded += count;
			}
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		} finally {
			try {
				inputStream.close();
				if (bos != null)
					bos.close();
			} catch (IOException ex) {}
		}
		if (failed)
			new File(dest).delete();
		return loaded;
	}
}
