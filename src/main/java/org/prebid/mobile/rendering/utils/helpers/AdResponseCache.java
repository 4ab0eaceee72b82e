/*
 * Reads cached ad responses from two tiers keyed by ad id: a static in-memory map, and one JSON
 * file per id in the prebid_render_cache folder under the app cache directory. load checks memory
 * first and drops an expired memory entry before falling back to the file. The file's ts, ttl and
 * response fields are rebuilt into a CacheEntry. An expired file is deleted through clear, and a
 * fresh response of at most 8 KiB is put back into memory. clear removes an id from both tiers.
 * getCacheFile creates the folder on demand and returns null on any failure, which callers treat
 * as no file.
 */
package org.prebid.mobile.rendering.utils.helpers;

import android.content.Context;
import android.text.TextUtils;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.prebid.mobile.LogUtil;

public abstract class AdResponseCache {

    private static final String TAG = AdResponseCache.class.getSimpleName();
    /**
     * Shared by all callers and safe to use across threads. It maps an ad id to a CacheEntry, and
     * load casts each value back to CacheEntry.
     */
    private static final Map responseCache = new ConcurrentHashMap();

    private static class CacheEntry {

        final String response;
        final long timestamp;
        final long ttl;

        CacheEntry(final String response, final long timestamp, final long ttl) {
            this.response = response;
            this.timestamp = timestamp;
            this.ttl = ttl;
        }

        boolean isExpired() {
            // The comparison is strict, so an entry is still valid when exactly ttl milliseconds
            // have passed and expires one millisecond later.
            return System.currentTimeMillis() - timestamp > ttl;
        }
    }

    public static void clear(Context context, String adId) {
        if (TextUtils.isEmpty(adId)) {
            return;
        }

        responseCache.remove(adId);

        // The memory entry is removed even when context is null, because only the file step needs
        // the context. A failed delete is passed to LogUtil.n and not retried.
        if (context != null) {
            File cacheFile = getCacheFile(context, adId);
            if (cacheFile != null && cacheFile.exists() && !cacheFile.delete()) {
                LogUtil.n(TAG, "clear: Failed to delete cache file: " + cacheFile.getAbsolutePath());
            }
        }
    }

    private static File getCacheFile(Context context, String adId) {
        try {
            File cacheDir = new File(context.getCacheDir(), "prebid_render_cache");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                LogUtil.d(TAG, "getCacheFile: Failed to create cache directory: " + cacheDir.getAbsolutePath());
                return null;
            }

            return new File(cacheDir, toFileName(adId));
        } catch (Exception e) {
            LogUtil.d(TAG, "getCacheFile: Failed to access cache directory: " + e.getMessage());
            return null;
        }
    }

    public static String load(final Context context, String adId) {
        // A null context returns null even when a valid memory entry exists for this id.
        if (context == null || TextUtils.isEmpty(adId)) {
            return null;
        }

        CacheEntry entry = (CacheEntry) responseCache.get(adId);

        if (entry != null) {
            if (!entry.isExpired()) {
                return entry.response;
            }

            responseCache.remove(adId);
        }

        File cacheFile = getCacheFile(context, adId);
        if (cacheFile == null || !cacheFile.exists()) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(SentryFileInputStream.Factory.create(new FileInputStream(cacheFile), cacheFile), StandardCharsets.UTF_8))) {
            String line;
            // Lines are joined with no separator, so line breaks in the file are dropped before
            // the text is parsed as JSON.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "load: Failed to read cache file: " + e.getMessage());
            return null;
        }

        try {
            JSONObject cacheJson = new JSONObject(stringBuilder.toString());
            // A missing ts defaults to 0, so the entry counts as expired and its file is deleted.
            // A missing ttl defaults to 3600000 ms, which is one hour.
            long timestamp = cacheJson.optLong("ts", 0);
            long ttl = cacheJson.optLong("ttl", 3600000L);
            String response = cacheJson.optString("response", null);

            // optString with a null fallback returns null when the field is absent, and isEmpty
            // covers both null and an empty string.
            if (TextUtils.isEmpty(response)) {
                return null;
            }

            CacheEntry diskEntry = new CacheEntry(response, timestamp, ttl);

            if (diskEntry.isExpired()) {
                clear(context, adId);
                return null;
            }

            int MAX_DIRECT_CACHE_BYTES = 8 * 1024;
            if (response.getBytes(StandardCharsets.UTF_8).length <= MAX_DIRECT_CACHE_BYTES) {
                responseCache.put(adId, diskEntry);
            }

            return response;
        } catch (JSONException e) {
            LogUtil.d(TAG, "load: Failed to parse cache file: " + e.getMessage());
            return null;
        }
    }

    private static String toFileName(String adId) {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so the ad id "a/b:1" maps to the file "a_b_1.json".
        return adId.replaceAll("[^a-zA-Z0-9._-]", "_") + ".json";
    }
}
