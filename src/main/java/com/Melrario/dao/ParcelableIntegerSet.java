/*
 * Sends a HashSet of Integer through an Android Parcel as a count followed by an int array.
 * CREATOR reads them back in the same order and adds each value to a new set.
 */
package com.Melrario.dao;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashSet;

public class ParcelableIntegerSet extends HashSet<Integer> implements Parcelable {
	private static final long serialVersionUID = -3867159243237201851L;

	public ParcelableIntegerSet() {
		
	}
	
	public ParcelableIntegerSet(Collection<Integer> another) {
		super(another);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		int[] values = new int[size()];
		int i = 0;
		
		for (int it : this) {
			values[i++] = it;
		}
		
		// The count goes ahead of the array so that the reader can size its buffer before calling
		// readIntArray, which fills an existing array.
		dest.writeInt(i);
		dest.writeIntArray(values);
	}
	
	public static final Parcelable.Creator<ParcelableIntegerSet> CREATOR = new Parcelable.Creator<ParcelableIntegerSet>() {
		public ParcelableIntegerSet[] newArray(int size) {
			
			return new ParcelableIntegerSet[size];
		}
		
		public ParcelableIntegerSet createFromParcel(Parcel source) {
			int count = source.readInt();
			int[] buffer = new int[count];
			
			source.readIntArray(buffer);
			
			ParcelableIntegerSet result = new ParcelableIntegerSet();
			
			// Order in the parcel follows the set's iteration order, so the rebuilt set holds the
			// same values, though not necessarily in the same iteration order.
			for (int it : buffer) {
				result.add(it);
			}
			
			return result;
		}
	};
}
