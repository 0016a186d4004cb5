package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache index from its file in the internal files folder (extra FILENAME) and broadcasts LOADED with
 * FILENAME and the index (extra AUDIO_CACHE). A missing, unreadable or corrupt file loads as an empty index, or as
 * the entries read before the fault; a download that was running when the index was saved loads as QUEUED.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.mivorio.dev295341.app794002.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev295341.app794002.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.extra.FILENAME);
        Intent broadcast = new Intent(filename != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        broadcast.addCategory(AudioCacheService.CATEGORY_NONE);
        broadcast.putExtra(AudioCacheService.extra.FILENAME, filename);
        if (filename != null) {
            broadcast.putExtra(AudioCacheService.extra.AUDIO_CACHE, load(filename));
        }
        sendBroadcast(broadcast);
    }

    private AudioCacheMap load(String filename) {
        AudioCacheMap cache = new AudioCacheMap();
        if (!getFileStreamPath(filename).exists()) {
            return cache;
        }
        try {
            JSONArray items = new JSONObject(read(filename)).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                String uri = entry.getString("uri");
                CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                cache.setFilename(uri, entry.getString("filename"));
                cache.setHasFile(uri, entry.getBoolean("downloaded"));
                cache.setSizeAndStatus(uri, entry.getInt("size"),
                        status == CacheItem.CacheStatus.DOWNLOADING ? CacheItem.CacheStatus.QUEUED : status);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return cache;
    }

    private String read(String filename) throws IOException {
        InputStream in = openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
