package com.Melrario.util;

import com.Melrario.activity.App;
import com.Melrario.dao.PointInterest;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.PoiCache;

import java.util.HashSet;
import java.util.Set;

/**
 * Обновляет кэш точек: точки из кэша заменяются доступными точками той же категории,
 * точки без совпадающей категории удаляются.
 */
public class PoiCacheUpdateHelper {
    final App app = App.getInstance();

    private final BrowserDataService.RequestCallback poiRequestCallback = new BrowserDataService.RequestCallback() {
        @Override
        public void onPoisLoaded(Set<PointInterest> pois) {
            doCacheDiff(pois);
        }
    };

    private void doCacheDiff(Set<PointInterest> availablePois) {
        PoiCache pointInterestCache = PoiCache.getInstance(app);
        // Takes a snapshot first because the cache is modified below.
        PointInterest[] toRemove = pointInterestCache.toArray(new PointInterest[]{});
        if (pointInterestCache.isEmpty()) {
            // Ничего не остается делать. Это нормальный способ выхода, никаких ошибок
            return;
        }
        HashSet<PointInterest> poisToAdd = new HashSet<PointInterest>(pointInterestCache.size());
        // Each cached poi is replaced by the first available poi of its category. Which one is
        // picked follows the set's iteration order. Cached pois of the same category collapse into
        // one, so the cache can shrink. Pois with no category match are dropped.
        for (PointInterest poi : toRemove) {
            PointInterest availbablePoi = findPoi(availablePois, poi.getCategoryId());
            if (availbablePoi != null) {
                poisToAdd.add(availbablePoi); // Если категории совпадают, тогда обновляем на новую.
            }
        }
        // Удалим старые
        for (PointInterest poi : toRemove) {
            pointInterestCache.remove(poi);
        }
        pointInterestCache.addAll(poisToAdd);
        // Теперь список доступных правильно отображает состояние дел на данный момент
        pointInterestCache.notifyListeners();
    }

    private PointInterest findPoi(Set<PointInterest> fromSet, int categoryId) {
        for (PointInterest poi : fromSet) {
            if (poi.getCategoryId() == categoryId) return poi;
        }
        return null;
    }
}
