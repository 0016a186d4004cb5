/*
 * Saves the index as JSON on the IntentService worker thread. The text is written to a temporary
 * file first and then renamed over the real name, so the real file is replaced only after the new
 * text has been written in full. SAVED goes out only when the rename succeeds. AudioCacheLoader
 * reads the same layout back, using only its items array.
 */
package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes an audio cache index (extra AUDIO_CACHE) to its file in the internal files folder (extra FILENAME), by way of
 * FILENAME.tmp, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev295341.app794002.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev295341.app794002.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a file name or an index, nothing is written and ERROR is sent; its FILENAME
        // extra may then be null.
        String filename = intent.getStringExtra(AudioCacheService.extra.FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.extra.AUDIO_CACHE);
        boolean saved = false;
        if (filename != null && cache != null) {
            try {
                String tmp = filename + ".tmp";
                OutputStream out = openFileOutput(tmp, Context.MODE_PRIVATE);
                try {
                    // Encoded as UTF-8, the charset AudioCacheLoader decodes with.
                    out.write(toJson(cache).getBytes(Charset.forName("UTF-8")));
                } finally {
                    out.close();
                }
                // renameTo reports failure by returning false rather than throwing. The .tmp file
                // then stays, and the broadcast is ERROR.
                saved = getFileStreamPath(tmp).renameTo(getFileStreamPath(filename));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcast.addCategory(AudioCacheService.CATEGORY_NONE);
        broadcast.putExtra(AudioCacheService.extra.FILENAME, filename);
        sendBroadcast(broadcast);
    }

    /** {"format":1,"items":[{"uri":…,"filename":…,"downloaded":…,"status":…,"size":…}, …]} */
    private static String toJson(AudioCacheMap cache) throws JSONException {
        JSONArray items = new JSONArray();
        // Takes the same lock as the map's synchronized methods, so entries changed on the main
        // thread are not read half-written.
        synchronized (cache) {
            for (CacheItem item : cache.items.values()) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("filename", item.filename);
                entry.put("downloaded", item.downloaded);
                entry.put("status", item.status.name());
                entry.put("size", item.size);
                items.put(entry);
            }
        }
        return new JSONObject().put("format", 1).put("items", items).toString();
    }
}
