/*
 * Lets a fragment get the FeatureInfo held by its host activity.
 */
package com.Melrario.fragment;

import com.Melrario.model.FeatureInfo;

public interface IFeatureInfoHolder {
	FeatureInfo retrieveFeatureInfo();
}
