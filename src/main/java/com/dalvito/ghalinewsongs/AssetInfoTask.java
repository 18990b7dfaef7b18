package com.dalvito.ghalinewsongs;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a packaged track, opened with AssetManager.openFd, into an AudioItem. The
 * descriptor is closed when the read ends.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    Object read(AssetFileDescriptor fd) throws Exception {
        try {
            return readTags(r -> r.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                    fd.getLength()), null, AudioItem.Source.ASSET);
        } finally {
            fd.close();
        }
    }
}
