/*
 * Shows the help_auto text in a padded TextView, built in code with no layout file.
 */
package com.belnenex.face.swap.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belnenex.face.swap.R;

/**
 * Explains the auto face swap screen. Back returns to it.
 */
public class HelpAutoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // 16 dp in pixels; at density 2 the padding is 32 px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText(R.string.help_auto);
        setContentView(text);
    }
}
