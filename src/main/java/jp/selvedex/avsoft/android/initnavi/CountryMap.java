/*
 * Holds a lookup from code keys to area strings, built from a flat JSON object whose keys are
 * codes and whose values are areas. byJson parses that text, and newCache wraps byJson as the
 * loader of a JsonCache that starts from an empty map. getArea answers single lookups, and
 * toJSONObject rebuilds an object of the same shape through JavascriptDriver.put.
 */
package jp.selvedex.avsoft.android.initnavi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CountryMap {
    /**
     * Empty map passed to JsonCache.newInstance together with the loader.
     */
    private static final CountryMap NULL = new CountryMap();

    private final Map<String, Country> mMap = new HashMap<String, Country>();

    public final JSONObject toJSONObject() {
        final JSONObject obj = new JSONObject();

        for (String k : mMap.keySet()) {
            final Country c = mMap.get(k);
            JavascriptDriver.put(obj, k, c.area);
        }
        return obj;
    }

    public final String getArea(final String countryCode2) {
        final Country c = mMap.get(countryCode2);
        // Returns null when the code has no entry.
        return (c == null) ? null : c.area;
    }

    public static JsonCache<CountryMap> newCache() {
        return (JsonCache.newInstance(NULL, new JsonCache.JsonLoader<CountryMap>() {
            @Override
            public CountryMap load(final String data) throws JSONException {
                return (byJson(data));
            }
        }));
    }

    public static CountryMap byJson(final String jsonData) throws JSONException {
        final CountryMap map = new CountryMap();

        // A top-level value that is not a JSON object fails this cast with ClassCastException, not
        // JSONException.
        final JSONObject json = (JSONObject) (new JSONTokener(jsonData)).nextValue();
        for (Iterator<String> it = json.keys(); it.hasNext();) {
            final String key = it.next();
            final String value = json.getString(key);

            final Country c = new Country(key, value);
            map.mMap.put(c.iso3166, c);
        }
        return map;
    }

    private static final class Country {
        final String iso3166;
        final String area;

        Country(final String iso3166, final String area) {
            this.iso3166 = iso3166;
            this.area = area;
        }
    }
}
