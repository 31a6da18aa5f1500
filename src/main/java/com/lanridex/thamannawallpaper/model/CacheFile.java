/*
 * Holds a cached file together with a name and a folder path supplied by the caller; all three are
 * set once in the constructor and only read after that.
 */
package com.lanridex.thamannawallpaper.model;

import java.io.File;

/**
 * A file in the cache dir, with its base name (without ".png") and its folder.
 */
public class CacheFile {

    private File file;
    private String name;
    private String path;

    public CacheFile(File file, String name, String path) {
        this.file = file;
        this.name = name;
        this.path = path;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
