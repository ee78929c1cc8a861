package com.Melrario.guidespackage;

import com.Melrario.service.PackageDataService;

/**
 * The packet's service the browser binds to by name ({@link PackageDataService#SERVICE_NAME}).
 */
public class DataService extends PackageDataService {

    /**
     * No licensing key ships with this source, so the licence check refuses the packet.
     */
    @Override
    protected String getKey() {
        return null;
    }

    /**
     * The packet's application label.
     */
    @Override
    protected String getPackageTitle() {
        return getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
    }
}
