/*
 * End-to-end tests of the alignment view, driven through GlobalAlignPanel's key and click entry
 * points on a temporary copy of test.tsv at a drawing size of 1000 by 400. Each action first waits
 * for any GlobalAlignProcessThread to end. The tests then check view model state, or panel x
 * positions computed from the context and the position manager, or counts of pixels of one kind in
 * the saved picture. The copy lives in a temporary directory, so the saved test.png lands beside
 * it.
 */
package cgdp.recog.align;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the view, through the panel as the start builds it, on src/test/resources/test.tsv.
 * Chromosome ids: A 1, B 2 (and its plasmid 3), C 4. The scale is 9,100 bases.
 */
class GlobalAlignViewTest {

    /**
     * The saved test.png is written next to this copy.
     */
    private File dataFile;

    private GlobalAlignPanel panel;

    private GlobalAlignViewModel viewModel;

    private GlobalAlignPositionManager positionManager;

    private GlobalAlignRenderer renderer;

    private GlobalAlignContext context;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        this.dataFile = dir.resolve("test.tsv").toFile();
        // Copies the resource from the classpath, so the test does not depend on the working
        // directory.
        Files.copy(this.getClass().getResourceAsStream("/test.tsv"), this.dataFile.toPath());
        this.panel = new GlobalAlignPanel(this.dataFile);
        this.viewModel = this.panel.getGlobalAlignViewModel();
        this.positionManager = this.viewModel.getGlobalAlignPositionManager();
        this.renderer = this.panel.getGlobalAlignRenderer();
        this.context = this.renderer.getGlobalAlignContext();
        // Every test starts from this size, and the pixel numbers in the assertions assume a
        // 1000-pixel width.
        this.panel.setDrawSize(1000, 400);
    }

    // 描画スレッドを待ってから操作する
    private static void waitForDrawing() throws InterruptedException {
        // Joins every GlobalAlignProcessThread found in this snapshot of live threads. A thread
        // started after the snapshot is not waited for.
        for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
            Thread thread = (Thread) it.next();
            if (thread instanceof GlobalAlignProcessThread) {
                thread.join();
            }
        }
    }

    /**
     * Waiting first means the key acts on a view whose last drawing has finished.
     */
    private void press(int keyCode, char keyChar) throws InterruptedException {
        waitForDrawing();
        this.panel.keyPressed(keyCode, keyChar);
    }

    /**
     * The same wait as in press applies before a click, so the hit test sees finished positions.
     */
    private void click(double x, double y, int clickCount) throws InterruptedException {
        waitForDrawing();
        this.panel.clicked(new Point((int) x, (int) y), clickCount);
    }

    private BufferedImage picture() throws Exception {
        waitForDrawing();
        // Reads back the picture the panel saves as test.png beside the data file.
        return ImageIO.read(this.panel.save());
    }

    /**
     * A linear search over every group's elements. The first matching locus tag wins, and the
     * result is null when no tag matches.
     */
    private GlobalAlignElement element(String locusTag) {
        for (Iterator it = this.viewModel.getGlobalAlign().getGlobalAlignGroupList().iterator(); it
                .hasNext();) {
            for (Iterator jt = ((GlobalAlignGroup) it.next()).getAlignElementSet().iterator(); jt
                    .hasNext();) {
                GlobalAlignElement element = (GlobalAlignElement) jt.next();
                if (element.getLocusTag().equals(locusTag)) {
                    return element;
                }
            }
        }
        return null;
    }

    // パネル上で遺伝子の中心が描かれるx
    private double drawnX(GlobalAlignElement element) {
        // The panel x is the alignment start, plus the start of the organism's line, plus the
        // element's view position in pixels, minus the scroll offset.
        return this.context.getAlignStartX()
                + this.positionManager.getGenomeLineStartX(element.getOrganism()
                        .getOrganismCode()) + this.context.calcX(element.getViewPosition())
                - this.positionManager.getOffsetX();
    }

    private double lineY(int index) {
        // Gives the panel y of the genome line in the given row.
        return this.context.getGenomeLineStartY(index);
    }

    private double viewCenterX() {
        return this.context.getAlignStartX() + this.context.getAlignDrawWidth() / 2.0;
    }

    /**
     * Counts pixels in the half-open box [x0, x1) × [y0, y1). "black" means pure black, "red"
     * means a strong red, and "cyan" means exactly 0, 255, 255. Any other kind, such as "colour",
     * means a channel spread above 60, so greys like 128, 128, 128 never count.
     */
    private static int count(BufferedImage image, int x0, int y0, int x1, int y1, String kind) {
        int count = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                int r = (image.getRGB(x, y) >> 16) & 0xff;
                int g = (image.getRGB(x, y) >> 8) & 0xff;
                int b = image.getRGB(x, y) & 0xff;
                boolean match = kind.equals("black") ? r + g + b == 0
                        : kind.equals("red") ? r > 200 && g < 80 && b < 80
                        : kind.equals("cyan") ? r == 0 && g == 255 && b == 255
                        : Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 60;
                if (match) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Gives the whole image as ARGB ints, for exact comparisons between two pictures.
     */
    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private Set reverseSet() {
        Set set = new HashSet();
        // Ids 1 to 4 cover every chromosome in test.tsv.
        for (int id = 1; id <= 4; id++) {
            if (this.viewModel.isReverseGenome(id)) {
                set.add(Integer.valueOf(id));
            }
        }
        return set;
    }

    private static Set ids(Integer... ids) {
        return new HashSet(Arrays.asList(ids));
    }

    @Test
    void drawsGenomeLinesGenesOrthologLinesAndTheReferenceName() throws Exception {
        BufferedImage image = this.picture();
        int alignStartX = (int) this.context.getAlignStartX();
        int width = (int) this.context.getAlignDrawWidth();
        // Each of the three rows needs a black genome line over more than half the width, and more
        // than 100 coloured gene pixels within 12 pixels of it.
        for (int i = 0; i < 3; i++) {
            int y = (int) this.lineY(i);
            assertTrue(count(image, alignStartX, y, alignStartX + width, y + 1, "black") > width / 2);
            assertTrue(count(image, alignStartX, y - 12, alignStartX + width, y + 12, "colour") > 100);
        }
        // Halfway between rows 0 and 1, only ortholog lines can add colour.
        int middle = (int) ((this.lineY(0) + this.lineY(1)) / 2);
        assertTrue(count(image, alignStartX, middle, alignStartX + width, middle + 1, "colour") > 0);
        // The red name in the margin of row 0 marks A as the reference. Row 1's name is not red.
        assertTrue(count(image, 0, (int) this.lineY(0) - 12, alignStartX, (int) this.lineY(0), "red") > 10);
        assertEquals(0, count(image, 0, (int) this.lineY(1) - 12, alignStartX, (int) this.lineY(1), "red"));
    }

    @Test
    void scrollsByAQuarterStopsAtTheEndsAndWrapsACircularReferenceInAdjustMode()
            throws Exception {
        // '+' shows 4,550 bases around the centre at 4,550, so the start is 2,275.
        this.press(KeyEvent.VK_PLUS, '+');
        assertEquals(2275, this.viewModel.getStartPosition());
        this.press(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        // RIGHT scrolls by a quarter of the view, and 4,550 / 4 = 1,137.5 lands on 1,137.
        assertEquals(2275 + 1137, this.viewModel.getStartPosition());
        for (int i = 0; i < 3; i++) {
            this.press(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        }
        // Three more steps would reach 6,823, but the start is clamped to 9,100 - 4,550.
        assertEquals(9100 - 4550, this.viewModel.getStartPosition());
        for (int i = 0; i < 5; i++) {
            this.press(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        }
        // Five LEFT steps would go below zero, so the start is clamped at 0.
        assertEquals(0, this.viewModel.getStartPosition());
        // 調整モードでは基準の長さ(9,020)分回り込む。切替で始点は(9,100 - 9,020) / 2 ずれる
        this.press(KeyEvent.VK_A, 'a');
        // (9,100 - 9,020) / 2 = 40, so switching to adjust mode moves the start to -40.
        assertEquals(-40, this.viewModel.getStartPosition());
        this.press(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        // -40 - 1,137 = -1,177 is below zero, so it wraps by the reference length 9,020 to 7,843
        // instead of clamping.
        assertEquals(-40 - 1137 + 9020, this.viewModel.getStartPosition());
    }

    @Test
    void zoomKeepsTheCentreAndScaleOneGoesBackToTheStart() throws Exception {
        this.press(KeyEvent.VK_PLUS, '+');
        this.press(KeyEvent.VK_PLUS, '+');
        // Two '+' presses show 9,100 / 4 = 2,275 bases.
        assertEquals(2275, this.positionManager.getDrawGenomeLength());
        // The centre stays at 4,550, within one base.
        assertEquals(4550, this.viewModel.getStartPosition() + 2275 / 2.0, 1);
        this.press(KeyEvent.VK_MINUS, '-');
        // '-' doubles the view back to 4,550 bases.
        assertEquals(4550, this.positionManager.getDrawGenomeLength());
        this.press(KeyEvent.VK_MINUS, '-');
        this.press(KeyEvent.VK_MINUS, '-');
        // The second '-' goes back to zoom 1, and the third leaves it at 1. Zoom 1 puts the start
        // back at 0.
        assertEquals(1.0, this.viewModel.getZoomScale());
        assertEquals(0, this.viewModel.getStartPosition());
        // 調整モードで拡大率1のままのズームは配置を変えない
        this.press(KeyEvent.VK_A, 'a');
        // In adjust mode at zoom 1, zooming to 1 again, even twice, must leave b3 within a pixel
        // of where it was.
        double x = this.drawnX(this.element("b3"));
        this.renderer.zoom(1.0);
        this.renderer.zoom(1.0);
        assertEquals(x, this.drawnX(this.element("b3")), 1);
    }

    @Test
    void picksTheGeneUnderThePointAndHighlightsItsSelectedGroup() throws Exception {
        GlobalAlignElement a1 = this.element("a1");
        double x = this.drawnX(a1);
        // Picking at a1's x finds it 5 pixels above A's line, but not 5 pixels below the line, and
        // not 60 pixels to the right.
        assertSame(a1, this.renderer.getGlobalAlignElement("A", (int) x, (int) this.lineY(0) - 5));
        assertNull(this.renderer.getGlobalAlignElement("A", (int) x, (int) this.lineY(0) + 5));
        assertNull(this.renderer.getGlobalAlignElement("A", (int) x + 60, (int) this.lineY(0) - 5));
        // Cyan appears only for a selected group, so the unselected picture has none.
        assertEquals(0, count(this.picture(), 0, 0, 1000, 300, "cyan"));

        // A single click selects the clicked gene's group.
        this.click(x, this.lineY(0) - 5, 1);
        assertTrue(this.viewModel.getSelectedGlobalAlignGroupSet().contains(a1.getGlobalAlignGroup()));
        assertTrue(count(this.picture(), 0, 0, 1000, 300, "cyan") > 50);
        // Escape clears the selection, and the cyan goes with it.
        this.press(KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
        assertEquals(0, count(this.picture(), 0, 0, 1000, 300, "cyan"));
    }

    @Test
    void centresOnTheSelectedGroup() throws Exception {
        // Zooms first so that scrolling can move a1 away from the centre.
        this.press(KeyEvent.VK_PLUS, '+');
        GlobalAlignElement a1 = this.element("a1");
        this.click(this.drawnX(a1), this.lineY(0) - 5, 1);
        this.press(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        this.press(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        // After two RIGHT steps, a1 is more than 100 pixels off the centre.
        assertTrue(Math.abs(this.drawnX(a1) - this.viewCenterX()) > 100);
        // 'c' centres the selected group, within one pixel.
        this.press(KeyEvent.VK_C, 'c');
        assertEquals(this.viewCenterX(), this.drawnX(a1), 1);
        // 基準生物にないグループでは、各生物の線の始点から合わせる: B の線の左端のプラスミド、
        // trunk でずれた C(線状)の線
        String[] tags = {"bp1", "c5"};
        for (int i = 0; i < tags.length; i++) {
            // The second pass first double-clicks a1 to make its group the trunk, which shifts C's
            // line. c5 must still land on the centre after that.
            if (i == 1) {
                this.click(this.drawnX(a1), this.lineY(0) - 5, 2);
            }
            // Escape clears the earlier selection, so only the group added next is centred.
            this.press(KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
            GlobalAlignElement element = this.element(tags[i]);
            // Adds the group straight into the view model's live selection set.
            this.viewModel.getSelectedGlobalAlignGroupSet().add(element.getGlobalAlignGroup());
            this.press(KeyEvent.VK_C, 'c');
            assertEquals(this.viewCenterX(), this.drawnX(element), 1, tags[i]);
        }
    }

    @Test
    void theTrunkLinesUpItsGroupAndMirrorsTheGenomesRunningTheOtherWay() throws Exception {
        GlobalAlignElement a1 = this.element("a1");
        // A double click makes a1's group the reference group and centres a1.
        this.click(this.drawnX(a1), this.lineY(0) - 5, 2);
        assertSame(a1.getGlobalAlignGroup(), this.viewModel.getReferenceGlobalAlignGroup());
        assertEquals(this.viewCenterX(), this.drawnX(a1), 1);
        // b3 and c1 belong to a1's group, so they line up under it.
        assertEquals(this.drawnX(a1), this.drawnX(this.element("b3")), 1);
        assertEquals(this.drawnX(a1), this.drawnX(this.element("c1")), 1);
        // In K1, B and C run the opposite way to A, so chromosomes 2 and 4 are mirrored. The
        // plasmid, 3, is not mirrored.
        assertEquals(ids(2, 4), this.reverseSet());
        // B の遺伝子は自分のクロモソームの上に残る: 本体は 500..8,500、プラスミドはその外側
        String[] tags = {"b1", "b2", "b3"};
        // Mirroring must not move any gene off its own chromosome's stretch.
        for (int i = 0; i < tags.length; i++) {
            double viewPosition = this.element(tags[i]).getViewPosition();
            assertTrue(viewPosition > 500 && viewPosition < 8500, tags[i] + " " + viewPosition);
        }
        double viewPosition = this.element("bp1").getViewPosition();
        assertTrue(viewPosition < 500 || viewPosition > 8500, "bp1 " + viewPosition);
    }

    @Test
    void aNewReferenceOrganismChangesTheMirroredGenomes() throws Exception {
        this.click(this.drawnX(this.element("a1")), this.lineY(0) - 5, 2);
        // A click in the left margin on row 2 makes C the reference organism.
        this.click(this.context.getMarginLeft() + 2, this.lineY(2), 1);
        assertTrue(this.viewModel.isReferenceOrganism("C"));
        // Against C's minus strand, only A's plus strand in K1 runs the other way, so only
        // chromosome 1 is mirrored.
        assertEquals(ids(1), this.reverseSet());
        // The trunk stays lined up under the new reference.
        assertEquals(this.drawnX(this.element("c1")), this.drawnX(this.element("b3")), 1);
    }

    @Test
    void adjustModeLinesUpOnTheReferenceGeneNearestTheCentreAndOffKeepsTheView()
            throws Exception {
        // With the zoom on, adjust mode uses corrected coordinates, not chromosome coordinates.
        this.press(KeyEvent.VK_PLUS, '+');
        this.press(KeyEvent.VK_A, 'a');
        // 中央(染色体位置0)に最も近いのは a5 だがユニークなので a1
        GlobalAlignElement a1 = this.element("a1");
        // The test expects adjust mode to pick a1 as the reference element.
        assertSame(a1, this.viewModel.getReferenceGlobalAlignElement());
        double x = this.drawnX(a1);
        assertEquals(x, this.drawnX(this.element("b3")), 1);
        assertEquals(x, this.drawnX(this.element("c1")), 1);

        // Turning adjust mode off goes back to chromosome coordinates, but the genes stay where
        // they were drawn.
        this.press(KeyEvent.VK_A, 'a');
        assertTrue(this.viewModel.isChromCoordinate());
        assertEquals(x, this.drawnX(a1), 1);
        assertEquals(x, this.drawnX(this.element("b3")), 1);
    }

    @Test
    void eachDirectionArrangementGivesItsReverseSet() throws Exception {
        // K1: A+ B- C-, K2: A- B+ C-
        Set[][] expected = {{ids(2, 4), ids(2, 4), ids(1)}, {ids(2), ids(1, 4), ids(2)}};
        String[][] tags = {{"a1", "b3", "c1"}, {"a2", "b2", "c2"}};
        for (int i = 0; i < tags.length; i++) {
            GlobalAlignElement element = this.element(tags[i][0]);
            // Makes this element's group the trunk, with the element as its reference.
            this.renderer.changeCentralPosition(element.getGlobalAlignGroup(), element);
            // j runs through the reference genome, positive and consensus arrangements. For K1 (A+
            // B- C-), reference A mirrors B and C, positive mirrors the negative B and C, and the
            // negative majority mirrors A. For K2 (A- B+ C-), the results are B, then A and C,
            // then B.
            for (int j = 0; j < 3; j++) {
                assertEquals(expected[i][j], this.reverseSet(), tags[i][0] + " arrangement " + j);
                // 並べ方を変えても trunk のグループは一列に揃ったまま
                for (int k = 1; k < 3; k++) {
                    assertEquals(this.drawnX(element), this.drawnX(this.element(tags[i][k])), 1,
                            tags[i][k] + " arrangement " + j);
                }
                // 'd' moves on to the next arrangement.
                this.press(KeyEvent.VK_D, 'd');
            }
        }
    }

    @Test
    void colourLabelNonCoreAndOrthologLineSwitchesChangeThePicture() throws Exception {
        int[] before = pixels(this.picture());
        // Each key toggles one switch, in the order the test name gives. Pressing it twice must
        // restore the picture pixel for pixel.
        int[] keys = {KeyEvent.VK_P, KeyEvent.VK_L, KeyEvent.VK_N, KeyEvent.VK_O};
        for (int i = 0; i < keys.length; i++) {
            this.press(keys[i], KeyEvent.CHAR_UNDEFINED);
            assertFalse(Arrays.equals(before, pixels(this.picture())), "key " + i);
            this.press(keys[i], KeyEvent.CHAR_UNDEFINED);
        }
        assertArrayEquals(before, pixels(this.picture()));
    }

    @Test
    void aResizeChangesTheWidthAndTheDetailDisplay() throws Exception {
        // At a width of 1000 the view is detailed. At 300 it passes 20 bases per pixel and becomes
        // abstract.
        assertFalse(this.viewModel.isViewAbstract());
        this.panel.setDrawSize(300, 400);
        assertEquals(300, this.renderer.getDrawWidth());
        assertTrue(this.viewModel.isViewAbstract());
    }

    @Test
    void savesThePictureAndTheCloneLeavesTheOriginalAsItWas() throws Exception {
        BufferedImage image = this.picture();
        // Saving writes test.png beside the data file.
        assertTrue(new File(this.dataFile.getParentFile(), "test.png").isFile());
        assertEquals(1000, image.getWidth());
        // The picture's height is the renderer's draw height, not the 400 that was set.
        assertEquals((int) this.renderer.getDrawHeight(), image.getHeight());
        // The red reference name is in the left margin.
        assertTrue(count(image, 0, 0, (int) this.context.getAlignStartX(), image.getHeight(), "red") > 10);

        double scaleX = this.context.getScaleX();
        // The clone gets its own size and zoom. The asserts below check that the panel's view is
        // left unchanged.
        GlobalAlignRenderer clone = (GlobalAlignRenderer) this.renderer.clone();
        clone.setDrawSize(500, 300);
        clone.zoom(4);
        // beforeDraw is given a throwaway 1 by 1 graphics before the clone is drawn.
        clone.beforeDraw(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());
        // Draws with a cancel listener that never cancels.
        GlobalAlignPanel.drawAlignImage(clone, () -> false);
        // 複製の目盛りは複製の幅(500)の中に描かれる
        BufferedImage frame = new BufferedImage(1000, 300, BufferedImage.TYPE_INT_ARGB);
        // The right half of a blank 1000 by 300 frame. The clone's ruler must stay within its own
        // width of 500, so this half stays blank.
        int[] blank = frame.getRGB(500, 0, 500, 300, null, 0, 500);
        clone.drawFrame(frame.createGraphics());
        assertArrayEquals(blank, frame.getRGB(500, 0, 500, 300, null, 0, 500));
        // The panel's context and view model keep their width, scale, zoom and start.
        assertEquals(1000, this.context.getDrawWidth());
        assertEquals(scaleX, this.context.getScaleX());
        assertEquals(1.0, this.viewModel.getZoomScale());
        assertEquals(0, this.viewModel.getStartPosition());
    }
}
