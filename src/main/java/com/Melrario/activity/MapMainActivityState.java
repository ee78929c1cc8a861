/*
 * Holds a single flag telling whether the map's info dialog is visible.
 */
package com.Melrario.activity;

public class MapMainActivityState
{
	private boolean mIsInfoDialogVisible;
	
	public boolean isInfoDialogVisible()
	{
		return mIsInfoDialogVisible;
	}
	
	public void setInfoDialogVisible(boolean isInfoDialogVisible)
	{
		mIsInfoDialogVisible = isInfoDialogVisible;
	}
}
