/*
 * Filters resources in the background, keeping, in order, only those whose getResourceFile returns
 * non-null; the list is sized to the input count.
 */
package com.Melrario.loaders;

import android.os.AsyncTask;

import com.Melrario.dao.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResourceLoaderTask extends AsyncTask<Resource, Void, List<Resource>> {
	
	@Override
	protected List<Resource> doInBackground(Resource... res) {
		List<Resource> resList = new ArrayList<Resource>(res.length);
		File resFile;
		for (Resource resource : res) {
			if ((resFile = resource.getResourceFile()) != null)
					resList.add(resource);
		}
		return resList;
	}
}
