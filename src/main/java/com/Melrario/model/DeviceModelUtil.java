package com.Melrario.model;

import android.os.Build;

public class DeviceModelUtil {

    /**
     * Manufacturer and model, e.g. "Acme X1". A model that already starts with the manufacturer's
     * name is returned alone.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
