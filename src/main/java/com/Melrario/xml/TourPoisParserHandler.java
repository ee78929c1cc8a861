/*
 * Configures an XML handler that builds one ExcursionPoiHandler per "tour_pois" element. It pairs
 * each incoming field name with a QCall naming the setter that should receive it, and gives
 * "DocumentElement" as the only root name.
 */
package com.Melrario.xml;

import com.Melrario.dao.ExcursionPoiHandler;
import com.Melrario.dao.PointInterest;

import org.raldarix.ticker.util.Util;

public class TourPoisParserHandler extends AbstractHandler<ExcursionPoiHandler> {

    public TourPoisParserHandler() {
        super();

		map("id", Util.QCall(ExcursionPoiHandler.class, "_setId"));
		map("POIID", Util.QCall(ExcursionPoiHandler.class, "_setPoiId"));
		map("TourID", Util.QCall(ExcursionPoiHandler.class, "_setTourId"));
		// Both the Path and the FileName spelling of each audio field map to the same setter:
		// DirectHi goes to _setFwdForeword, DirectBuy to _setFwdAfterword, BackHi to
		// _setBwdForeword and BackBuy to _setBwdAfterword.
		map("DirectHiAudioPath", Util.QCall(ExcursionPoiHandler.class, "_setFwdForeword"));
        map("DirectBuyAudioPath", Util.QCall(ExcursionPoiHandler.class, "_setFwdAfterword"));
        map("DirectHiAudioFileName", Util.QCall(ExcursionPoiHandler.class, "_setFwdForeword"));
        map("DirectBuyAudioFileName", Util.QCall(ExcursionPoiHandler.class, "_setFwdAfterword"));
        map("BackHiAudioFileName", Util.QCall(ExcursionPoiHandler.class, "_setBwdForeword"));
        map("BackBuyAudioFileName", Util.QCall(ExcursionPoiHandler.class, "_setBwdAfterword"));
        map("BackHiAudioPath", Util.QCall(ExcursionPoiHandler.class, "_setBwdForeword"));
        map("BackBuyAudioPath", Util.QCall(ExcursionPoiHandler.class, "_setBwdAfterword"));
		map("SortOrder", Util.QCall(ExcursionPoiHandler.class, "set_sort_order"));
		map("AudioFileName", Util.QCall(ExcursionPoiHandler.class, "_setAudioFileName"));
		map("VideoFileName", Util.QCall(ExcursionPoiHandler.class, "_setVideoFileName"));

		// These two timestamp setters are looked up on PointInterest, not on ExcursionPoiHandler.
		map("created_at", Util.QCall(PointInterest.class, "_setCreatedDate"));
		map("updated_at", Util.QCall(PointInterest.class, "_setUpdatedDate"));
    }

    @Override
    protected String getElementName() {
        return "tour_pois";
    }

    @Override
    protected String[] getRoots() {
        return new String[] { 
                "DocumentElement"
        };
    }

    @Override
    protected ExcursionPoiHandler createNewElement() {
        return new ExcursionPoiHandler();
    }

}
