/*
 * Renders one alignment image on its own thread and passes it to the panel on the event thread,
 * where it is kept only if this thread was not cancelled in the meantime. The thread is its own
 * cancel listener, so the renderer can poll the flag while it draws.
 */
package cgdp.recog.align;

import cgdp.recog.process.ThreadCancelListener;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

/**
 * Draws the alignment image off the event thread. A newer drawing cancels this one, whose image
 * is then dropped.
 */
class GlobalAlignProcessThread extends Thread implements ThreadCancelListener {

    private GlobalAlignPanel globalAlignPanel;

    private GlobalAlignRenderer globalAlignRenderer;

    /**
     * Volatile because the event thread sets it while this thread reads it.
     */
    private volatile boolean cancel = false;

    GlobalAlignProcessThread(GlobalAlignPanel globalAlignPanel,
            GlobalAlignRenderer globalAlignRenderer) {
        this.globalAlignPanel = globalAlignPanel;
        this.globalAlignRenderer = globalAlignRenderer;
    }

    public boolean isCancel() {
        return this.cancel;
    }

    void cancel() {
        this.cancel = true;
    }

    @Override
    public void run() {
        final BufferedImage image;
        try {
            image = GlobalAlignPanel.drawAlignImage(this.globalAlignRenderer, this);
        } catch (RuntimeException e) {
            // 取り消された描画は途中の状態を読んでいることがある
            if (this.cancel) {
                return;
            }
            // An error in a drawing that was not cancelled still propagates and ends the thread.
            throw e;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                GlobalAlignProcessThread.this.globalAlignPanel.setAlignImage(image,
                        GlobalAlignProcessThread.this);
            }
        });
    }
}
