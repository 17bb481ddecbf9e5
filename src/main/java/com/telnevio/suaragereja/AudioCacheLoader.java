package com.telnevio.suaragereja;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the cache map saved under the extra FILENAME, registers it with AudioCacheService under
 * that name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR (FILENAME and
 * MERGE_AND_DELETE passed on).
 */
public class AudioCacheLoader extends CancellableIntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.telnevio.suaragereja.extra.FILENAME");
        final CancelSignal cancel = startJob();
        // Any other IOException leaves ERROR in place, including bad JSON or an unknown status,
        // both of which read wraps.
        String result = "ERROR";
        try {
            final AudioCacheMap map = read(this, filename, cancel);
            // A cancelled read returns a partial map, so it is not registered.
            if (cancel.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastManager.sendBroadcast(outcome(result, intent));
    }

    // Reads the map that AudioCacheMap.save wrote to the app-private file of that name into a map
    // of the default size; stops reading when cancelled.
    static AudioCacheMap read(Context context, String filename, CancelSignal cancel) throws IOException {
        // This map has no removal callback. A file with more entries than the default size evicts
        // the oldest entries as they are read, and their cached files are deleted.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            // The whole array is on the first line. For an empty file, String.valueOf turns the
            // null line into "null", which fails to parse and ends as an IOException.
            final JSONArray items = new JSONArray(String.valueOf(reader.readLine()));
            for (int i = 0; i < items.length() && !cancel.isCancelled(); i++) {
                final JSONObject item = items.getJSONObject(i);
                final String key = item.getString("key");
                map.setPath(key, item.getString("path"));
                map.setFlag(key, item.getBoolean("downloaded"));
                map.setStatusAt(key, item.getInt("progress"),
                    CacheItem.Status.valueOf(item.getString("status")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
