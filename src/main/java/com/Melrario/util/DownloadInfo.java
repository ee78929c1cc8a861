/*
 * Records metadata for one download (last-modified header, content hash, target path, size and
 * key) and persists it at the info file path as a fixed sequence of UTF strings and one int.
 * create builds a fresh record, load reads one back, and save writes it with a new hash; load must
 * read fields in exactly the order save writes them.
 */
package com.Melrario.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class DownloadInfo {
	public static final String TAG = DownloadInfo.class.getSimpleName();

	/**
	 * Empty defaults matter because writeUTF throws NullPointerException on null; the setters
	 * likewise turn null into an empty string.
	 */
	private String lastModifiedHeader = "";
	private String hash = "";
	private String downloadFilePath = "";
	private String myFilePath = "";
	private int downloadSize;
	private String key = "";

	private DownloadInfo(){
		super();
	}

	public static DownloadInfo create(String downloadFilePath,String myFilePath, String lastModifiedHeader){
		if(downloadFilePath == null)
			throw  new IllegalArgumentException("null argument");
		DownloadInfo info = new DownloadInfo();
		info.downloadFilePath = downloadFilePath;
		info.lastModifiedHeader = lastModifiedHeader;
		info.myFilePath = myFilePath;
		return info;
	}

	/**
	 * Returns null on any failure (missing file, truncated data, bad stream header), so callers
	 * treat null as no saved info.
	 */
	public static DownloadInfo load(File infoFile){
		DownloadInfo info = new DownloadInfo();
		ObjectInputStream is = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(infoFile);
			is = new ObjectInputStream(new BufferedInputStream(fis));
			info.lastModifiedHeader = is.readUTF();
			info.hash = is.readUTF();
			info.downloadFilePath = is.readUTF();
			info.myFilePath = is.readUTF();
			info.downloadSize = is.readInt();
			info.key = is.readUTF();
			Log.v(TAG, "DownloadInfo loaded; hash: " + info.hash);
			return info;
		} catch (FileNotFoundException e) {
			Log.w(TAG, "DownloadInfo file not found in: " + infoFile.getAbsolutePath());
			return null;
		} catch (EOFException e) {
			e.printStackTrace();
			return null;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closing the object stream also closes the file stream under it; the file stream is
			// closed directly only when the object stream never opened.
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Overwrites the file at getInfoFilePath; a missing directory surfaces as
	 * FileNotFoundException rethrown to the caller.
	 */
	public void save(String hash) throws IOException{
		this.hash = hash;
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new BufferedOutputStream(
					new FileOutputStream(getInfoFilePath())));
			oos.writeUTF(lastModifiedHeader);
			oos.writeUTF(this.hash);
			oos.writeUTF(downloadFilePath);
			oos.writeUTF(myFilePath);
			oos.writeInt(downloadSize);
			oos.writeUTF(key);
			oos.flush();
			Log.v(TAG, "DownloadInfo sucessfully saved; hash: " + hash);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(oos != null) oos.close();
		}
		
	}

	public void setLastModifiedHeader(String lastModifiedHeader) {
		this.lastModifiedHeader = lastModifiedHeader == null ? "" : lastModifiedHeader;
	}

	public String getLastModifiedHeader() {
		return lastModifiedHeader;
	}

	/**
	 * This is the myFilePath passed to create or read by load.
	 */
	public String getInfoFilePath() {
		return myFilePath;
	}

	public String getDownloadFilePath() {
		return downloadFilePath;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}
	
	public String getHash() {
		return hash;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key == null ? "" : key;
	}
}
