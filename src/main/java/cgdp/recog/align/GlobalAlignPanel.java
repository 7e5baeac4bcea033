/*
 * Ties the view together: the constructor reads the data file, builds the view model, initialises
 * the layout and installs key and mouse handlers, and every change then goes through refresh.
 * Refresh measures with a throwaway graphics, rebuilds the click areas and preferred size, and
 * starts a background thread that renders the alignment image, cancelling the previous one.
 * Painting draws the frame, then the last finished image at the alignment's left edge, then the
 * selected ortholog lines on top. Saving renders the same layers from a renderer clone into a PNG
 * next to the data file.
 */
package cgdp.recog.align;

import cgdp.recog.organism.Organism;
import cgdp.recog.organism.OrganismViewModel;
import cgdp.recog.process.ThreadCancelListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The panel of the global alignment view, and the start of the program: reads the data file
 * named on the command line and shows all of its organisms. The keys and clicks are listed in
 * the README.
 */
class GlobalAlignPanel extends JPanel {

    // 保存時の描画は取り消さない
    private static final ThreadCancelListener NEVER_CANCEL = new ThreadCancelListener() {
        public boolean isCancel() {
            return false;
        }
    };

    /**
     * Kept to name the saved image.
     */
    private File dataFile;

    private GlobalAlignViewModel globalAlignViewModel;

    private GlobalAlignPositionManager globalAlignPositionManager;

    private GlobalAlignRenderer globalAlignRenderer;

    // 最後に描き終えたアライメントの画像
    private BufferedImage alignImage;

    /**
     * The most recent drawing thread; refresh cancels the one before, so only this one's image is
     * accepted.
     */
    private GlobalAlignProcessThread processThread;

