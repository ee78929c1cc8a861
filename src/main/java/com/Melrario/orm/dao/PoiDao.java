/*
 * DAO for point entities that turns incoming point objects into table rows and can replace the
 * whole table in one transaction. Rows are inserted through the publishing create, so subscribed
 * listeners are notified of each inserted point.
 */
package com.Melrario.orm.dao;

import com.Melrario.dao.PointInterest;
import com.Melrario.orm.tables.PoiEntity;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

public class PoiDao extends BasePublisherDao<PoiEntity, Integer> {
    public static final String TAG = PoiDao.class.getSimpleName();

    public PoiDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, PoiEntity.class);
    }

    /**
     * Copies fields from the source into a new, unsaved entity; the source's name becomes the
     * title.
     */
    public static PoiEntity createPoiModel(PointInterest fromPoi) {
        PoiEntity e = new PoiEntity();
        e.setCategoryId(fromPoi.getCategoryId());
        e.setClusterId(fromPoi.getClusterId());
        e.setTitle(fromPoi.getName());
        e.setDescription(fromPoi.getDescription());
        e.setCityName(fromPoi.getCity());
        e.setIconTypeId(fromPoi.getIconTypeId());
        e.setMultipointObjectId(fromPoi.getMultipointObjectId());
        e.setParentId(fromPoi.getParentId());
        e.setPrimary(fromPoi.isPrimary());
        e.setRadius(fromPoi.getRadius());
        e.setTourId(fromPoi.getTourId());
        e.setClusterPriority(fromPoi.getProirity());
        e.setLatitide(fromPoi.getLatitude());
        e.setLongitude(fromPoi.getLongitude());
        return e;
    }

    /**
     * Clears the table and inserts one row per element inside a single transaction, so a failure
     * rolls back to the previous contents and returns false. An empty collection leaves the table
     * empty. Create notifications are posted during the transaction, before it commits.
     */
    public boolean redefineEntities(final Collection<PointInterest> in) {

        Callable<Void> transactionCall = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                TableUtils.clearTable(getConnectionSource(), PoiEntity.class);

                for (PointInterest poi : in) {
                    PoiEntity e = createPoiModel(poi);
                    create(e);
                }

                return null;
            }
        };

        try {
            TransactionManager.callInTransaction(getConnectionSource(), transactionCall);
            return true;
        } catch (SQLException e1) {
            e1.printStackTrace();
            return false;
        }
    }
}
