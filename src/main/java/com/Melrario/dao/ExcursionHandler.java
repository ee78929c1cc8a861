package com.Melrario.dao;

import android.content.Context;
import android.util.Log;

import com.Melrario.service.BrowserDataService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

import org.raldarix.ticker.util.Util;

/**
 * A {@link Serializable} class that handles excursion instances
 * (includes excursion full name, {@link Packet}; packet name and excursion category id
 * and excursion data as well)
 * 
 * This class is used to save/restore "opened" excursions thus allowing user to
 * start a piece of the app and retrieve it's working state later
 * 
 */
public class ExcursionHandler implements Serializable {

	private static final long serialVersionUID = 654553741733773737L;

	public static final String TAG = ExcursionHandler.class.getSimpleName();

	public interface OnExcursionLoadedListener {
		public abstract void onExcursionLoaded(Excursion excursion);
	}

	/// Store only excursion name, package and id so it would be possible to serialize it
	private String excursionName;
	private String packageName;
	private int excursionCategoryId;
	private int excursionId;
	/**
	 * A snapshot taken at creation. Later changes to the excursion's order flag are not reflected
	 * here, and setOrdered does not touch the excursion.
	 */
	private boolean isOrdered;

	/// Excursion instance should be loaded by a service
	private transient Excursion excursion;

	/**
	 * The fields are copied before validation. A null parent package, or a negative category id,
	 * throws; a category id of 0 is accepted.
	 */
	private ExcursionHandler(Excursion ex) {
		this.excursionName = ex.getName();
		this.packageName = ex.getParentPacketName();
		this.excursionCategoryId = ex.getCategoryId();
		this.excursionId = ex.getId();
		this.isOrdered = ex.isUseOrder();
		this.excursion = ex;

		if (packageName == null) {
			throw new RuntimeException("Can't create excursion handler: excursion instance doesn't specify it's parent package");
		}
		if (excursionCategoryId < 0) {
			throw new RuntimeException(String.format("Can't create excursion handler: excursion instance doesn't specify it's categoryId (%d)", ex.getCategoryId()));
		}
	}

	/**
	 * Get an instance of {@link ExcursionHandler} class for an excursion
	 * 
	 * @param ex Excursion instance
	 * @return {@link ExcursionHandler}
	 */
	public static ExcursionHandler create(Excursion ex) {
		return new ExcursionHandler(ex);
	}

	/**
	 * Restore an excursion handler from file
	 * 
	 * @param filePath name of the file to restore handler from
	 * @return Excursion handler restored from file, or null if it can't be restored
	 */
	public static ExcursionHandler restore(String filePath) {
		BrowserDataService dataService = BrowserDataService.getInstance();
		if (dataService == null) {
			Log.e(TAG, String.format("Can't restore ExcursionHandler from \"%s\": service is null", filePath));
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new BufferedInputStream(
					dataService.openFileInput(filePath)));
			// A failed read returns null from one of the catch blocks below. The finally block
			// closes the stream on every path.
			ExcursionHandler restored = (ExcursionHandler) in.readObject();
			Log.v(TAG, "ExcursionHandler restored: " + restored);
			///check if it is possible to restore excursion now
			boolean found = false;
			String packet = restored.getPackageName();
			// A handler is only usable while its packet is still registered with the service.
			// Otherwise its saved file is removed, so the same stale handler is not restored
			// again.
			for (Packet p: dataService.getBinder().getRegisteredPackets()) {
				if (p.getPacketPackage().equals(packet)) {
					found = true;
					break;
				}
			}
			if (!found) {
				Log.w(TAG, String.format("Can't restore excursion handler: excursion package \"%s\" is not available", restored.getPackageName()));
				/// Remove the handler file of the unavailable package
				String fullPath = String.format("%s/%s", dataService.getFilesDir(), filePath);
				File file = new File(fullPath);
				boolean deleted = file.delete();
				Log.w(TAG, String.format("excursion handler file \"%s\" deleted: %s", fullPath, deleted));
				return null;
			}
			return restored;
		} catch (StreamCorruptedException e) {
			Log.e(TAG, String.format("Can't restore ExcursionHandler from \"%s\"", filePath));
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.w(TAG, String.format("Can't restore ExcursionHandler from \"%s\": file not found", filePath));
		} catch (IOException e) {
			Log.e(TAG, String.format("Can't restore ExcursionHandler from \"%s\"", filePath));
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			Log.e(TAG, String.format("Can't restore ExcursionHandler from \"%s\"", filePath));
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Returns excursion's name
	 */
	public String getExcursionName() {
		return excursionName;
	}

	/**
	 * Returns the package name that
	 * this excursion belongs to
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * Get excursion's id
	 * 
	 * @return excursion id
	 */
	public int getId() {
		return excursionId;
	}

	/**
	 * Returns excursion category id
	 */
	public int getCategoryId() {
		return excursionCategoryId;
	}

	public void requestExcursion(final OnExcursionLoadedListener listener) {
		// When the excursion is already present, the listener runs at once on the caller's thread.
		// Otherwise it runs later from the task queued on the service ticker. If the service is
		// null, the listener is never called.
		if (excursion != null) {
			listener.onExcursionLoaded(excursion);
		} else {
			final BrowserDataService dataService = BrowserDataService.getInstance();
			if (dataService == null) {
				Log.e(TAG, String.format("Can't load \"%s\": service is null", this));
			} else {
				Util.QCall(dataService.getTicker(), new Runnable() {
					@Override
					public void run() {
						// The loaded excursion is kept, so later requests are answered without
						// another load.
						excursion = dataService.getBinder().getExcursionData(ExcursionHandler.this);
						listener.onExcursionLoaded(excursion);
					}
				}).queue();
			}
		}
	}

	/**
	 * Save this excursion handler to file (without an actual excursion data)
	 * 
	 * @param path file name
	 */
	public void save(String path) {
		BrowserDataService dataService = BrowserDataService.getInstance();
		if (dataService == null) {
			Log.e(TAG, String.format("Can't save \"%s\" to \"%s\": service is null", this, path));
			return;
		}
		ObjectOutputStream out = null;
		FileOutputStream fileOut = null;
		try {
			fileOut = dataService.openFileOutput(path, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(new BufferedOutputStream(fileOut));
			out.writeObject(this);
			Log.v(TAG, "ExcursionHandler sucessfully persisted");
		} catch (FileNotFoundException e) {
			Log.e(TAG, String.format("Can't save \"%s\" to \"%s\"", this, path));
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, String.format("Can't save \"%s\" to \"%s\"", this, path));
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					// The buffered bytes are flushed before closing, even when writeObject failed
					// part way.
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public String toString() {
		return String.format("[ExcursionHandler (excursion %s; cat.id %d)]", getPackageName(), getCategoryId());
	}

	/**
	 * A boolean flag to show whether
	 * this excursion is ordered
	 */
	public boolean isOrdered() {
		return isOrdered;
	}

	public void setOrdered(boolean isOrdered) {
		this.isOrdered = isOrdered;
	}
}
