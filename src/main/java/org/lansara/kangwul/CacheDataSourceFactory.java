/*
 * Builds ExoPlayer data sources that read through a disk cache. Each createDataSource call wraps a
 * fresh upstream source in a CacheDataSource. A static map keeps one SimpleCache per folder, so
 * every factory, and every source it makes, shares the cache of the media folder.
 */
package org.lansara.kangwul;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes data sources that keep what they read in a cache in the app's cache folder, bounded by
 * maxCacheSize with least-recently-used eviction, in cache files of at most maxFileSize. Upstream
 * is a default data source, so http(s), file and asset URIs all play.
 */
class CacheDataSourceFactory implements DataSource.Factory {
    // A folder may be held by one SimpleCache at a time, and a factory is made on every playlist
    // build, so the caches live for the process.
    private static final Map<File, SimpleCache> caches = new HashMap<>();

    private final Context context;
    private final DefaultDataSourceFactory defaultDataSourceFactory;
    private final long maxCacheSize;
    private final long maxFileSize;

    CacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize) {
        this.context = context;
        this.maxCacheSize = maxCacheSize;
        this.maxFileSize = maxFileSize;
        defaultDataSourceFactory = new DefaultDataSourceFactory(context);
    }

    @Override
    public DataSource createDataSource() {
        // The folder is always the same, and File equality keys the map, so every call gets the
        // one cache made for that folder.
        SimpleCache simpleCache = getCache(new File(context.getCacheDir(), "media"));
        // Cache hits are read back through FileDataSource; misses go upstream and are written
        // through the sink into files of at most maxFileSize. BLOCK_ON_CACHE waits while another
        // reader holds the span, and IGNORE_CACHE_ON_ERROR falls back to upstream after a cache
        // error.
        return new CacheDataSource(simpleCache, defaultDataSourceFactory.createDataSource(),
                new FileDataSource(), new CacheDataSink(simpleCache, maxFileSize),
                CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
    }

    private SimpleCache getCache(File folder) {
        synchronized (caches) {
            SimpleCache simpleCache = caches.get(folder);
            if (simpleCache == null) {
                // The evictor takes this factory's maxCacheSize, so the first factory to reach a
                // folder sets its bound; later factories with other sizes reuse that cache as it
                // is.
                simpleCache = new SimpleCache(folder, new LeastRecentlyUsedCacheEvictor(maxCacheSize),
                        new ExoDatabaseProvider(context));
                caches.put(folder, simpleCache);
            }
            return simpleCache;
        }
    }
}
