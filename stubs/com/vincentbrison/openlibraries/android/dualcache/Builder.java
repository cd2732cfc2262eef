// Stand-in for the Android Dual Cache library's Builder, in the two-type-parameter form (RAM
// type, disk type) this app calls; the served 3.1.1 has one type parameter.
package com.vincentbrison.openlibraries.android.dualcache;

import android.content.Context;

import java.io.File;

/**
 * Builds a DualCache with a RAM layer of references and a serialized disk layer.
 */
public class Builder<R, D> {
    private final String id;
    private final int appVersion;
    private boolean logEnabled;
    private int ramMaxSize;
    private SizeOf<R> sizeOf;
    private int diskMaxSize;
    private File diskFolder;
    private CacheSerializer<D> serializer;

    public Builder(String id, int appVersion) {
        this.id = id;
        this.appVersion = appVersion;
    }

    public Builder<R, D> enableLog() {
        logEnabled = true;
        return this;
    }

    public Builder<R, D> useReferenceInRam(int maxRamSizeBytes, SizeOf<R> sizeOf) {
        this.ramMaxSize = maxRamSizeBytes;
        this.sizeOf = sizeOf;
        return this;
    }

    /**
     * With usePrivateFiles the entries live in the app's private files, else in its cache folder.
     */
    public Builder<R, D> useSerializerInDisk(int maxDiskSizeBytes, boolean usePrivateFiles,
                                             CacheSerializer<D> serializer, Context context) {
        this.diskMaxSize = maxDiskSizeBytes;
        this.serializer = serializer;
        File root = usePrivateFiles ? context.getFilesDir() : context.getCacheDir();
        this.diskFolder = new File(root, "dualcache" + id);
        return this;
    }

    public DualCache<R, D> build() {
        return new DualCache<>(id, appVersion, logEnabled, ramMaxSize, sizeOf, diskFolder, diskMaxSize, serializer);
    }
}
