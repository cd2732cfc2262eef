/*
 * Carries what LoadGifAsync parses from a theme's JSON: name, version, preview thumb, the optional
 * mask RowItem, and the two animation lists that GifDrawer fills with frames and draws. The
 * constructor creates both lists empty, so getAnimList and getFrameList return non-null lists
 * unless a setter is given null. The parser clears and fills those same list objects. Every other
 * member is a plain field with a getter and setter.
 */
package com.belnenex.face.swap.png2gif;

import com.belnenex.face.swap.RowItem;

import java.util.ArrayList;

public class GifProperties {

    /**
     * Theme name; GifDrawer uses it as the folder under animation/ when reading bundled assets.
     */
    String name;
    String version;
    String title;
    String thumb;
    /**
     * Set to the RowItem's path, the same base the frame loaders read server files from.
     */
    String path;
    String openMouthScreen;
    String closeMouthScreen;
    boolean isNew;
    int no_of_anim;
    boolean hasScreen;
    boolean hasMask;
    /**
     * True only when the JSON had a full_screen array; otherwise frameList stays empty.
     */
    boolean hasFrameAnimation;

    public GifProperties() {
        super();
        animList = new ArrayList<GifAnimation>();
        frameList = new ArrayList<FrameAnimation>();
        hasFrameAnimation = false;
    }

    /**
     * Mask RowItem built from the JSON mask block; null when there is no block or hasMask is
     * false.
     */
    RowItem maskItem;

    ArrayList<GifAnimation> animList;
    ArrayList<FrameAnimation> frameList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public int getNo_of_anim() {
        return no_of_anim;
    }

    public void setNo_of_anim(int no_of_anim) {
        this.no_of_anim = no_of_anim;
    }

    public ArrayList<GifAnimation> getAnimList() {
        return animList;
    }

    public void setAnimList(ArrayList<GifAnimation> animList) {
        this.animList = animList;
    }

    public boolean isHasMask() {
        return hasMask;
    }

    public void setHasMask(boolean hasMask) {
        this.hasMask = hasMask;
    }

    public RowItem getMaskItem() {
        return maskItem;
    }

    public void setMaskItem(RowItem maskItem) {
        this.maskItem = maskItem;
    }

    public boolean isHasScreen() {
        return hasScreen;
    }

    public void setHasScreen(boolean hasScreen) {
        this.hasScreen = hasScreen;
    }

    public String getOpenMouthScreen() {
        return openMouthScreen;
    }

    public void setOpenMouthScreen(String openMouthScreen) {
        this.openMouthScreen = openMouthScreen;
    }

    public String getCloseMouthScreen() {
        return closeMouthScreen;
    }

    public void setCloseMouthScreen(String closeMouthScreen) {
        this.closeMouthScreen = closeMouthScreen;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ArrayList<FrameAnimation> getFrameList() {
        return frameList;
    }

    public void setFrameList(ArrayList<FrameAnimation> frameList) {
        this.frameList = frameList;
    }

    public boolean isHasFrameAnimation() {
        return hasFrameAnimation;
    }

    public void setHasFrameAnimation(boolean hasFrameAnimation) {
        this.hasFrameAnimation = hasFrameAnimation;
    }
}
