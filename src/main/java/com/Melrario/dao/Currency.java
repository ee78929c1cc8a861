/*
 * Currency lookup backed by a fixed static table that maps a numeric id to a pair of full name and
 * short designation. getDesignation resolves an id to its designation. parseName matches a full
 * name against the table and, on success, fills in this instance's name and designation. Unknown
 * ids or names are logged and answered with an empty designation or with false.
 */
package com.Melrario.dao;

import android.util.Log;
import android.util.Pair;

import com.Melrario.service.BrowserDataService;

import java.util.HashMap;
import java.util.Map;

import org.raldarix.ticker.annotation.Async;

public class Currency {
    /**
     * In each pair, first is the full name that parseName matches and second is the designation
     * that getDesignation returns.
     */
    private static final Map<Integer, Pair<String, String>> currencyMappings = new HashMap<Integer, Pair<String, String>>();

    public static final String PARSE_NAME = "_parseName";

    static {
        currencyMappings.put(1, Pair.create("рубль", "руб."));
        currencyMappings.put(2, Pair.create("доллар", "$"));
    }

    private String name = "";
    private String designation = "";

    public void setName(String name) {
        this.name = name;
    }

    public static String getDesignation(int currencyId) {
        Pair<String, String> mapping = currencyMappings.get(currencyId);
        String desination;

        // An unknown id gives an empty string rather than null, so callers can concatenate the
        // result directly.
        if (mapping == null) {
            desination = "";
            Log.w(BrowserDataService.TAG, String.format("Currency id \"%d\" were not regnized", currencyId));
        } else {
            desination = mapping.second;
        }

        return desination;
    }

    @Async(alias = PARSE_NAME)
    public boolean parseName(String name) {
        Pair<String, String> mapping = null;
        // Linear scan over the map values. An unrecognised name leaves name and designation at
        // their previous values.
        for (Pair<String, String> entityMapping : currencyMappings.values()) {
            if (entityMapping.first.equals(name)) {
                mapping = entityMapping;
                break;
            }
        }
        boolean success = true;
        if (mapping == null) {
            Log.w(BrowserDataService.TAG, String.format("Currency \"%s\" were not regnized", name));
            success = false;
        } else {
            this.name = mapping.first;
            this.designation = mapping.second;
        }
        return success;
    }

    public String getName() {
        return name;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getDesignation() {
        return designation;
    }
}
