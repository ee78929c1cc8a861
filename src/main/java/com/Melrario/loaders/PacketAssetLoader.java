/*
 * Copies an asset, under the same relative name, into the app's private files directory in 128 KiB
 * chunks. An IOException is logged as a warning and not thrown, so the call itself gives no sign
 * of whether the copy worked; streams that were opened are closed in the finally block.
 */
package com.Melrario.loaders;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PacketAssetLoader {
	
	public static void loadFromAsset(Context context, String filename) {
		InputStream is = null;
		OutputStream os = null;
		try {
			Log.i("PersonalGuide", "PacketAssetLoader copying file: " + filename);
			is = context.getAssets().open(filename);
			os = new FileOutputStream(context.getFilesDir() + "/" + filename);
			byte buf[] = new byte[1024 * 128];
			do {
				int numread = is.read(buf);
				if (numread <= 0)
					break;
				os.write(buf, 0, numread);
			} while (true);
			os.close();
			is.close();
			Log.i("PersonalGuide", String.format("Asset file %s copied to SD", filename));
		} catch (IOException e) {
			Log.w("PersonalGuide", String.format("Asset file %s copy failed", filename));
		} finally {
			try { if (os != null) os.close(); } catch (IOException e) { }
			try { if (is != null) is.close(); } catch (IOException e) { }
		}
	}
}
