/*
 * Hands out HSB colours whose hues step evenly over the first 80% of the hue circle, with fixed
 * saturation and brightness. initColor must come first, because a count of 0 makes the modulo
 * throw.
 */
package cgdp.recog.align;

import java.awt.Color;

/**
 * Hands out count distinct colours along a gradient of hues, one per call.
 */
class GradientColor {

    // 赤から紫の手前まで
    private static final float HUE_RANGE = 0.8f;

    private int count;

    private int index;

    void initColor(int count) {
        // A count of zero or less is clamped to 1, so every call then gives hue 0.
        this.count = Math.max(count, 1);
        this.index = 0;
    }

    Color getGradientColor() {
        // The modulo wraps after count calls. For example, a count of 4 gives hues 0, 0.2, 0.4 and
        // 0.6, then 0 again.
        float hue = HUE_RANGE * (this.index % this.count) / this.count;
        this.index++;
        return Color.getHSBColor(hue, 0.8f, 0.85f);
    }
}
