// Stand-in for the QuadFlask colour picker (com.flask.colorpicker), served only by JitPack.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
