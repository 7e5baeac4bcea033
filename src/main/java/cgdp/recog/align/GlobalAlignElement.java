/*
 * Represents one gene of one organism in an ortholog group: chromosome, locus tag, centre and
 * length in bases, strand, and exon ranges measured from the gene's left end. The view position
 * starts at the centre and can be changed through its setter, while the true position stays fixed
 * for sorting inside the group. When the chromosome is shown reversed, the exon ranges are
 * mirrored into drawing order.
 */
package cgdp.recog.align;

import cgdp.recog.organism.Organism;

import java.util.ArrayList;
import java.util.List;

/**
 * One gene of an organism in an ortholog group.
 */
class GlobalAlignElement {

    static final int DIRECTION_POSITIVE = 1;

    static final int DIRECTION_NEGATIVE = -1;

    static final int DIRECTION_NONE = 0;

    private Organism organism;

    private int chromID;

    private String locusTag;

    // クロモソーム上の遺伝子の中心(塩基)
    private double position;

    private int length;

    private int direction;

    // エキソンの範囲(遺伝子の左端からの塩基数、昇順)
    private List exonRangeList;

    /**
     * Where the gene is drawn, in bases; equal to the true centre until set otherwise.
     */
    private double viewPosition;

    /**
     * Set by the group's constructor; null before that.
     */
    private GlobalAlignGroup globalAlignGroup;

    GlobalAlignElement(Organism organism, int chromID, String locusTag, int start, int end,
            int direction, int[] exons) {
        this.organism = organism;
        this.chromID = chromID;
        this.locusTag = locusTag;
        // Both ends are included: start 100 and end 199 give a centre of 149.5 and a length of
        // 100.
        this.position = (start + end) / 2.0;
        this.length = end - start + 1;
        this.direction = direction;
        // エキソンは開始と終了の組(染色体座標)。なければ遺伝子全体が一つのエキソン
        this.exonRangeList = new ArrayList();
        // Values are read in pairs and a trailing odd value is ignored. Each exon becomes an
        // end-exclusive offset pair, so exon 120..149 in a gene starting at 100 gives 20 and 50.
        for (int i = 0; i + 1 < exons.length; i += 2) {
            this.exonRangeList.add(new GlobalAlignRange(exons[i] - start, exons[i + 1] - start
                    + 1, this));
        }
        if (this.exonRangeList.isEmpty()) {
            // The whole gene as one range, 0 to length, which keeps the list non-empty; isExon
            // reads a single range as having no introns.
            this.exonRangeList.add(new GlobalAlignRange(0, this.length, this));
        }
        this.viewPosition = this.position;
    }

    Organism getOrganism() {
        return this.organism;
    }

    int getChromID() {
        return this.chromID;
    }

    GlobalAlignGroup getGlobalAlignGroup() {
        return this.globalAlignGroup;
    }

    void setGlobalAlignGroup(GlobalAlignGroup globalAlignGroup) {
        this.globalAlignGroup = globalAlignGroup;
    }

    String getLocusTag() {
        return this.locusTag;
    }

    // 末尾のドメイン番号 "(2)" などを除いたローカスタグ
    String getLocusTagWithoutDomain() {
        // Only one trailing group of digits in parentheses is removed: AB_12(2) becomes AB_12, and
        // a tag without one is returned unchanged.
        return this.locusTag.replaceFirst("\\(\\d+\\)$", "");
    }

    double getPosition() {
        return this.position;
    }

    int getLength() {
        return this.length;
    }

    double getViewPosition() {
        return this.viewPosition;
    }

    void setViewPosition(double viewPosition) {
        this.viewPosition = viewPosition;
    }

    boolean isPositive() {
        return this.direction == DIRECTION_POSITIVE;
    }

    boolean isNegative() {
        return this.direction == DIRECTION_NEGATIVE;
    }

    // 向きのない遺伝子は正方向として比べる
    boolean equalsDirection(GlobalAlignElement alignElement) {
        return this.equalsDirection(alignElement.direction);
    }

    boolean equalsDirection(int direction) {
        // For example, NONE against POSITIVE gives true and NONE against NEGATIVE gives false.
        return this.isNegative() == (direction == DIRECTION_NEGATIVE);
    }

    boolean isShowArrow() {
        return this.direction != DIRECTION_NONE;
    }

    boolean isExon() {
        // More than one range means gaps between exons, so a single listed exon counts as no exon
        // structure.
        return this.exonRangeList.size() > 1;
    }

    /**
     * A new list of the exons, in bases from the gene's left end as drawn, ascending. On a
     * reversed chromosome the offsets are mirrored.
     */
    List getAdjustReverseLocationList(GlobalAlignViewModel globalAlignViewModel) {
        List locationList = new ArrayList();
        boolean reverse = globalAlignViewModel.isReverseGenome(this.chromID);
        // Reversed: exons are read from the last one and each offset is mirrored, so in a 100-base
        // gene the range 20..50 becomes 50..80 and the list stays ascending.
        for (int i = 0; i < this.exonRangeList.size(); i++) {
            if (reverse) {
                GlobalAlignRange range = (GlobalAlignRange) this.exonRangeList
                        .get(this.exonRangeList.size() - 1 - i);
                locationList.add(new GlobalAlignRange(this.length - range.getX2(),
                        this.length - range.getX1(), this));
            } else {
                // Not reversed: the stored range objects themselves are added, so callers must not
                // change them.
                locationList.add(this.exonRangeList.get(i));
            }
        }
        return locationList;
    }
}
