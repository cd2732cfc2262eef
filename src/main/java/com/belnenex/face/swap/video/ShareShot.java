package com.belnenex.face.swap.video;

import android.content.Context;
import android.content.Intent;

/**
 * Shares a piece of text, such as the store link, through the system chooser.
 */
public class ShareShot {
    Context context;

    public ShareShot(Context context) {
        this.context = context;
    }

    public void shareToApp(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
}
