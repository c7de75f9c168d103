package com.talrovan.Intelsys.kmadmin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the drives of the distance admin from the "rows" array of the server's km-admin reply.
 */
/* package-private */ final class DriveFactory {

    private DriveFactory() {
    }

    /**
     * One Drive per row object, in server order. Entries that are not objects or carry no
     * "time_begin" (summary rows) are skipped; a drive row with a missing or malformed field
     * throws, failing the whole load.
     */
    /* package-private */ static List<Drive> fromJson(JSONArray rows) throws JSONException {
        List<Drive> drives = new ArrayList<>(rows.length());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.has("time_begin")) {
                drives.add(new Drive(row));
            }
        }
        return drives;
    }
}
