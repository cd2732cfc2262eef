/*
 * Maps each FilterType to a newly built GPUImage filter with fixed starting settings, and turns a
 * 0..100 slider value into that filter's main setting. getFilterList yields the types,
 * createFilterForType builds the filter for one of them, and a FilterAdjuster wrapped around that
 * filter changes it in place afterwards. No state is shared: each call builds new objects, and an
 * adjuster acts only on the filter it was given.
 */
package com.belnenex.face.swap.utils;

import android.content.Context;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSolarizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVibranceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

/**
 * The adjustable GPUImage filters offered after the fixed ones: their types (mesh files name one
 * in a "filter NAME" line), the list shown to the user, and a strength adjuster.
 */
public class GPUImageFilterTools {

    /**
     * Builds the list of filter types. The list is used as it is, so no dialog is shown and the
     * listener is not called.
     */
    public static FilterList getFilterList(final Context context, final OnGpuImageFilterChosenListener listener) {
        // The list follows the enum's declaration order, CONTRAST first and SKETCH last, holding
        // each of the 24 types once.
        FilterList filters = new FilterList();
        for (FilterType type : FilterType.values()) {
            filters.addFilter(type);
        }
        return filters;
    }

    /**
     * Each call returns a new filter, so two callers never share one, and the context is not used.
     * Every enum constant has a case, so no non-null type reaches the default branch; a null type
     * makes the switch itself throw a NullPointerException.
     */
    public static GPUImageFilter createFilterForType(final Context context, final FilterType type) {
        switch (type) {
            // The starting values sit at different points of the adjuster's ranges: contrast 2.0
            // is 50% of 0..4, brightness 0.1 is 55% of -1..1, hue 90 is 25% of 0..360 and warmth
            // 5000 is 50% of 2000..8000.
            case CONTRAST: return new GPUImageContrastFilter(2.0f);
            case BRIGHTNESS: return new GPUImageBrightnessFilter(0.1f);
            case EXPOSURE: return new GPUImageExposureFilter(0.3f);
            case SATURATION: return new GPUImageSaturationFilter(1.5f);
            case HUE: return new GPUImageHueFilter(90.0f);
            case GAMMA: return new GPUImageGammaFilter(1.5f);
            case VIBRANCE: return new GPUImageVibranceFilter(0.5f);
            case WHITE_BALANCE: return new GPUImageWhiteBalanceFilter(5000.0f, 0.0f);
            case SEPIA: return new GPUImageSepiaToneFilter();
            case GRAYSCALE: return new GPUImageGrayscaleFilter();
            case MONOCHROME: return new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f});
            case INVERT: return new GPUImageColorInvertFilter();
            case SOLARIZE: return new GPUImageSolarizeFilter(0.5f);
            case POSTERIZE: return new GPUImagePosterizeFilter(10);
            case SHARPEN: return new GPUImageSharpenFilter(1.0f);
            case GAUSSIAN_BLUR: return new GPUImageGaussianBlurFilter(1.0f);
            case EMBOSS: return new GPUImageEmbossFilter(1.0f);
            case PIXELATION: return new GPUImagePixelationFilter();
            case HAZE: return new GPUImageHazeFilter(0.2f, 0.0f);
            case VIGNETTE: return new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
            case SWIRL: return new GPUImageSwirlFilter(0.5f, 1.0f, new PointF(0.5f, 0.5f));
            case CROSSHATCH: return new GPUImageCrosshatchFilter(0.03f, 0.003f);
            case TOON: return new GPUImageToonFilter(0.2f, 10.0f);
            case SKETCH: return new GPUImageSketchFilter();
            default: throw new IllegalStateException("No filter of that type!");
        }
    }

    public interface OnGpuImageFilterChosenListener {
        void onGpuImageFilterChosenListener(GPUImageFilter filter);
    }

    /**
     * The labels passed to the constructor are the display names, and three differ from the
     * constant names: WHITE_BALANCE shows as Warmth, GAUSSIAN_BLUR as Blur and PIXELATION as
     * Pixelate.
     */
    public enum FilterType {
        CONTRAST("Contrast"), BRIGHTNESS("Brightness"), EXPOSURE("Exposure"), SATURATION("Saturation"),
        HUE("Hue"), GAMMA("Gamma"), VIBRANCE("Vibrance"), WHITE_BALANCE("Warmth"), SEPIA("Sepia"),
        GRAYSCALE("Grayscale"), MONOCHROME("Monochrome"), INVERT("Invert"), SOLARIZE("Solarize"),
        POSTERIZE("Posterize"), SHARPEN("Sharpen"), GAUSSIAN_BLUR("Blur"), EMBOSS("Emboss"),
        PIXELATION("Pixelate"), HAZE("Haze"), VIGNETTE("Vignette"), SWIRL("Swirl"),
        CROSSHATCH("Crosshatch"), TOON("Toon"), SKETCH("Sketch");

        private final String label;

        FilterType(String label) {
            this.label = label;
        }

        /** The name shown under the filter's thumbnail. */
        @Override
        public String toString() {
            // Because toString returns the label, valueOf still needs the constant name, such as
            // WHITE_BALANCE rather than Warmth, and code wanting that name must use name().
            return label;
        }
    }

    public static class FilterList {
        /**
         * The list is public and mutable, so callers read and change it directly; addFilter
         * appends without checking for duplicates.
         */
        public List<FilterType> filters = new ArrayList<>();

        public void addFilter(final FilterType filter) {
            filters.add(filter);
        }
    }

    /**
     * Sets a filter's strength from 0 to 100. A filter without a strength (or null, a group or a
     * filter of another kind) is left as it is.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(final GPUImageFilter filter) {
            this.filter = filter;
        }

        /**
         * At most one branch runs, chosen by the filter's runtime class, and it maps the
         * percentage linearly onto that filter's range through range(). Grayscale, invert and
         * sketch filters match no branch and keep their settings. The percentage is not clamped,
         * so values outside 0..100 extrapolate: 150 on contrast gives 6.0.
         */
        public void adjust(final int percentage) {
            // Brightness (-1..1), exposure (-2..2) and sharpen (-4..4) have ranges centred on
            // zero, so 50 sets each of them to exactly 0.
            if (filter instanceof GPUImageContrastFilter) {
                ((GPUImageContrastFilter) filter).setContrast(range(percentage, 0.0f, 4.0f));
            } else if (filter instanceof GPUImageBrightnessFilter) {
                ((GPUImageBrightnessFilter) filter).setBrightness(range(percentage, -1.0f, 1.0f));
            } else if (filter instanceof GPUImageExposureFilter) {
                ((GPUImageExposureFilter) filter).setExposure(range(percentage, -2.0f, 2.0f));
            } else if (filter instanceof GPUImageSaturationFilter) {
                ((GPUImageSaturationFilter) filter).setSaturation(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageHueFilter) {
                ((GPUImageHueFilter) filter).setHue(range(percentage, 0.0f, 360.0f));
            } else if (filter instanceof GPUImageGammaFilter) {
                ((GPUImageGammaFilter) filter).setGamma(range(percentage, 0.0f, 3.0f));
            } else if (filter instanceof GPUImageVibranceFilter) {
                ((GPUImageVibranceFilter) filter).setVibrance(range(percentage, -1.2f, 1.2f));
            } else if (filter instanceof GPUImageWhiteBalanceFilter) {
                ((GPUImageWhiteBalanceFilter) filter).setTemperature(range(percentage, 2000.0f, 8000.0f));
            } else if (filter instanceof GPUImageSepiaToneFilter) {
                ((GPUImageSepiaToneFilter) filter).setIntensity(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageMonochromeFilter) {
                ((GPUImageMonochromeFilter) filter).setIntensity(range(percentage, 0.0f, 1.0f));
            } else if (filter instanceof GPUImageSolarizeFilter) {
                ((GPUImageSolarizeFilter) filter).setThreshold(range(percentage, 0.0f, 1.0f));
            } else if (filter instanceof GPUImagePosterizeFilter) {
                ((GPUImagePosterizeFilter) filter).setColorLevels((int) range(percentage, 1, 50));
            } else if (filter instanceof GPUImageSharpenFilter) {
                ((GPUImageSharpenFilter) filter).setSharpness(range(percentage, -4.0f, 4.0f));
            } else if (filter instanceof GPUImageGaussianBlurFilter) {
                ((GPUImageGaussianBlurFilter) filter).setBlurSize(range(percentage, 0.0f, 1.0f));
            } else if (filter instanceof GPUImageEmbossFilter) {
                ((GPUImageEmbossFilter) filter).setIntensity(range(percentage, 0.0f, 4.0f));
            } else if (filter instanceof GPUImagePixelationFilter) {
                ((GPUImagePixelationFilter) filter).setPixel(range(percentage, 1.0f, 100.0f));
            } else if (filter instanceof GPUImageHazeFilter) {
                ((GPUImageHazeFilter) filter).setDistance(range(percentage, -0.3f, 0.3f));
            } else if (filter instanceof GPUImageVignetteFilter) {
                ((GPUImageVignetteFilter) filter).setVignetteStart(range(percentage, 0.0f, 1.0f));
            } else if (filter instanceof GPUImageSwirlFilter) {
                ((GPUImageSwirlFilter) filter).setAngle(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageCrosshatchFilter) {
                ((GPUImageCrosshatchFilter) filter).setCrossHatchSpacing(range(percentage, 0.01f, 0.06f));
            } else if (filter instanceof GPUImageToonFilter) {
                ((GPUImageToonFilter) filter).setThreshold(range(percentage, 0.0f, 1.0f));
            }
        }

        /**
         * Linear from start at 0 to end at 100: for exposure, 25 gives 4 * 25 / 100 - 2 = -1.0.
         * Posterize casts the result to int, which truncates, so 50 gives 25.5 and then 25 colour
         * levels, 99 gives 49, and only 100 reaches 50.
         */
        private static float range(final int percentage, final float start, final float end) {
            return (end - start) * percentage / 100.0f + start;
        }
    }
}
