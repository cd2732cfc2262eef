/*
 * Plain data holder for one list entry: its file path and name (with and without extension),
 * whether it came from a server, its category, download and tick flags, and, through accessors,
 * its thumbnail size, filter, coordinates file and source path.
 */
package com.belnenex.face.swap;

public class RowItem {
	public String path;
	String name;
	public String name_no_ext;
    public boolean isDownloaded = false;
    /**
     * Boxed, so it is null when the constructor receives null, and unboxing it then throws
     * NullPointerException.
     */
    public Boolean fromServer;
    public String category;
	String source_path;
	public String tempCategory;
	public boolean isShowTick;

    /**
     * Sets only the four given values; every other field keeps its default of null, 0 or false.
     */
    public RowItem(String path,String name,String name_no_ext,Boolean fromServer){
		this.path = path;
		this.name = name;
		this.name_no_ext = name_no_ext;
		this.fromServer = fromServer;
	}

	String filter;
	int thumb_width;
	int thumb_height;
	String coordinates_file;

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public int getThumb_width() {
		return thumb_width;
	}

	public void setThumb_width(int thumb_width) {
		this.thumb_width = thumb_width;
	}

	public int getThumb_height() {
		return thumb_height;
	}

	public void setThumb_height(int thumb_height) {
		this.thumb_height = thumb_height;
	}

	public String getCoordinates_file() {
		return coordinates_file;
	}

	public void setCoordinates_file(String coordinates_file) {
		this.coordinates_file = coordinates_file;
	}

	public String getSource_path() {
		return source_path;
	}

	public void setSource_path(String source_path) {
		this.source_path = source_path;
	}

	public void setDownloaded(boolean downloaded) {
		isDownloaded = downloaded;
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}
}
