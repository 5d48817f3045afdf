/*
 * Decides where a track plays from and reports it to a listener. It tries a cached copy that still
 * exists on disk, then a network URL when connected, then an existing local file; otherwise it
 * sends a message.
 */
package com.velvino.mskdjoffln;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Resolves a track to the path to play: its cached file when downloaded, else its own path.
 */
final class ResultLoader {

    interface PlaylistResultListener {
        void onResult(LoadedResult loadedResult);

        /** Level -1: a remote track cannot be reached; -3: a local file is missing. */
        void onMessage(String message, int messageLevel);
    }

    private ResultLoader() {
    }

    static void load(Context context, AudioCacheService cache, AudioItem item,
                     PlaylistResultListener listener) {
        // The cached file is also checked on disk, so a cache entry whose file is gone falls
        // through to the track's own path.
        if (cache != null && cache.isCached(item.path)
                && new File(cache.getCachedPath(item.path)).exists()) {
            listener.onResult(new LoadedResult(cache.getCachedPath(item.path)));
        } else if (URLUtil.isNetworkUrl(item.path)) {
            if (ConnectivityUtil.isConnected()) {
                listener.onResult(new LoadedResult(item.path));
            } else {
                listener.onMessage(context.getString(R.string.no_connection), -1);
            }
        } else if (new File(item.path).exists()) {
            listener.onResult(new LoadedResult(item.path));
        } else {
            listener.onMessage(context.getString(R.string.file_not_found, item.path), -3);
        }
    }
}
