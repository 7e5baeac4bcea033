/*
 * A singleton that turns a gene's cluster name into a colour. The organism and locus tag are
 * ignored, so every gene of a cluster gets the same colour on every call.
 */
package cgdp.recog.color;

import cgdp.recog.organism.Organism;

import java.awt.Color;

/**
 * Colours of the genes. The primary ("PPM") colour is one stable colour for each cluster.
 */
public class ColorFacade {

    private static final ColorFacade instance = new ColorFacade();

    private ColorFacade() {
    }

    public static ColorFacade getInstance() {
        return instance;
    }

    // クラスタから色相を計算するので、同じグループの遺伝子は同じ色になる
    public Color getPrimaryColor(String cluster, Organism organism, String locusTag) {
        // 近い名前のクラスタも離れた色相になるようにハッシュを混ぜる
        int hash = cluster.hashCode() * 0x9E3779B9;
        // The top 24 bits of the mixed hash, divided by 2^24, give a hue in [0, 1).
        float hue = (hash >>> 8) / (float) (1 << 24);
        return Color.getHSBColor(hue, 0.75f, 0.9f);
    }
}
