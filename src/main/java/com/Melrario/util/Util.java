/*
 * Provides static helpers for point-of-interest filtering, generic predicate search and
 * combination, storage checks, scaled bitmap loading, file copying and hex encoding. Predicate is
 * the common contract: the three POI filters are Predicate constants, and findFirst,
 * findFirstPosition, remove, filter, invertPredicate, conjunction and disjunction accept or build
 * any Predicate. The helpers keep no mutable state, so calls need no order.
 * decodeSampledBitmapFromFile relies on calculateInSampleSize to pick the down-sampling factor
 * from the bounds it reads first.
 */
package com.Melrario.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.Melrario.dao.PointInterest;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class Util {

	/**
	 * Single-method test shared by every filter and search helper in this class.
	 */
	public interface Predicate<T> {
		boolean apply(T item);
	}
	
	/**
	 * A POI counts as part of a multipoint object whenever its multipoint id is anything other
	 * than -1.
	 */
	public static final Predicate<PointInterest> MULTIPOIS_FILTER = new Predicate<PointInterest>() {
		@Override public boolean apply(PointInterest item) {
			return item.getMultipointObjectId()!=-1;
		}
	};
	/**
	 * True only for a POI that is primary and also belongs to a multipoint object.
	 */
	public static final Predicate<PointInterest> PRIMARY_POIS_FILTER = new Predicate<PointInterest>() {
		@Override public boolean apply(PointInterest item) {
			return item.isPrimary() && MULTIPOIS_FILTER.apply(item);
		}
	};

	/**
	 * True when the primary flag and multipoint membership agree, either both false or both true.
	 * It therefore also accepts every item PRIMARY_POIS_FILTER accepts, and it rejects non-primary
	 * multipoint members and primary POIs with id -1.
	 */
	public static final Predicate<PointInterest> PLAIN_POI_FILTER = new Predicate<PointInterest>() {
		@Override public boolean apply(PointInterest item) {
			return !item.isPrimary() && !MULTIPOIS_FILTER.apply(item)
					|| item.isPrimary() && MULTIPOIS_FILTER.apply(item);
		}
	};
	
	/**
	 * The name "inner" always counts as available. Any other name, null included, checks the
	 * primary external storage, which must report MEDIA_MOUNTED (mounted read-write).
	 */
	public static boolean checkStorageAvailability(final String storageName) {
		boolean storageAvailable = false;;
		if ("inner".equals(storageName)) {
			storageAvailable = true;
		} else {
			String state = Environment.getExternalStorageState();
			storageAvailable = Environment.MEDIA_MOUNTED.equals(state);
		}
		return storageAvailable;
	}
	
	/**
	 * The path comes from the SECONDARY_STORAGE environment variable, and an unset variable gives
	 * false. A set path also needs a readable, writable directory whose listFiles() returns
	 * non-null, and the outcome of each check is logged.
	 */
	public static boolean checkSecondaryExternalStorageAvailability() {
		boolean available = false;
		String path = System.getenv("SECONDARY_STORAGE");
		if(path!=null) {
			File dir = new File(path);
			boolean directory = dir.isDirectory();
			boolean canRead = dir.canRead();
			boolean canWrite = dir.canWrite();
			File[] files = dir.listFiles();
			Log.d(Util.class.getSimpleName(),String.format("%s is dir: %s, r: %s, w: %s, files count: %s",
					dir.getAbsolutePath(), directory, canRead, canWrite, files==null ? "null": files.length));
			available = directory && canRead && canWrite && (files!=null);
		}
		return available;
	}
	
	/**
	 * An empty argument list gives true. The loop stops at the first POI that fails
	 * PRIMARY_POIS_FILTER.
	 */
	public static boolean checkPoisPrimary(final PointInterest...poisToCheck) {
		boolean primary = true;
		for (PointInterest poi : poisToCheck) {
			if (!PRIMARY_POIS_FILTER.apply(poi)) {
				primary = false;
				break;
			}
		}
		return primary;
	}
	
	/**
	 * Returns the first match in iteration order. Null means either no match or a matching null
	 * item, and the caller can't tell which.
	 */
	public static <T> T findFirst(final Collection<T> items, final Predicate<T> pred) {
		T result = null;
		for (T item : items) {
			if (pred.apply(item)) {
				result = item; 
				break;
			}
		}
		return result;
	}
	
	/**
	 * Gives the zero-based index in iteration order, or -1 when nothing matches. For [a, b, c]
	 * with only c matching, result is incremented past a and b, the loop breaks at c, and 2 is
	 * returned.
	 */
	public static <T> int findFirstPosition(final Collection<T> items, final Predicate<T> pred) {
		int result = 0;
		boolean found = false;
		for (T item : items) {
			if (pred.apply(item)) {
				found = true; 
				break;
			}
			result++;
		}
		return found ? result : -1;
	}

	/**
	 * Decodes in two passes. The first, with inJustDecodeBounds, fills only outWidth/outHeight.
	 * That pass consumes the stream, so it is closed and reopened for the real decode at the
	 * computed sample size. An IOException gives null, and BitmapFactory also returns null for
	 * undecodable data.
	 */
	public static Bitmap decodeSampledBitmapFromFile(final String absPath, final int reqWidth, final int reqHeight) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(absPath));
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;

			in = new BufferedInputStream(new FileInputStream(absPath));
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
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
		return bitmap;
	}

	/**
	 * Each axis ratio is rounded and the smaller one is kept, so neither side falls much below the
	 * request. For 2000x1000 decoded to 500x500, widthRatio 4 and heightRatio 2 give 2. An image
	 * that already fits on both axes gives 1.
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
	
	public static boolean checkIsMultipoi(final PointInterest poi) {
		return MULTIPOIS_FILTER.apply(poi);
	}
	
	@SuppressWarnings("unchecked")
	public static <Item> Predicate<Item> invertPredicate(final Predicate<Item> toInvert) {
		return new Predicate<Item>() {
			@Override public boolean apply(final Item item) {
				return !toInvert.apply(item);
			}
		};
	}
	
	@SuppressWarnings("unchecked")
	public static <Item> Predicate<Item> conjunction(final Collection<Predicate<Item>> predicates) {
		return new Predicate<Item>() {
			@Override public boolean apply(final Item item) {
				boolean result = true;
				for (Predicate<Item> pred : predicates) {
					if (!pred.apply(item)) {
						result = false;
						break;
					}
				}
				return result;
			}
		};
	}
	
	@SuppressWarnings("unchecked")
	public static <Item> Predicate<Item> disjunction(final Collection<Predicate<Item>> predicates) {
		return new Predicate<Item>() {
			@Override public boolean apply(final Item item) {
				boolean result = false;
				for (Predicate<Item> pred : predicates) {
					if (pred.apply(item)) {
						result = true;
						break;
					}
				}
				return result;
			}
		};
	}
	
	/**
	 * Removes only the first match, through the iterator so the loop isn't broken by the removal.
	 * A collection whose iterator rejects remove throws UnsupportedOperationException.
	 */
	public static <T> boolean remove(final Collection<T> items, final Predicate<T> predicate) {
		boolean removed = false;
		for (Iterator<T> iterator=items.iterator(); iterator.hasNext();) {
			if (predicate.apply(iterator.next())) {
				iterator.remove();
				removed = true;
				break;
			}
		}
		return removed;
	}
	
	/**
	 * The result is a new collection of the given one's class; a class that can't be made that way
	 * (a fixed-size or read-only list) gives an ArrayList.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Collection<Item>, Item> T filter(final T collection, final Predicate<Item> predicate) {
		T result = null;
		try {
			@SuppressWarnings("unchecked")
			T tempCollection = (T) collection.getClass().newInstance();
			for (Item next : collection) {
				if (predicate.apply(next)) {
					tempCollection.add(next);
				}
			}
			result = tempCollection;
		} catch (IllegalAccessException | InstantiationException e) {
			// ArrayList always has a public no-argument constructor, so this recursion ends after
			// one step.
			result = (T) filter(new ArrayList<Item>(collection), predicate);
		}
		return result;
	}
	
	/**
	 * Returns false after any IO failure, printing the trace, and the target may then hold a
	 * partial copy. Both channels are closed in finally whichever way the copy ends.
	 */
	public static boolean copyFile(final File in, final File out) {
		boolean success = true;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(in).getChannel();
			outChannel = new FileOutputStream(out).getChannel();
			// transfer in chunks just below 64 MB
			final int maxCount = (64 * 1024 * 1024) - (32 * 1024);
			final long size = inChannel.size();
			long position = 0;
			// transferTo may move fewer bytes than asked, so position advances by the real count.
			// A 100 MiB file takes one call of at most 67,076,096 bytes, then further calls for
			// the rest.
			while (position < size) {
				position += inChannel.transferTo(position, maxCount, outChannel);
			}
		} catch (FileNotFoundException e) {
			success = false;
			e.printStackTrace();
		} catch (IOException e) {
			success = false;
			e.printStackTrace();
		} finally {
			if (inChannel != null) {
				try {
					inChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}
	
	/**
	 * Closes the stream if there is one; a failure to close is only printed.
	 */
	public static void closeQuietly(final Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, padded with '0' below 0x10. Masking with 0xFF
	 * turns signed bytes into 0 to 255, so {0x0A, (byte) 0xFF} gives "0aff". An empty array gives
	 * "".
	 */
	public static String toHex(final byte buffer[]) {
		final StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < buffer.length; i++) {
			if ((0xFF & buffer[i]) < 0x10) {
				hexString.append('0');
			}
			hexString.append(Integer.toHexString(0xFF & buffer[i]));
		}
		return hexString.toString();
	}
}
