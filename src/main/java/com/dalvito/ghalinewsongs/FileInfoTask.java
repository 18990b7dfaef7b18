package com.dalvito.ghalinewsongs;

import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its path or URL into an AudioItem.
 */
public class FileInfoTask extends InfoTask<String> {

    public FileInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    Object read(String url) throws Exception {
        // This form of setDataSource takes a URL as well as a path.
        return readTags(r -> r.setDataSource(url, new HashMap<String, String>()), url,
                URLUtil.isNetworkUrl(url) ? AudioItem.Source.URL : AudioItem.Source.FILE);
    }
}
