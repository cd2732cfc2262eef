/*
 * Builds a GPU image filter that recolours each pixel through a chain of lookup textures in one
 * fragment shader. The constructor hands the shader source and a count of five extra textures to
 * the InstaFilter base. It then decodes five drawable resources into the base's bitmap slots, in
 * the same order as the sampler comments in the shader list them. The shader drops the input alpha
 * and always writes an opaque pixel.
 */
package com.belnenex.face.swap.filters;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.belnenex.face.swap.R;

public class IFToasterFilter extends InstaFilter {

    /**
     * For each channel, the shader first pairs the input value with the matching channel of a
     * second image sampled at the same coordinate, and uses the two as the x and y of a
     * two-dimensional lookup. It then passes each channel through a three-band strip, where the y
     * values 0.16666, 0.5 and 0.833333 are the centres of the first, second and third thirds, used
     * for red, green and blue. Next comes a map indexed by squared distance from the centre:
     * coordinate (0.5, 0.5) gives 0 and (1, 0.5) gives 1. A last three-band strip reuses the same
     * row centres.
     */
    public static final String SHADER = "" +
            "precision lowp float;\n" +
            " varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2; //toasterMetal\n" +
            " uniform sampler2D inputImageTexture3; //toasterSoftlight\n" +
            " uniform sampler2D inputImageTexture4; //toasterCurves\n" +
            " uniform sampler2D inputImageTexture5; //toasterOverlayMapWarm\n" +
            " uniform sampler2D inputImageTexture6; //toasterColorshift\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec3 texel;\n" +
            "     mediump vec2 lookup;\n" +
            "     vec2 blue;\n" +
            "     vec2 green;\n" +
            "     vec2 red;\n" +
            "     lowp vec4 tmpvar_1;\n" +
            "     tmpvar_1 = texture2D (inputImageTexture, textureCoordinate);\n" +
            "     texel = tmpvar_1.xyz;\n" +
            "     lowp vec4 tmpvar_2;\n" +
            "     tmpvar_2 = texture2D (inputImageTexture2, textureCoordinate);\n" +
            "     lowp vec2 tmpvar_3;\n" +
            "     tmpvar_3.x = tmpvar_2.x;\n" +
            "     tmpvar_3.y = tmpvar_1.x;\n" +
            "     texel.x = texture2D (inputImageTexture3, tmpvar_3).x;\n" +
            "     lowp vec2 tmpvar_4;\n" +
            "     tmpvar_4.x = tmpvar_2.y;\n" +
            "     tmpvar_4.y = tmpvar_1.y;\n" +
            "     texel.y = texture2D (inputImageTexture3, tmpvar_4).y;\n" +
            "     lowp vec2 tmpvar_5;\n" +
            "     tmpvar_5.x = tmpvar_2.z;\n" +
            "     tmpvar_5.y = tmpvar_1.z;\n" +
            "     texel.z = texture2D (inputImageTexture3, tmpvar_5).z;\n" +
            "     red.x = texel.x;\n" +
            "     red.y = 0.16666;\n" +
            "     green.x = texel.y;\n" +
            "     green.y = 0.5;\n" +
            "     blue.x = texel.z;\n" +
            "     blue.y = 0.833333;\n" +
            "     texel.x = texture2D (inputImageTexture4, red).x;\n" +
            "     texel.y = texture2D (inputImageTexture4, green).y;\n" +
            "     texel.z = texture2D (inputImageTexture4, blue).z;\n" +
            "     mediump vec2 tmpvar_6;\n" +
            "     tmpvar_6 = ((2.0 * textureCoordinate) - 1.0);\n" +
            "     mediump vec2 tmpvar_7;\n" +
            "     tmpvar_7.x = dot (tmpvar_6, tmpvar_6);\n" +
            "     tmpvar_7.y = texel.x;\n" +
            "     lookup = tmpvar_7;\n" +
            "     texel.x = texture2D (inputImageTexture5, tmpvar_7).x;\n" +
            "     lookup.y = texel.y;\n" +
            "     texel.y = texture2D (inputImageTexture5, lookup).y;\n" +
            "     lookup.y = texel.z;\n" +
            "     texel.z = texture2D (inputImageTexture5, lookup).z;\n" +
            "     red.x = texel.x;\n" +
            "     green.x = texel.y;\n" +
            "     blue.x = texel.z;\n" +
            "     texel.x = texture2D (inputImageTexture6, red).x;\n" +
            "     texel.y = texture2D (inputImageTexture6, green).y;\n" +
            "     texel.z = texture2D (inputImageTexture6, blue).z;\n" +
            "     lowp vec4 tmpvar_8;\n" +
            "     tmpvar_8.w = 1.0;\n" +
            "     tmpvar_8.xyz = texel;\n" +
            "     gl_FragColor = tmpvar_8;\n" +
            " }";

    public IFToasterFilter(Context context) {
        // The count of five matches the five bitmaps assigned below and the five extra samplers
        // the shader declares.
        super(SHADER, 5);
        bitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.toaster_metal);
        bitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.toaster_soft_light);
        bitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.toaster_curves);
        bitmaps[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.toaster_overlay_map_warm);
        bitmaps[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.toaster_color_shift);
    }
}
