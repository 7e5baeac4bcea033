/*
 * Keeps the fixed margins and sizes of the view together with the mutable scale, drawing size,
 * name width and top of each genome line, and converts between bases and pixels with one factor.
 * The alignment area begins right of the organism names and ends before the right margin, so
 * setting the name width or the drawing width moves or resizes it. A clone gets its own copy of
 * the line-top list, so a copied context can be laid out without moving the original's lines.
 */
package cgdp.recog.align;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Sizes of the view and the arithmetic between bases and pixels, shared by the renderer, the
 * position manager and the scale renderer.
 */
class GlobalAlignContext implements Cloneable {

    private static final int MARGIN_LEFT = 10;

    private static final int MARGIN_RIGHT = 20;

    private static final int MARGIN_BOTTOM = 20;

    // 生物種名とアライメントの間
    private static final int ORGANISM_NAME_MARGIN = 10;

    // 最初の行の上端(スケールの下)
    private static final int GENOME_LINE_START_Y = 40;

    private static final int GENE_HEIGHT = 10;

    private static final int GENOME_LINE_GENE_MARGIN = 2;

    private static final int LABEL_MARGIN = 2;

    private static final int LABEL_ROW_HEIGHT = 12;

    private static final int LABEL_TO_LABEL_MARGIN = 10;

    // 矢印の頭の幅と、矢印を描く遺伝子の最小幅
    private static final int GENE_DIRECTION_WIDTH = 6;

    private static final int INTRON_MARGIN = 3;

    private static final int FONT_SIZE = 12;

    private static final float LABEL_FONT_SIZE = 10f;

    // 1塩基あたりのピクセル数
    private double scaleX;

    private double drawWidth;

    private double drawHeight;

    private double organismNameWidth;

    /**
     * One entry per genome line, holding Double values; the indexed getter casts each entry, so
     * any other type fails there.
     */
    private List genomeLineStartYList = new ArrayList();

    private boolean drawEfficient;

    double calcX(double bases) {
        return bases * this.scaleX;
    }

    // 長さの換算は位置と同じ
    double calcGenomeLineWidth(double bases) {
        return this.calcX(bases);
    }

    double calcLength(double pixels) {
        // Inverse of calcX: at a scale of 0.01, 250 pixels give 25000 bases.
        return pixels / this.scaleX;
    }

    double getScaleX() {
        return this.scaleX;
    }

    void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    double getDrawWidth() {
        return this.drawWidth;
    }

    void setDrawWidth(double drawWidth) {
        this.drawWidth = drawWidth;
    }

    double getDrawHeight() {
        return this.drawHeight;
    }

    void setDrawHeight(double drawHeight) {
        this.drawHeight = drawHeight;
    }

    void setOrganismNameWidth(double organismNameWidth) {
        this.organismNameWidth = organismNameWidth;
    }

    double getAlignStartX() {
        // For example, a name width of 80 gives 10 + 80 + 10 = 100 pixels.
        return MARGIN_LEFT + this.organismNameWidth + ORGANISM_NAME_MARGIN;
    }

    double getAlignDrawWidth() {
        // With a drawing width of 1100 and that start of 100, the alignment gets 1100 - 100 - 20 =
        // 980 pixels; a narrow view can make this negative.
        return this.drawWidth - this.getAlignStartX() - MARGIN_RIGHT;
    }

    boolean isOrganismTitleX(Point point) {
        // Half-open: the left margin's first pixel counts as the name column, the alignment's
        // first pixel does not.
        return point.x >= MARGIN_LEFT && point.x < this.getAlignStartX();
    }

    int getMarginLeft() {
        return MARGIN_LEFT;
    }

    int getMarginRight() {
        return MARGIN_RIGHT;
    }

    int getMarginBottom() {
        return MARGIN_BOTTOM;
    }

    double getGenomeLineStartY() {
        // The fixed top of the first line, unlike the overload below, which reads the computed
        // list.
        return GENOME_LINE_START_Y;
    }

    double getGenomeLineStartY(int index) {
        return ((Double) this.genomeLineStartYList.get(index)).doubleValue();
    }

    List getGenomeLineStartYList() {
        return this.genomeLineStartYList;
    }

    void setGenomeLineStartYList(List genomeLineStartYList) {
        this.genomeLineStartYList = genomeLineStartYList;
    }

    int getGeneHeight() {
        return GENE_HEIGHT;
    }

    int getGenomeLineGeneMargin() {
        return GENOME_LINE_GENE_MARGIN;
    }

    int getGeneHeightIncludeMargin() {
        return GENE_HEIGHT + GENOME_LINE_GENE_MARGIN;
    }

    int getLabelMargin() {
        return LABEL_MARGIN;
    }

    int getLabelRowHeight() {
        return LABEL_ROW_HEIGHT;
    }

    int getLabelToLabelMargin() {
        return LABEL_TO_LABEL_MARGIN;
    }

    /**
     * Same as the gene height, so the arrow head spans the whole gene box.
     */
    int getGeneDirectionHeight() {
        return GENE_HEIGHT;
    }

    // 矢印を描けない狭い遺伝子では0
    double getGeneDirectionWidth(double genePixelWidth) {
        // A gene narrower than 12 pixels gets no arrow head: 10 pixels give 0, 12 pixels give 6.
        return genePixelWidth < GENE_DIRECTION_WIDTH * 2 ? 0 : GENE_DIRECTION_WIDTH;
    }

    int getIntronMargin() {
        return INTRON_MARGIN;
    }

    // 生物種名のフォント
    Font createFont() {
        return new Font(Font.SANS_SERIF, Font.BOLD, FONT_SIZE);
    }

    int getFontSize() {
        return FONT_SIZE;
    }

    float getLabelFontSize() {
        return LABEL_FONT_SIZE;
    }

    Color getNonCoreColor() {
        return Color.gray;
    }

    Color getGeneBorderColor() {
        return Color.darkGray;
    }

    boolean isDrawEfficient() {
        return this.drawEfficient;
    }

    void setDrawEfficient(boolean drawEfficient) {
        this.drawEfficient = drawEfficient;
    }

    @Override
    public Object clone() {
        try {
            GlobalAlignContext context = (GlobalAlignContext) super.clone();
            // Without this copy both contexts would share one list, and laying out the copy would
            // move the original's lines; the other fields are primitives and copy by value.
            context.genomeLineStartYList = new ArrayList(this.genomeLineStartYList);
            return context;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not reached in practice.
            return this;
        }
    }
}
