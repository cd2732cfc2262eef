// Stand-in for the maker's cross-promotion icon manager: fills the slots from the loaded ads.
// No ad is ever loaded, so every slot stays hidden.
package com.advert.icongroup;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class IconGroupManager {
    private final List<IconViewGroup> groups = new ArrayList<>();
    private List<Object> adInfoList = new ArrayList<>();

    public void addIconGroup(IconViewGroup group) {
        groups.add(group);
    }

    public void loadAdInfo(List<Object> adInfoList) {
        this.adInfoList = adInfoList;
    }

    public void inflate() {
        for (int i = 0; i < groups.size(); i++) {
            int visibility = i < adInfoList.size() ? View.VISIBLE : View.GONE;
            groups.get(i).iconView.setVisibility(visibility);
            groups.get(i).nameView.setVisibility(visibility);
        }
    }
}
