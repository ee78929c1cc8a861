package com.Melrario.service;

import com.Melrario.dao.Excursion;
import com.Melrario.dao.ParcelableIntegerSet;
import com.Melrario.dao.PhraseItem;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.Resource;

/**
 * What a packet's DataService offers the browser service (PackageDataService.onBind).
 */
interface IPackageDataService {

    boolean deletePackages(String oldLocation);

    String getPackageLogs();

    boolean checkPackageAvaibleOnSdcard();

    String getDataKey();

    boolean isLicenseChecked();

    boolean requestStop();

    List<Resource> getResourcesByFeatureId(int featureId);

    List<Excursion> getExcursions();

    List<PhraseItem> getPhraseItems();

    boolean isUpdateAvailable(int newVersion);

    boolean requestUpdate(int newVersion, String storage);

    boolean isDataLoadingInProgress();

    ParcelFileDescriptor getMapFile();

    boolean isDataLoaded();

    ParcelFileDescriptor getResourceData(in Resource resource);

    List<PointInterest> getExcursionPois(in Excursion excursion, int offset);

    String getPoiDescription(int poiId);

    List<PointInterest> getPacketPois(int offset);

    List<PointInterest> getPoisByCluster(in ParcelableIntegerSet clusterIds);

    Excursion getExcursionById(int categoryId);

    void clearVersion();

    List<PointInterest> getPoisByParentId(int parentId);

    void stop();
}
