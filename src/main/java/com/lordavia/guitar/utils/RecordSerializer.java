/*
 * Turns a take, stored as plucks grouped by tick, into a JSON array that Gson builds from plain
 * lists and maps. Only each pluck's index is kept.
 */
package com.lordavia.guitar.utils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RecordSerializer {

    /**
     * Writes a take as [{"time": tick, "tunes": [index, ...]}, ...] in time order. The end marker
     * is the entry with no tunes.
     */
    public static String toJson(Map<Long, List<PluckEvent>> record) {
        List<Map<String, Object>> entries = new ArrayList<>();
        // The TreeMap copy sorts the ticks in ascending order whatever the input map's order:
        // {200: [3], 0: [1, 5]} gives [{"time":0,"tunes":[1,5]},{"time":200,"tunes":[3]}].
        for (Map.Entry<Long, List<PluckEvent>> tick : new TreeMap<>(record).entrySet()) {
            List<Integer> tunes = new ArrayList<>();
            for (PluckEvent event : tick.getValue()) {
                tunes.add(event.getIndex());
            }
            // LinkedHashMap keeps "time" before "tunes" in each object.
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("time", tick.getKey());
            entry.put("tunes", tunes);
            entries.add(entry);
        }
        return new Gson().toJson(entries);
    }
}
