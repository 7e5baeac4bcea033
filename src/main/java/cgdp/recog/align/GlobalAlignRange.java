/*
 * A pair of integer ends tied to one element, tested inclusively for hits and read in swapped
 * order for genes drawn leftward.
 */
package cgdp.recog.align;

/**
 * A range of x of one element: a hit area in pixels, or an exon in bases from the gene's left
 * end.
 */
class GlobalAlignRange {

    private int x1;

    private int x2;

    private GlobalAlignElement globalAlignElement;

    GlobalAlignRange(int x1, int x2, GlobalAlignElement globalAlignElement) {
        this.x1 = x1;
        this.x2 = x2;
        this.globalAlignElement = globalAlignElement;
    }

    // 両端を含む
    boolean contains(int x) {
        return x >= this.x1 && x <= this.x2;
    }

    // xが範囲より左にある
    boolean less(int x) {
        // For the range 20..50, 10 is less, while 20 and 50 are both contained.
        return x < this.x1;
    }

    GlobalAlignElement getGlobalAlignElement() {
        return this.globalAlignElement;
    }

    int getX1() {
        return this.x1;
    }

    int getX2() {
        return this.x2;
    }

    // 左向きに描く遺伝子では両端を入れ替える
    int getX1ByDirection(GlobalAlignViewModel globalAlignViewModel) {
        // The view model makes the choice, so the same range can read either way when the
        // arrangement changes.
        return globalAlignViewModel.isDirectionPosition(this.globalAlignElement) ? this.x1
                : this.x2;
    }

    int getX2ByDirection(GlobalAlignViewModel globalAlignViewModel) {
        return globalAlignViewModel.isDirectionPosition(this.globalAlignElement) ? this.x2
                : this.x1;
    }
}
