// Stand-in for the maker's cross-promotion icon view: the image of one promoted app.
package com.advert.icongroup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class IconView extends ImageView {
    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
