/*
 * A plain data holder for one catalogue theme, filled through setters that check nothing, so each
 * field keeps its Java default (0, null or false) until set. The fields are package-private: id,
 * name and installed have setters but no getters here, so they can only be read through the fields
 * from this package.
 */
package com.belnenex.face.swap.store;

/**
 * One theme of the store catalogue. The server's package_name is stored with setPackageName and
 * read with getPackageName.
 */
public class ThemeCategory {
    int id;
    String name;
    String packageName;
    String source_url;
    int width;
    int height;
    boolean installed;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSource_url() {
        return source_url;
    }

    public void setSource_url(String source_url) {
        this.source_url = source_url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
}