    GlobalAlignPanel(File dataFile) throws IOException {
        this.dataFile = dataFile;
        GlobalAlignReader reader = new GlobalAlignReader();
        // A read failure propagates as IOException, so no panel is built for an unreadable file.
        GlobalAlign globalAlign = reader.read(dataFile);
        this.globalAlignViewModel = new GlobalAlignViewModel(globalAlign,
                new OrganismViewModel(reader.getOrganismList()));
        this.globalAlignPositionManager = this.globalAlignViewModel
                .getGlobalAlignPositionManager();
        // レイアウトの初期化(この順番で)
        this.globalAlignPositionManager.initGenomeLineStartPositionMap();
        this.globalAlignPositionManager.reverseGenome();
        this.globalAlignPositionManager.updateViewPosition();
        this.globalAlignRenderer = new GlobalAlignRenderer(this.globalAlignViewModel);

        this.setBackground(Color.white);
        // Focusable so that key events arrive; a click also requests focus.
        this.setFocusable(true);
        this.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                GlobalAlignPanel.this.keyPressed(e.getKeyCode(), e.getKeyChar());
            }
        });
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Focus is requested first, so keys work after any click, even one that hits
                // nothing.
                GlobalAlignPanel.this.requestFocusInWindow();
                GlobalAlignPanel.this.clicked(e.getPoint(), e.getClickCount());
            }
        });
    }

    GlobalAlignViewModel getGlobalAlignViewModel() {
        return this.globalAlignViewModel;
    }

    GlobalAlignRenderer getGlobalAlignRenderer() {
        return this.globalAlignRenderer;
    }

    void setDrawSize(int drawWidth, int drawHeight) {
        this.globalAlignRenderer.setDrawSize(drawWidth, drawHeight);
        this.refresh();
    }

    // レイアウトを計算し直し、アライメントの画像を描き直す
    void refresh() {
        // A 1x1 image gives beforeDraw a graphics that carries the panel's font without touching
        // the screen; it is disposed right after.
        Graphics2D g2d = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        g2d.setFont(this.getFont());
        this.globalAlignRenderer.beforeDraw(g2d);
        g2d.dispose();
        // Click areas are rebuilt after beforeDraw, so clicks match the new layout.
        this.globalAlignRenderer.updateSelectableAreaMap();
        this.setPreferredSize(new Dimension((int) this.globalAlignRenderer.getDrawWidth(),
                (int) this.globalAlignRenderer.getDrawHeight()));
        this.revalidate();
        // The old thread only gets its flag set and may keep running, but setAlignImage refuses
        // its image.
        if (this.processThread != null) {
            this.processThread.cancel();
        }
        this.processThread = new GlobalAlignProcessThread(this, this.globalAlignRenderer);
        this.processThread.start();
        // Repaints at once with the previous image, which stays until the new one arrives.
        this.repaint();
    }

    void setAlignImage(BufferedImage alignImage, GlobalAlignProcessThread processThread) {
        // Runs on the event thread; an image from a cancelled thread is dropped, so a slow older
        // drawing cannot replace a newer one.
        if (!processThread.isCancel()) {
            this.alignImage = alignImage;
            this.repaint();
        }
    }

    // アライメント部分の画像(幅はアライメント幅と右マージン)
    static BufferedImage drawAlignImage(GlobalAlignRenderer renderer,
            ThreadCancelListener cancelListener) {
        GlobalAlignContext context = renderer.getGlobalAlignContext();
        // Both sides are at least 1 pixel because BufferedImage rejects zero or negative sizes; a
        // 980-pixel alignment gets an image 1000 pixels wide.
        BufferedImage image = new BufferedImage((int) Math.max(1, context.getAlignDrawWidth()
                + context.getMarginRight()), (int) Math.max(1, renderer.getDrawHeight()),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        renderer.draw(g2d, cancelListener);
        g2d.dispose();
        return image;
    }

    static void paintView(GlobalAlignRenderer renderer, Graphics2D g2d, BufferedImage alignImage) {
        renderer.drawFrame(g2d);
        if (alignImage != null) {
            // The image starts at x 0, so it is shifted to the alignment start; it is null until
            // the first drawing finishes, leaving only the frame and the lines.
            g2d.drawImage(alignImage, (int) renderer.getAlignStartX(), 0, null);
        }
        // Drawn after the image so that the lines lie on top of it.
        renderer.drawSelectedOrthologLines(g2d);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintView(this.globalAlignRenderer, (Graphics2D) g, this.alignImage);
    }

    // 表示中のビューをデータファイルと同じ名前のPNGに保存する
    File save() throws IOException {
        if (this.processThread != null) {
            try {
                // 複製した描画はグラデーション色を共有するので、描画中のものを待つ
                this.processThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the save goes on anyway.
                Thread.currentThread().interrupt();
            }
        }
        // Replaces a final extension, or appends .png when there is none: data.txt and data both
        // become data.png, and dots in directory names are left alone.
        File file = new File(this.dataFile.getPath().replaceFirst("(\\.[^./\\\\]*)?$", ".png"));
        GlobalAlignRenderer renderer = (GlobalAlignRenderer) this.globalAlignRenderer.clone();
        BufferedImage image = new BufferedImage((int) renderer.getDrawWidth(), (int) renderer
                .getDrawHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = image.createGraphics();
        // The RGB image has no transparency, so the background is filled white before anything is
        // drawn.
        g2d.setColor(Color.white);
        g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
        g2d.setFont(this.getFont());
        renderer.beforeDraw(g2d);
        // Drawn on the calling thread with no cancel, using the same layering as painting on
        // screen.
        paintView(renderer, g2d, drawAlignImage(renderer, NEVER_CANCEL));
        g2d.dispose();
        ImageIO.write(image, "png", file);
        return file;
    }

    void clicked(Point point, int clickCount) {
        // A negative index means the y lies outside every organism row.
        int index = this.globalAlignRenderer.indexOfOrganism(point.y);
        if (index < 0) {
            return;
        }
        Organism organism = (Organism) this.globalAlignViewModel.getOrganismViewModel()
                .getViewOrganismList().get(index);
        // A click in the name column changes the reference organism; anywhere else the gene under
        // the point is looked up.
        if (this.globalAlignRenderer.isOrganismTitleX(point)) {
            this.changeReferenceOrganism(organism);
        } else {
            GlobalAlignElement element = this.globalAlignRenderer.getGlobalAlignElement(
                    organism.getOrganismCode(), point.x, point.y);
            if (element == null) {
                return;
            }
            // Swing reports the first click of a double click with a count of 1, so that click has
            // already toggled the group's selection before this branch runs.
            if (clickCount == 2) {
                // ダブルクリックした遺伝子を基準(trunk)にする
                this.globalAlignRenderer.changeCentralPosition(element.getGlobalAlignGroup(),
                        element);
            } else {
                Set selectedSet = this.globalAlignViewModel.getSelectedGlobalAlignGroupSet();
                // Toggle: remove returns false when the group was not selected, and the group is
                // then added.
                if (!selectedSet.remove(element.getGlobalAlignGroup())) {
                    selectedSet.add(element.getGlobalAlignGroup());
                }
            }
        }
        // Reached after a name click or a click on a gene; clicks that hit nothing return before
        // it.
        this.refresh();
    }

    // 基準生物を変え、位置管理のメソッドでレイアウトし直す
    private void changeReferenceOrganism(Organism organism) {
        this.globalAlignViewModel.setReferenceOrganism(organism);
        this.relayout();
    }

    // 基準生物や向きの並べ方の変更後に、基準(trunk)を揃え直す
    private void relayout() {
        GlobalAlignGroup referenceGroup = this.globalAlignViewModel
                .getReferenceGlobalAlignGroup();
        // Adjust mode takes precedence over any reference group.
        if (this.globalAlignViewModel.isAdjustMode()) {
            this.globalAlignPositionManager.changeCentralPositionForMove();
        } else if (referenceGroup != null) {
            this.globalAlignPositionManager.changeCentralPosition(referenceGroup,
                    this.globalAlignViewModel.getReferenceGlobalAlignElement());
        } else {
            // Without a reference group, the layout is redone as in the constructor, without
            // recomputing the line starts.
            this.globalAlignPositionManager.reverseGenome();
            this.globalAlignPositionManager.updateViewPosition();
        }
    }

    void keyPressed(int keyCode, char keyChar) {
        GlobalAlignViewModel viewModel = this.globalAlignViewModel;
        Set selectedSet = viewModel.getSelectedGlobalAlignGroupSet();
        if (keyCode == KeyEvent.VK_LEFT) {
            this.globalAlignRenderer.moveLeft();
        } else if (keyCode == KeyEvent.VK_RIGHT) {
            this.globalAlignRenderer.moveRight();
        } else if (keyChar == '+') {
            // Each press doubles the zoom, giving 1, 2, 4, 8 and so on; no upper bound is applied
            // here.
            this.globalAlignRenderer.zoom(viewModel.getZoomScale() * 2);
        } else if (keyChar == '-') {
            // 拡大率1では何もしない
            if (!viewModel.isSetZoomoutScale()) {
                return;
            }
            // Halves the zoom but never below 1, so 3 goes to 1.5 and 1.5 goes to 1.
            this.globalAlignRenderer.zoom(Math.max(1.0, viewModel.getZoomScale() / 2));
        } else if (keyCode == KeyEvent.VK_ESCAPE) {
            selectedSet.clear();
        } else if (keyCode == KeyEvent.VK_C) {
            if (selectedSet.isEmpty()) {
                return;
            }
            this.globalAlignRenderer.moveCenter(selectedSet);
        } else if (keyCode == KeyEvent.VK_A) {
            viewModel.setAdjustMode(!viewModel.isAdjustMode());
            // The mode is toggled first, so this call receives the new mode.
            this.globalAlignPositionManager.changeCoordinateGenePositionByChangeAdjustMode(viewModel
                    .isAdjustMode());
            if (viewModel.isAdjustMode()) {
                this.globalAlignPositionManager.changeCentralPositionForMove();
            }
        } else if (keyCode == KeyEvent.VK_D) {
            // Cycles 0, 1, 2, 0 through the three direction arrangements.
            viewModel.setDirArrange((viewModel.getDirArrange() + 1) % 3);
            this.relayout();
        } else if (keyCode == KeyEvent.VK_P) {
            viewModel.setColorPPM(!viewModel.isColorPPM());
        } else if (keyCode == KeyEvent.VK_L) {
            viewModel.setShowLocusTagForView(!viewModel.isShowLocusTagForView());
        } else if (keyCode == KeyEvent.VK_N) {
            viewModel.setShowNonCoreGroup(!viewModel.isShowNonCoreGroup());
        } else if (keyCode == KeyEvent.VK_O) {
            viewModel.setShowOrthologLine(!viewModel.isShowOrthologLine());
        } else if (keyCode == KeyEvent.VK_S) {
            try {
                System.out.println("saved " + this.save());
            } catch (IOException e) {
                System.err.println("could not save: " + e.getMessage());
            }
            // Saving leaves the view unchanged, so it returns without a refresh.
            return;
        } else {
            // Other keys return before refresh and cause no redraw.
            return;
        }
        this.refresh();
    }

    public static void main(String[] args) {
        // Exactly one argument is required; otherwise it prints the usage and exits with status 2,
        // and a read failure exits with status 1.
        if (args.length != 1) {
            System.err.println("usage: java -jar global-align.jar <data file>");
            System.exit(2);
        }
        final GlobalAlignPanel panel;
        try {
            panel = new GlobalAlignPanel(new File(args[0]));
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // Makes panel definitely assigned for the code that follows.
            return;
        }
        // The frame is built on the event thread, after the file has been read on the main thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("Global alignment: " + args[0]);
                // No horizontal scroll bar, because the drawing width follows the viewport's
                // width.
                final JScrollPane scrollPane = new JScrollPane(panel,
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                // 大きさが変わるたびに描画サイズを合わせる
                scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        // Each resize sets the drawing size to the viewport's and runs a full
                        // refresh.
                        panel.setDrawSize(scrollPane.getViewport().getWidth(), scrollPane
                                .getViewport().getHeight());
                    }
                });
                frame.add(scrollPane);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(1100, 620);
                frame.setVisible(true);
                panel.requestFocusInWindow();
            }
        });
    }
}
