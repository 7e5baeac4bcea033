/*
 * A template for passes over the drawn genes: execute calls init once, then, for each shown
 * organism, the before hook, the abstract per-element step and the after hook. Each element's
 * pixel span is computed from its view position and length around the organism's genome-line
 * start, which comes from the position manager, plus a shared offset. Elements of hidden groups,
 * and in adjust mode those off the main chromosome, are skipped before the step runs.
 */
package cgdp.recog.align;

import cgdp.recog.organism.Organism;

import java.util.Iterator;
import java.util.List;

/**
 * Walks the shown elements of every shown organism, left to right, with the x span at which
 * the renderer draws each gene. The offset is added to every x.
 */
abstract class GlobalAlignElementLoopExecuter {

    private GlobalAlignPositionManager globalAlignPositionManager;

    /**
     * Extra x added to every line start, 0 by default, so a pass can shift all spans by the same
     * amount.
     */
    private double offsetGenomeLineStartX = 0.0;

    GlobalAlignElementLoopExecuter(GlobalAlignPositionManager globalAlignPositionManager) {
        this.globalAlignPositionManager = globalAlignPositionManager;
    }

    void setOffsetGenomeLineStartX(double offsetGenomeLineStartX) {
        this.offsetGenomeLineStartX = offsetGenomeLineStartX;
    }

    GlobalAlignPositionManager getGlobalAlignPositionManager() {
        return this.globalAlignPositionManager;
    }

    protected void init() {
    }

    protected void beforeGlobalAlignElement(Organism organism) {
    }

    // falseを返すとその生物種のループを終える
    protected abstract boolean loopGlobalAlignElement(GlobalAlignElement alignElement,
            int startX, int endX);

    protected void afterGlobalAlignElement(Organism organism) {
    }

    void execute() {
        GlobalAlignViewModel viewModel = this.globalAlignPositionManager
                .getGlobalAlignViewModel();
        GlobalAlignContext context = this.globalAlignPositionManager.getGlobalAlignContext();
        this.init();
        List organismList = this.globalAlignPositionManager.getOrganismViewModel()
                .getViewOrganismList();
        for (Iterator it = organismList.iterator(); it.hasNext();) {
            Organism organism = (Organism) it.next();
            String organismCode = organism.getOrganismCode();
            this.beforeGlobalAlignElement(organism);
            double genomeLineStartX = this.offsetGenomeLineStartX
                    + this.globalAlignPositionManager.getGenomeLineStartX(organismCode);
            List elementList = this.globalAlignPositionManager
                    .getViewGlobalAlignElementList(organismCode);
            for (Iterator jt = elementList.iterator(); jt.hasNext();) {
                GlobalAlignElement alignElement = (GlobalAlignElement) jt.next();
                // Skipped elements never reach the step, so they cannot end an organism's loop
                // early.
                if (!viewModel.isShowGene(alignElement.getGlobalAlignGroup())) {
                    continue;
                }
                // 調整モードではメインのクロモソームのみ描かれる
                if (viewModel.isAdjustMode()
                        && !viewModel.getGlobalAlign().isMainChromosome(organismCode,
                                alignElement.getChromID())) {
                    continue;
                }
                double viewPosition = alignElement.getViewPosition();
                // Both ends are truncated to int after the line start is added. For example, a
                // line start of 100, a scale of 0.01, a view position of 5000 and a length of 1000
                // give startX 145 and endX 155.
                int startX = (int) (genomeLineStartX + context.calcX(viewPosition
                        - alignElement.getLength() / 2.0));
                int endX = (int) (genomeLineStartX + context.calcX(viewPosition
                        + alignElement.getLength() / 2.0));
                // A false return ends only this organism's elements; the after hook still runs,
                // and the next organism follows.
                if (!this.loopGlobalAlignElement(alignElement, startX, endX)) {
                    break;
                }
            }
            this.afterGlobalAlignElement(organism);
        }
    }
}
