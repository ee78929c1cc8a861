/*
 * DAO for resource entities. It turns incoming resource objects into rows, replaces the whole
 * table in one transaction, and adds derived rows that give each point the resource matching its
 * icon type. Inserts go through the publishing create, so subscribers are notified of each one.
 */
package com.Melrario.orm.dao;

import com.Melrario.dao.Resource;
import com.Melrario.orm.tables.PoiEntity;
import com.Melrario.orm.tables.ResourceEntity;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class ResourceDao extends BasePublisherDao<ResourceEntity, Integer> {
    public static final String TAG = ResourceDao.class.getSimpleName();

    public ResourceDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ResourceEntity.class);
    }

    public static ResourceEntity createResourceModel(Resource fromResource) {
        ResourceEntity e = new ResourceEntity();
        e.setFeatureId(fromResource.getFeatureId());
        e.setIconTypeId(fromResource.getIconTypeId());
        e.setMain(fromResource.isMain());
        e.setPlainPath(fromResource.getPlainPath());
        e.setResourceId(fromResource.getResoruceId());
        e.setTourId(fromResource.getTourId());
        e.setType(fromResource.getType());
        return e;
    }

    /**
     * Copies every field that createResourceModel sets into a new entity, so the queried row is
     * left untouched when the copy gets a new feature id and is inserted.
     */
    public static ResourceEntity createResourceCopy(ResourceEntity other) {
        ResourceEntity e = new ResourceEntity();
        e.setFeatureId(other.getFeatureId());
        e.setResourceId(other.getResourceId());
        e.setIconTypeId(other.getIconTypeId());
        e.setMain(other.isMain());
        e.setPlainPath(other.getPlainPath());
        e.setTourId(other.getTourId());
        e.setType(other.getType());
        return e;
    }

    /**
     * For each point, finds the first resource with the point's icon type id, copies it, sets the
     * copy's feature id to the point's category id, and inserts the copy. Points without a match
     * are skipped. An SQL error on one point is printed and the loop continues, so rows already
     * inserted stay.
     */
    public void adjustPoiIcons(List<PoiEntity> pois) {
        ResourceEntity res;

        for (PoiEntity e : pois) {
            try {

                int iconId = e.getIconTypeId();
                res = queryForIconId(iconId);
                if (res != null) {

                    // create copy
                    res = createResourceCopy(res);
                    // The category id is narrowed to int by this cast.
                    res.setFeatureId((int)e.getCategoryId());

                    create(res);
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns the first row with this icon type, or null when none matches or the query fails.
     * When several rows match, the database decides which comes first.
     */
    public ResourceEntity queryForIconId(int iconId) {
        ResourceEntity entity = null;
        try {
            entity = queryBuilder()
                        .where()
                        .eq("icon_type_id", iconId)
                        .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Same clear-and-insert transaction as the point DAO: either all rows are written and it
     * returns true, or the table is rolled back and it returns false.
     */
    public boolean redefineEntities(final Collection<Resource> in) {

        Callable<Void> transactionCall = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                TableUtils.clearTable(getConnectionSource(), ResourceEntity.class);

                for (Resource res : in) {
                    ResourceEntity e = createResourceModel(res);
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
