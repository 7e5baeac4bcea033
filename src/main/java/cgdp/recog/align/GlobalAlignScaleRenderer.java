/*
 * Draws the ruler: a base line across the alignment width, then labelled ticks at the scale
 * positions from the view model's start position through the position manager's drawn genome
 * length. The context turns pixels into bases and bases into pixels, so the tick spacing follows
 * the zoom, and nothing is drawn past the right end of the view.
 */
package cgdp.recog.align;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.text.NumberFormat;

/**
 * Draws the ruler above the first row, in panel coordinates, for the part of the scale in view.
 */
class GlobalAlignScaleRenderer {

    // 目盛り間隔の最小ピクセル数
    private static final int MIN_TICK_INTERVAL = 80;

    /**
     * Gives the tick length in pixels and also sets how far the ruler sits below its base y.
     */
    private static final int TICK_HEIGHT = 4;

    private GlobalAlignViewModel globalAlignViewModel;

    private GlobalAlignContext globalAlignContext;

    private GlobalAlignPositionManager globalAlignPositionManager;

    GlobalAlignScaleRenderer(GlobalAlignViewModel globalAlignViewModel,
            GlobalAlignContext globalAlignContext,
            GlobalAlignPositionManager globalAlignPositionManager) {
        this.globalAlignViewModel = globalAlignViewModel;
        this.globalAlignContext = globalAlignContext;
        this.globalAlignPositionManager = globalAlignPositionManager;
    }

    void draw(Graphics2D g2d) {
        double alignStartX = this.globalAlignContext.getAlignStartX();
        double startPosition = this.globalAlignViewModel.getStartPosition();
        double endPosition = startPosition
                + this.globalAlignPositionManager.getDrawGenomeLength();
        // Places the ruler halfway down the space above the first genome line, then lowers it by
        // two tick heights.
        int y = (int) (this.globalAlignContext.getGenomeLineStartY() / 2 + TICK_HEIGHT * 2);
        g2d.setColor(Color.black);
        g2d.drawLine((int) alignStartX, y, (int) (alignStartX + this.globalAlignContext
                .getAlignDrawWidth()), y);

        // 1, 2, 5 x 10^n のうち最小間隔を満たす最小の目盛り間隔
        double minInterval = this.globalAlignContext.calcLength(MIN_TICK_INTERVAL);
        // The interval walks 1, 2, 5, 10, 20, 50 and so on. It doubles, except after a value whose
        // first digit is 2, where 2.5 gives the next 5. For example, a minimum of 700 bases stops
        // at 1,000.
        double interval = 1;
        while (interval < minInterval) {
            interval *= (String.valueOf((long) interval).charAt(0) == '2') ? 2.5 : 2;
        }
        FontMetrics fontMetrics = g2d.getFontMetrics();
        NumberFormat format = NumberFormat.getIntegerInstance();
        // The first tick is the first multiple of the interval at or after the start. For example,
        // a start of 2,275 with an interval of 500 gives 2,500, then 3,000, and so on.
        for (double position = Math.ceil(startPosition / interval) * interval;
                position <= endPosition; position += interval) {
            // Subtracts startPosition so that x is measured from the left edge of the view.
            int x = (int) (alignStartX + this.globalAlignContext.calcX(position - startPosition));
            g2d.drawLine(x, y, x, y - TICK_HEIGHT);
            // The integer format rounds and uses the default locale's grouping, so 2500 is shown
            // as "2,500" in an English locale.
            String label = format.format(position);
            // Centres the label on its tick, two pixels above the tick's top.
            g2d.drawString(label, x - fontMetrics.stringWidth(label) / 2, y - TICK_HEIGHT - 2);
        }
    }
}
