/*
 * Copies a source into a file at a path and reports the outcome through a listener. The source is
 * either an asset opened through the context by input name or a stream handed over with
 * setInputStream, and the stream wins when both are set. run does the work: it first looks for a
 * non-empty file already at the output path and skips copying if one is there, then streams the
 * bytes across, moves loadedResult to IN_PROGRESS and then to SUCCESSFUL or FAILED, and finally
 * calls the listener. Only the two names and the result cross a Parcel, so a loader rebuilt from
 * one needs setContext before it can read an asset.
 */
package com.Melrario.loaders;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.Melrario.service.BrowserDataService;
import com.Melrario.util.Result;
import com.Melrario.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileLoader implements Runnable, Parcelable {
	private String inputFileName = ".";
	private String outputFileName = "file";
	private OnFinishListener mListener;
	private Context context;
	private InputStream inputStream;
	private Result loadedResult = Result.IDLE;
	
	public FileLoader() {}

	public FileLoader(Context context, String inputFileName, String outputFileName) {
		setInputFileName(inputFileName);
		setOutputFileName(outputFileName);
		this.context = context;
	}
	
	public FileLoader(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int hashCode() {
		// Null names are reset to the defaults the fields start with, so the sum below always adds
		// two string hash codes; the fields stay changed afterwards.
		if (inputFileName == null)
			inputFileName = ".";
		if (outputFileName == null)
			outputFileName = "file";
		//calculates sum of hashcodes of inputFileName, outputFileName and ordinal of loadedResult enumerate
		return inputFileName.hashCode() + outputFileName.hashCode() + getLoadedResult().ordinal();
	}
	
	public void readFromParcel(Parcel in) {
		// Reads in the same order writeToParcel writes: input name, output name, then the result
		// enum as a Serializable.
		setInputFileName(in.readString());
		setOutputFileName(in.readString());
		setLoadedResult((Result)in.readSerializable());
	}
	
	public File getFile() {
		return new File(getOutputFileName());
	}
	
	public Context getContext() {
		return context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * checks if previously loaded file with name {@link #getOutputFileName()} is exist on memory
	 * If checked file has 0 size - deletes it, sets {@link #loadedResult} to Result.SUCCESSFUL if file is exist
	 * @return true if a non-empty file exists
	 */
	public boolean searchExistignFile() {
		boolean result = false;
		if (getOutputFileName() != null && getOutputFileName().length() > 0) {
			File fl = new File(getOutputFileName());
			// A missing file also reports length 0, so this branch covers both a missing and an
			// empty file; only an empty one is actually deleted, and the method returns false
			// either way.
			if (fl.length() == 0)
				fl.delete();
			else {
				if (fl.exists())
					setLoadedResult(Result.SUCCESSFUL);
				// True only when the file has content and exists; for example, a 10-byte file
				// gives SUCCESSFUL and true.
				result = fl.exists();
			}
		}
		return result;
	}
	
	public Result getLoadedResult() {
		return loadedResult;
	}

	protected void setLoadedResult(Result loadedResult) {
		this.loadedResult = loadedResult;
	}

	public void setInputFileName(String inputFileName) {
		this.inputFileName = inputFileName;
	}

	public String getInputFileName() {
		return inputFileName;
	}
	
	public void setListener(OnFinishListener listener) {
		mListener = listener;
		// an already loaded file is reported right away
		if (getLoadedResult() == Result.SUCCESSFUL)
			listener.onFinish(this);
	}
	
	public OnFinishListener getListener() {
		return mListener;
	}
	
	/**
	 * Does nothing when no listener has been set, so a run without a listener still updates
	 * loadedResult.
	 */
	public void invokeListener() {
		if (getListener() != null)
			getListener().onFinish(this);
	}
	
	/**
	 * Sets InputStream, which data we need to copy to the file.
	 * If this not set -- we will get input stream from the asset by defined {@link #inputFileName}
	 * otherwise by using current stream 
	 */
	public void setInputStream(InputStream is) {
		this.inputStream = is;
	}
	
	@Override
	public void run() {
		String fileName = null;
		// A non-empty output file counts as already loaded: copying is skipped, and
		// searchExistignFile has already set SUCCESSFUL.
		if (!searchExistignFile()) {
			setLoadedResult(Result.IN_PROGRESS);
			fileName = getOutputFileName();
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				if (this.inputStream == null) { 
					if (getContext() == null) //either implicit either explicit set context is NULL - throws runtime exception
						throw new RuntimeException("You should explicitly set suitable Context for the FileLoader");
					// Without a supplied stream, the input name is read as an asset path inside
					// the package.
					inputStream = getContext().getAssets().open(getInputFileName());
				} else { 
					inputStream = this.inputStream;  
					// With a supplied stream, the input name becomes the output name, so the error
					// log below shows the output path as the source and a later Parcel carries
					// that name.
					setInputFileName(getOutputFileName());
				}
				inputStream = new BufferedInputStream(inputStream);
				outputStream = openOutputStream();
				// openOutputStream returns null when the file cannot be created; turning that into
				// FileNotFoundException sends it to the catch, so the result becomes FAILED.
				if (outputStream == null)
					throw new FileNotFoundException(fileName);
				// Copies in 128 KiB chunks (131072 bytes) until read returns -1 or 0.
				byte buf[] = new byte[1024 * 128];
				do {
					int numread = inputStream.read(buf);
					if (numread <= 0)
						break;
					outputStream.write(buf, 0, numread);
				} while (true);
				outputStream.close();
				inputStream.close();
				Log.i(BrowserDataService.TAG, String.format("File \"%s\" loaded", fileName));
			} catch (IOException e) {
				Log.e(BrowserDataService.TAG, String.format("Error copying file \"%s\" to \"%s\" // Message: \"%s\"", getInputFileName(), fileName, e.getMessage()));
				e.printStackTrace();
				setLoadedResult(Result.FAILED);
			} finally {
				// These also run after the explicit closes on success, and they are the only
				// closes on the failure path.
				Util.closeQuietly(outputStream);
				Util.closeQuietly(inputStream);
			}
		}
		// Here the name refers to the field, because the local stream is out of scope: a
		// caller-supplied stream is closed whether or not a copy happened.
		if (inputStream != null)
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		// Anything but FAILED, including the skip path and IN_PROGRESS after a clean copy, ends as
		// SUCCESSFUL before the listener hears of it.
		if (getLoadedResult() != Result.FAILED)
			setLoadedResult(Result.SUCCESSFUL);
		invokeListener();
	}
	
	/**
	 * Opens the output path for writing and replaces any existing content; on
	 * FileNotFoundException it prints the trace and returns null, which run treats as a failure.
	 */
	protected OutputStream openOutputStream() {
		BufferedOutputStream outputStream = null;
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(getOutputFileName()));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return outputStream;
	}

	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public String getOutputFileName() {
		return outputFileName;
	}
	
	/**
	 * Lets Android rebuild loaders through the Parcel constructor; a rebuilt loader carries only
	 * its names and result.
	 */
	public static final Creator<FileLoader> CREATOR = new Creator<FileLoader>() {
		
		@Override
		public FileLoader[] newArray(int size) {
			return new FileLoader[size];
		}
		
		@Override
		public FileLoader createFromParcel(Parcel source) {
			return new FileLoader(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getInputFileName());
		dest.writeString(getOutputFileName());
		dest.writeSerializable(getLoadedResult());
	}

	public interface OnFinishListener {
		void onFinish(FileLoader loader);
	}
	
}
