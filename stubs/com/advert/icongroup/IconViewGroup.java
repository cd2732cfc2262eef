// Stand-in for the maker's cross-promotion slot: the icon and name views of one promoted app.
package com.advert.icongroup;

import android.widget.TextView;

public class IconViewGroup {
    final IconView iconView;
    final TextView nameView;

    public IconViewGroup(IconView iconView, TextView nameView) {
        this.iconView = iconView;
        this.nameView = nameView;
    }
}
