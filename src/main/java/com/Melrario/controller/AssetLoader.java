/*
 * Hands FileLoader the asset name plus a target path made of the app's files directory, a slash
 * and that same name.
 */
package com.Melrario.controller;

import android.content.Context;

import com.Melrario.activity.App;
import com.Melrario.loaders.FileLoader;

public class AssetLoader extends FileLoader {
    public AssetLoader(Context context, String inputAssetName) {
        super(context, inputAssetName, App.getInstance().getFilesDir() + "/"
                + inputAssetName);
    }
}
