package com.belnenex.face.swap.filters;

import android.content.Context;

/**
 * The colour filters of the filter strip, in LiveCameraActivity.filterName order: Normal, Amaro,
 * Rise, Hudson, XproII, Sierra, Lomofi, EarlyBird, Sutro, Toaster, Brannan, Inkwell, Walden, Hefe,
 * Valencia, Nashville, 1977, LordKelvin.
 */
public class FilterHelper {

    /**
     * Each look works on t, the pixel's colour, with l its luminance and v a vignette that is 1 in
     * the centre and falls to about 0.5 in the corners.
     */
    private static final String[] LOOKS = {
            // Normal
            "",
            // Amaro: lighter and a little more saturated, soft vignette
            "t = mix(vec3(l), t, 1.2) * vec3(1.05, 1.05, 0.95) + 0.05; t *= mix(1.0, v, 0.5);",
            // Rise: warm glow, softer contrast
            "t = mix(t, vec3(1.0, 0.9, 0.7), 0.15); t = (t - 0.5) * 0.9 + 0.55;",
            // Hudson: cool, contrasty, vignette
            "t = ((t - 0.5) * 1.2 + 0.5) * vec3(0.9, 1.0, 1.15); t *= v;",
            // XproII: cross processed, blue shadows and yellow highlights
            "t = smoothstep(0.0, 1.0, t); t = mix(t * vec3(0.8, 0.9, 1.2), t * vec3(1.1, 1.1, 0.8), l); t *= v;",
            // Sierra: faded and soft
            "t = mix(vec3(l), t, 0.8) * 0.8 + 0.12;",
            // Lomofi: saturated, hard contrast, dark corners
            "t = smoothstep(0.05, 0.95, mix(vec3(l), t, 1.4)); t *= v * v;",
            // EarlyBird: faded sepia
            "t = mix(t, l * vec3(1.1, 0.95, 0.75), 0.5) * 0.85 + 0.1; t *= v;",
            // Sutro: muted purple brown, burnt edges
            "t = pow(mix(vec3(l), t, 0.6) * vec3(1.0, 0.9, 1.05), vec3(1.2)); t *= v * v;",
            // Toaster: IFToasterFilter
            null,
            // Brannan: metallic, low saturation, high contrast
            "t = ((mix(vec3(l), t, 0.7) - 0.5) * 1.3 + 0.5) * vec3(1.05, 1.0, 0.9);",
            // Inkwell: black and white
            "t = vec3(smoothstep(0.0, 1.0, l));",
            // Walden: washed out, yellow
            "t = t * 0.85 + vec3(0.15, 0.15, 0.05); t.b *= 0.9;",
            // Hefe: warm, rich, vignette
            "t = smoothstep(0.0, 1.0, mix(vec3(l), t, 1.3)) * vec3(1.1, 1.0, 0.85); t *= v;",
            // Valencia: faded warm
            "t = mix(t, l * vec3(1.0, 0.85, 0.7), 0.25) + 0.04;",
            // Nashville: pink peach wash
            "t = (t * vec3(1.0, 0.9, 0.8) + vec3(0.1, 0.05, 0.12) - 0.5) * 1.1 + 0.5;",
            // 1977: rose tint, faded
            "t = mix(t, vec3(1.0, 0.6, 0.7), 0.15) + 0.05;",
            // LordKelvin: orange, saturated
            "t = vec3(t.r * 1.2 + 0.05, t.g * 1.05, t.b * 0.7);",
    };

    public static InstaFilter getFilter(Context context, int index) {
        if (index == 9) {
            return new IFToasterFilter(context);
        }
        return new InstaFilter(shader(LOOKS[index]), 0) {
        };
    }

    private static String shader(String look) {
        return "precision mediump float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "void main() {\n" +
                "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    vec3 t = c.rgb;\n" +
                "    float l = dot(t, vec3(0.299, 0.587, 0.114));\n" +
                "    vec2 d = textureCoordinate - 0.5;\n" +
                "    float v = 1.0 - dot(d, d);\n" +
                "    " + look + "\n" +
                "    gl_FragColor = vec4(clamp(t, 0.0, 1.0), c.a);\n" +
                "}";
    }
}
