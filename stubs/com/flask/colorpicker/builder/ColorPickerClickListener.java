// Stand-in for the QuadFlask colour picker (com.flask.colorpicker), served only by JitPack.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
