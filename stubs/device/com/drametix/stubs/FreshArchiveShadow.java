/*
 * Stand-in for the device's reading of APK archives. Robolectric keeps each APK that it has parsed
 * by its path for the whole run (ApkAssetsCache) and never reads that file again; a device parses
 * the file that is at the path when getPackageArchiveInfo is called. This shadow forgets the path's
 * earlier parse first, so the archive now there is read. Named in robolectric.properties, so every
 * test and the example use it.
 */
package com.drametix.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.lang.reflect.Field;
import java.util.Map;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class FreshArchiveShadow extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        try {
            Field field = ApkAssetsCache.class.getDeclaredField("cachedApkAssetsPtrs");
            field.setAccessible(true);
            Map<?, ?> cache = (Map<?, ?>) field.get(null);
            cache.keySet().removeIf(key -> ((ApkAssetsCache.Key) key).path().equals(archiveFilePath));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return super.getPackageArchiveInfo(archiveFilePath, flags);
    }
}
