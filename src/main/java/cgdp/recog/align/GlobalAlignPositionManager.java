/*
 * Keeps the horizontal and vertical geometry of a multi-organism alignment view: where each
 * organism's genome line starts, which span of each main chromosome is visible, and where every
 * aligned gene element is drawn. Scrolling, zooming, centring on a group and switching adjust mode
 * change values in the shared view model: the start position, per-chromosome central positions, or
 * genome line starts. Element view positions are then rebuilt in two steps. First, reverseGenome
 * resets each element from its raw position, mirroring the chromosomes that the arrangement mode
 * selects from the reference group. Second, updateViewPosition shifts the result by central
 * positions and wraps circular chromosomes. The sorted per-organism element lists and the genome
 * line start positions are cached in maps owned by this object, and the y-axis helpers turn label
 * row counts and context margins into genome line baselines.
 */
package cgdp.recog.align;

import cgdp.recog.data.Chromosome;
import cgdp.recog.organism.Organism;
import cgdp.recog.organism.OrganismViewModel;
import cgdp.recog.util.ApplicationLogger;
import cgdp.recog.util.CollectionUtil;
import cgdp.recog.util.MathUtil;
import cgdp.recog.util.Range;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class GlobalAlignPositionManager implements Cloneable {

    private static final ApplicationLogger logger = new ApplicationLogger(
            GlobalAlignPositionManager.class);

    /**
     * Suffixes appended to an organism code to build the keys for its positive-side and
     * negative-side label rows; createLabelRowKey and initLabelMaxXMap both build keys through the
     * same two helpers, so their keys match.
     */
    private static final String LABEL_ROW_KEY_POSITIVE = "positive";

    private static final String LABEL_ROW_KEY_NEGATIVE = "negative";

    //詳細画面で表示する位相を保持
    private GlobalAlignViewModel globalAlignViewModel;

    //ゲノム配列描画用のフィールドを保持
    private GlobalAlignContext globalAlignContext;

    //ゲノム配列描画の原点座標を保持
    private Map genomeLineStartPositionMap = new HashMap();

    // 描画対象の遺伝子(グループ)リストを保持
    private Map viewGlobalAlignElementListMap = new HashMap();

    /**
     * Starts with a fresh context in efficient-draw mode. setGlobalAlignContext can replace it
     * later, and every length/x conversion in this class goes through whichever context is
     * current.
     */
    GlobalAlignPositionManager(GlobalAlignViewModel globalAlignViewModel) {
        this.globalAlignViewModel = globalAlignViewModel;
        this.globalAlignContext = new GlobalAlignContext();
        this.globalAlignContext.setDrawEfficient(true);
    }

    void setGlobalAlignContext(GlobalAlignContext globalAlignContext) {
        this.globalAlignContext = globalAlignContext;
    }

    void setGlobalAlignViewModel(GlobalAlignViewModel globalAlignViewModel) {
        this.globalAlignViewModel = globalAlignViewModel;
    }

    // スケールの長さ(最大染色体長を丸めた値)
    double getScaleLength() {
        // Recomputed from the alignment on each call rather than cached, so the drawn span, the
        // move interval and the circular centring offsets follow the current longest chromosome.
        return MathUtil.getEfficientRound(this.getGlobalAlign()
                .getMaxChromosomeLength(), 2);
    }

    /**
     * Start of the visible span in the organism's own main-chromosome coordinates: the shared
     * start position plus the organism's stored central position, minus the circular centring
     * offset. Outside chromosome-coordinate mode, a circular chromosome's central position first
     * gets that same offset added, so the two cancel. Example: scale 6,000,000, circular length
     * 5,000,000, start 1,000,000, central -2,500,000, not chromosome mode. The central position
     * becomes -2,000,000 and the offset is 500,000, giving -1,500,000, which adjustPosition wraps
     * to 3,500,000.
     */
    private double getViewStartPosition(String organismCode) {
        double startPosition = this.getGlobalAlignViewModel()
                .getStartPosition();
        Chromosome mainChromosome = this.getGlobalAlign().getMainChromosome(
                organismCode);
        double chromosomeLength = mainChromosome.getLength();
        double centralPos = this.getGlobalAlignViewModel().getCentralPosition(
                organismCode, mainChromosome.getId());
        if (mainChromosome.isCircular()
                && !this.globalAlignViewModel.isChromCoordinate()) {
            centralPos += (this.getScaleLength() - chromosomeLength) / 2.0;
        }
        double viewStartPos = startPosition + centralPos
                - getOffsetMainChromosomePosition(organismCode);
        if (mainChromosome.isCircular()) {
            viewStartPos = adjustPosition(viewStartPos, chromosomeLength);
        }
        return viewStartPos;
    }

    /**
     * Visible span of the organism's main chromosome as an integer Range, never wider than the
     * chromosome. For a reversed chromosome the ends are swapped, so X1 may exceed X2. The element
     * filters below treat X1 > X2 as a span crossing the origin. The casts to int truncate
     * fractions.
     */
    Range getViewRange(String organismCode) {
        Chromosome mainChromosome = this.getGlobalAlign().getMainChromosome(
                organismCode);
        double chromosomeLength = mainChromosome.getLength();
        double drawGenomeLength = this.getDrawGenomeLength();
        // 描画範囲が染色体長より長い場合、染色体長に合わせる
        if (drawGenomeLength > chromosomeLength) {
            drawGenomeLength = chromosomeLength;
        }
        double startPos = this.getViewStartPosition(organismCode);
        double endPos = startPos + drawGenomeLength;
        // 反転表示の染色体の場合、座標を入れ替える
        if (this.globalAlignViewModel.isReverseGenome(mainChromosome.getId())) {
            double tmp = startPos;
            startPos = endPos;
            endPos = tmp;
        }
        // 補正体の場合の表示座標を算出
        if (mainChromosome.isCircular()) {
            // Each end is wrapped by at most one chromosome length. Example: length 5,000,000,
            // start -300,000 and end 700,000 become 4,700,000 and 700,000, a span that crosses the
            // origin.
            if (startPos < 0.0) {
                startPos += chromosomeLength;
            } else if (startPos > chromosomeLength) {
                startPos -= chromosomeLength;
            }
            if (endPos < 0.0) {
                endPos += chromosomeLength;
            } else if (endPos > chromosomeLength) {
                endPos -= chromosomeLength;
            }
        }
        return new Range((int) startPos, (int) endPos);
    }

    /**
     * Half the gap between the scale and a circular main chromosome, which centres the circular
     * line on the scale; linear chromosomes are left-aligned and get 0. Example: scale 6,000,000
     * with a circular chromosome of 5,000,000 gives 500,000.
     */
    private double getOffsetMainChromosomePosition(String organismCode) {
        Chromosome mainChromosome = this.getGlobalAlign().getMainChromosome(
                organismCode);
        if (mainChromosome.isCircular()) {
            return (this.getScaleLength() - mainChromosome.getLength()) / 2.0;
        }
        return 0.0;
    }

    /**
     * Length of the reference organism's main chromosome only; getReferenceChromosomeLengthAll
     * adds up every chromosome of that organism instead.
     */
    private double getReferenceChromosomeLength() {
        return this.getGlobalAlign().getMainChromosome(
                this.globalAlignViewModel.getReferenceOrganism()
                        .getOrganismCode()).getLength();
    }

    /**
     * Sum of all chromosome lengths of the reference organism, used by changeCentralPosition when
     * centring outside left coordinates; an empty chromosome list gives 0.
     */
    private double getReferenceChromosomeLengthAll() {
        List chromosomeList = this.globalAlignViewModel.getGlobalAlign()
                .getChromosomeList(
                        this.globalAlignViewModel.getReferenceOrganism()
                                .getOrganismCode());
        double length = 0;
        for (int i = 0; i < chromosomeList.size(); i++) {
            Chromosome chromosome = (Chromosome) chromosomeList.get(i);
            length += chromosome.getLength();
        }
        return length;
    }

    /**
     * Where a circular genome centred on its origin has that origin: the middle of the scale in
     * chromosome-coordinate mode, where circular lines are centred on the scale, and the middle
     * of the reference chromosome otherwise.
     */
    private double getCircularOriginPosition() {
        if (this.globalAlignViewModel.isChromCoordinate()) {
            return this.getScaleLength() / 2.0;
        }
        return this.getReferenceChromosomeLength() / 2.0;
    }

    // ゲノム配列の描画範囲(縮小後の長さ)の取得
    int getDrawGenomeLength() {
        // Integer span of genome shown at the current zoom; the cast truncates. Example: scale
        // 6,000,000 at zoom 4 gives 1,500,000. getDrawGenomeLineLength returns the same ratio
        // without truncation.
        return (int) (this.getScaleLength() / this.globalAlignViewModel
                .getZoomScale());
    }

    // 基準生物のゲノム領域の取得
    private Chromosome getReferenceChromosome() {
        Organism referenceOrganism = this.globalAlignViewModel
                .getReferenceOrganism();
        return this.getGlobalAlign().getMainChromosome(
                referenceOrganism.getOrganismCode());
    }

    // 調整モード時は基準生物のゲノム長、それ以外はスケールの長さを返す
    private double getViewLengthForMove() {
        if (this.globalAlignViewModel.isAdjustMode()) {
            return this.getReferenceChromosomeLength();
        } else {
            return this.getScaleLength();
        }
    }

    // ゲノム領域のスクロール
    // 左にスクロール
    void moveLeft() {
        // Steps back by a quarter of the drawn span. Below zero, the start wraps by the view
        // length only for a circular reference in adjust mode; otherwise it stops at 0. Example:
        // adjust mode, circular reference of 5,000,000, drawn span 1,000,000, start 100,000. Then
        // 100,000 - 250,000 = -150,000, which wraps to 4,850,000. The value is truncated to int
        // before it is stored.
        int viewStartPosition = (int) (this.globalAlignViewModel
                .getStartPosition() - this.getMoveInterval());
        int geometryLength = (int) this.getViewLengthForMove();
        // 始点が原点を越えた場合、原点に戻す
        if (viewStartPosition < 0) {
            // 基準染色体が補正体かつ調整モードの場合は末尾側へ回り込ませる
            if (getReferenceChromosome().isCircular()
                    && this.globalAlignViewModel.isAdjustMode()) {
                viewStartPosition += geometryLength;
            }
            else
            {
                viewStartPosition = 0;
            }
        }
        // スタート位置の更新
        this.globalAlignViewModel.setStartPosition(viewStartPosition);

        // In adjust mode, the reference gene nearest the new centre becomes the reference element,
        // and the visible organisms are realigned to it so the genomes follow the scroll.
        if (this.globalAlignViewModel.isAdjustMode()) {
            this.changeCentralPositionForMove();
        }

    }

    // 右にスクロール
    void moveRight() {
        // Steps forward by a quarter of the drawn span. Past the view length, the start wraps back
        // only for a circular reference in adjust mode and is otherwise stored as computed. Within
        // the last drawn span before the end, it is clamped so the window ends exactly at the view
        // length, unless wrapping applies. Example: view length 6,000,000, span 1,000,000, new
        // start 5,300,000, not adjust mode: clamped to 5,000,000.
        int viewStartPosition = (int) (this.globalAlignViewModel
                .getStartPosition() + this.getMoveInterval());
        // 終点を計算(調整モード:基準生物の長さ、それ以外:スケールの長さ)
        int geometryLength = (int) this.getViewLengthForMove();
        Chromosome referenceChromosome = this.getReferenceChromosome();

        if (viewStartPosition > geometryLength) {
            // 基準染色体が補正体かつ調整モードの場合は先頭側へ回り込ませる
            if (referenceChromosome.isCircular()
                    && this.globalAlignViewModel.isAdjustMode()) {
                viewStartPosition -= geometryLength;
            }
        } else if (viewStartPosition > geometryLength
                - this.getDrawGenomeLength()) {
            // 回り込みを行わない場合は終端で止める
            if (!referenceChromosome.isCircular()
                    || !this.globalAlignViewModel.isAdjustMode()) {
                // 始点の計算(描画範囲を均等にするため)
                viewStartPosition = geometryLength - this.getDrawGenomeLength();
            }
        }
        // スタート位置の更新
        this.globalAlignViewModel.setStartPosition(viewStartPosition);

        if (this.globalAlignViewModel.isAdjustMode()) {
            this.changeCentralPositionForMove();
        }

    }

    // 選択されている中心点の変更
    void moveCenter(Set groups) {
        // 基準生物へのジャンプ
        // 基準生物のalignElementが検索対象Setの中に存在する場合
        String referenceOrganismCode = this.globalAlignViewModel
                .getReferenceOrganismCode();
        // Picks the first group, in the set's iteration order, that has an element for the
        // reference organism. If none has, the visible organisms are tried in list order, and the
        // first organism with an element in any group becomes the one centred on. At least one
        // group must hold an element for the reference or a visible organism, because the chosen
        // group is dereferenced below.
        GlobalAlignGroup group = null;
        for (Iterator it = groups.iterator(); it.hasNext();) {
            GlobalAlignGroup candidate = (GlobalAlignGroup) it.next();
            List alignElementList = candidate
                    .getAlignElementList(referenceOrganismCode);
            if (!CollectionUtil.isNull(alignElementList)) {
                group = candidate;
                break;
            }
        }
        if (group == null) {
            // 基準生物のalignElementが見つからない場合、他の生物から探す
            for (Iterator it = this.getGlobalAlignViewModel()
                    .getViewOrganismCodeList().iterator(); group == null && it.hasNext();) {
                String organismCode = (String) it.next();
                for (Iterator jt = groups.iterator(); jt.hasNext();) {
                    GlobalAlignGroup candidate = (GlobalAlignGroup) jt.next();
                    List alignElementList = candidate
                            .getAlignElementList(organismCode);
                    if (!CollectionUtil.isNull(alignElementList)) {
                        group = candidate;
                        referenceOrganismCode = organismCode;
                        break;
                    }
                }
            }
        }
        // groupから対象生物データを抜き出す
        GlobalAlignElement alignElement = (GlobalAlignElement) group
                .getAlignElementList(referenceOrganismCode).get(0);
        // The realignment runs before the view position is read below, because
        // changeCentralPositionForMove rewrites every element's view position; reading it first
        // would centre on the old layout.
        if (this.globalAlignViewModel.isAdjustMode()) {
            this.changeCentralPositionForMove(alignElement);
        }
        // 中心遺伝子のviewPositionを取得
        double startPosition = alignElement.getViewPosition()
                - this.getDrawGenomeLineLength() / 2.0;
        // 始点が補正体かどうか
        if (this.getGlobalAlign().getChromosome(
                alignElement.getOrganism().getOrganismCode(),
                alignElement.getChromID()).isCircular()) {
            // Outside chromosome-coordinate mode, a circular start is wrapped into [0, reference
            // length]. The wrap uses the reference organism's length even when the element belongs
            // to another organism.
            if (!this.globalAlignViewModel.isChromCoordinate()) {
                startPosition = this.adjustPosition(startPosition, this
                        .getReferenceChromosomeLength());
            }
        }
        // 生物のゲノムラインの始点の分ずらす
        startPosition += this.globalAlignContext.calcLength(this
                .getGenomeLineStartX(referenceOrganismCode));
        // ゲノム配列の中心に合わせて表示の始点を移動
        this.globalAlignViewModel.setStartPosition(startPosition);
    }

    // 表示中央に最も近い基準ゲノム上の遺伝子に合わせて全ゲノムの位置を再計算
    public void changeCentralPositionForMove() {
        // Clears the reversal set before the search, so the nearest-centre search runs with no
        // chromosome marked as reversed. reverseGenome, called from the private overload, then
        // rebuilds the set from the chosen gene's group.
        this.globalAlignViewModel.setReverseChromIdSet(new HashSet());
        this.changeCentralPositionForMove(this
                .getReferenceGenomeElementNearCenter());
    }

    /**
     * Makes the given element the reference and realigns every visible organism that has an
     * element in its group: circular chromosomes get a new central position, linear ones a new
     * genome line start. With null, the reference is cleared and reverseGenome finds an empty
     * reversal set. Positions are then rebuilt from raw positions and the existing offsets.
     */
    private void changeCentralPositionForMove(GlobalAlignElement selectElement) {

        if (selectElement == null) {
            this.globalAlignViewModel.setReferenceGlobalAlignElement(null);
            this.globalAlignViewModel.setReferenceGlobalAlignGroup(null);
            this.reverseGenome();
            this.updateViewPosition();
            return;
        }

        this.globalAlignViewModel
                .setReferenceGlobalAlignElement(selectElement);
        this.globalAlignViewModel.setReferenceGlobalAlignGroup(selectElement
                .getGlobalAlignGroup());
        // Reversal must be settled first, because the offsets below are computed from the view
        // positions that reverseGenome has just rebuilt.
        this.reverseGenome();

        Chromosome referenceChromosome = getReferenceChromosome();

        // 基準遺伝子の所属するグループを取得
        GlobalAlignGroup alignGroup = selectElement.getGlobalAlignGroup();

        // 選択生物リストの取得(表示している生物)
        List viewOrganismCodeList = this.globalAlignViewModel
                .getOrganismViewModel().getViewOrganismCodeList();
        for (int i = 0; i < viewOrganismCodeList.size(); i++) {
            String organismCode = (String) viewOrganismCodeList.get(i);

            List alignElementList = alignGroup
                    .getAlignElementList(organismCode);
            // Organisms without an element in the group keep their previous central position or
            // line start.
            if (alignElementList.isEmpty())
                continue;

            GlobalAlignElement alignElement = (GlobalAlignElement) alignElementList
                    .get(0);
            Chromosome chromosome = this.getGlobalAlign().getChromosome(
                    organismCode, alignElement.getChromID());

            // 各生物ごとの標準座標を取得
            double position = alignElement.getViewPosition()
                    - selectElement.getViewPosition();

            // genomeLengthが補正体でreferenceChromosomeが補正体ではない場合
            if (chromosome.isCircular() && !referenceChromosome.isCircular())
                position += this.getCircularOriginPosition();
            // genomeLengthが非補正体でreferenceChromosomeが補正体の場合
            else if (!chromosome.isCircular() && referenceChromosome.isCircular())
                position -= this.getCircularOriginPosition();

            // referenceGenome上の遺伝子座標は"0"
            if (this.globalAlignViewModel.isReferenceOrganism(organismCode))
                position = 0.0;

            // Worked offset chain for a circular chromosome of 4,000,000 against a linear
            // reference of 5,000,000, not in chromosome mode, with the selected element at
            // 1,000,000 and this one at 1,200,000. The difference is 200,000. Adding the origin of
            // 2,500,000 gives 2,700,000. Adding (4,000,000 - 5,000,000)/2 gives 2,200,000.
            // Subtracting half the length below gives 200,000. The reference organism is forced to
            // 0 before these shifts, so a circular reference still receives them.
            if (!this.globalAlignViewModel.isChromCoordinate() && chromosome.isCircular())
                position += ((chromosome.getLength() - this
                        .getReferenceChromosomeLength()) / 2.0);

            if (chromosome.isCircular())
                position += -(chromosome.getLength() / 2.0);

            // Shifts the position by whole reference lengths so the element lands inside the
            // visible window, when one such shift reaches it; see
            // modifyCenterPositionForIncludeView.
            position = modifyCenterPositionForIncludeView(position,
                    alignElement.getViewPosition());
            if (logger.isDebugEnabled()) {
                logger.debug("Center position (" + organismCode + ") : "
                        + position);
            }

            // Circular chromosomes store the position as a per-chromosome central position. Linear
            // ones store its negation as the organism's genome line start, which
            // getGenomeLineStartX turns into the line's x origin.
            if (chromosome.isCircular()) {
                this.globalAlignViewModel
                        .setCentralPosition(organismCode, alignElement
                                .getChromID(), position);
            } else {
                this.setGenomeLineStartPosition(organismCode, -position);
            }
        }
        // Applies the new offsets to all elements; this has to follow the loop, because
        // updateViewPosition reads the stored central positions.
        this.updateViewPosition();

    }

    /**
     * Returns position adjusted by a whole number of reference chromosome lengths, so that
     * viewPosition - position falls in the window [start, start + drawn span + right margin]. It
     * is returned unchanged if no such multiple reaches the window. The loops step by the
     * reference length, so that length must be positive. Example: window 0 to about 1,000,000,
     * reference 5,000,000, viewPosition 200,000, position 4,500,000. Then 200,000 - 4,500,000 =
     * -4,300,000 needs one step to reach 700,000, so 4,500,000 - 5,000,000 = -500,000 is returned.
     */
    private double modifyCenterPositionForIncludeView(double position,
            double viewPosition) {
        double startPosition = position;
        double drawGenomeLength = this.getDrawGenomeLength();
        double viewStartPosition = this.globalAlignViewModel
                .getStartPosition();
        double viewEndPosition = this.globalAlignViewModel
                .getStartPosition() + drawGenomeLength
                + this.globalAlignContext.calcLength(this.globalAlignContext
                        .getMarginRight());
        double referenceChrLength = this.getReferenceChromosomeLength();
        double eachStartPos = viewPosition - startPosition;
        if (eachStartPos < viewStartPosition) {
            int i = 0;
            while (eachStartPos < viewStartPosition) {
                eachStartPos += referenceChrLength;
                i++;
            }

            // Only the first multiple that clears the window start is tried; if it overshoots the
            // window end, the position is left as given.
            if (eachStartPos <= viewEndPosition) {
                startPosition -= (referenceChrLength * i);
            }
        } else if (eachStartPos > viewEndPosition) {
            int i = 0;
            while (eachStartPos > viewEndPosition) {
                eachStartPos -= referenceChrLength;
                i++;
            }
            if (eachStartPos >= viewStartPosition) {
                startPosition += (referenceChrLength * i);
            }
        }
        return startPosition;
    }

    // 基準(trunk)を変更
    void changeCentralPosition(
            GlobalAlignGroup alignGroup, GlobalAlignElement selectElement) {

        // Centres the view on the reference organism's element of the given group, then realigns
        // the other visible organisms to it. Unlike changeCentralPositionForMove, it moves the
        // shared start position and does not shift positions into the window. If the reference
        // organism has no element in the group, the group is still stored as the reference, and
        // only the reversal and view positions are refreshed.
        this.globalAlignViewModel
                .setReferenceGlobalAlignElement(selectElement);
        this.globalAlignViewModel.setReferenceGlobalAlignGroup(alignGroup);

        // グループがこれで取得出来ない場合もあるので...。

        List alignElementList = alignGroup
                .getAlignElementList(this.globalAlignViewModel
                        .getReferenceOrganism().getOrganismCode());

        if (CollectionUtil.isNull(alignElementList)) {
            this.reverseGenome();
            this.updateViewPosition();
            return;
        }

        // 基準生物の要素を取得
        GlobalAlignElement alignElement = (GlobalAlignElement) alignElementList
                .get(0);

        // 表示部中央とalignElementのViewPositionとの差を算出
        double viewStartPos = this.globalAlignViewModel.getStartPosition();
        double viewDeviation = this.getDrawGenomeLineLength() / 2.0
                - (alignElement.getViewPosition() - viewStartPos);
        // Outside left coordinates, half the gap between the scale and the reference organism's
        // total chromosome length is taken off the deviation. Example: scale 6,000,000 and total
        // 5,000,000 remove 500,000.
        if (!this.globalAlignViewModel.isLeftCoordinate()) {
            double referenceChrLength = this.getReferenceChromosomeLengthAll();
            double scaleLength = this.getScaleLength();

            viewDeviation -= (scaleLength - referenceChrLength) / 2.0;
        }
        // 始点情報の変更
        if (this.globalAlignViewModel.containsReverseChromId(alignElement.getChromID()))
            viewDeviation *= -1;
        // For a chromosome in the reversal set, the deviation was negated just above, since
        // reverseViewPosition mirrors that chromosome's positions about the drawn centre.
        viewStartPos -= viewDeviation;
        this.globalAlignViewModel.setStartPosition(viewStartPos);

        // reverseGenome runs after the start change because reverseViewPosition mirrors about the
        // drawn centre, and that centre is computed from the start position.
        this.reverseGenome();

        Chromosome referenceChromosome = getReferenceChromosome();

        List viewOrganismCodeList = this.globalAlignViewModel
                .getOrganismViewModel().getViewOrganismCodeList();

        for (int i = 0; i < viewOrganismCodeList.size(); i++) {
            String organismCode = (String) viewOrganismCodeList.get(i);

            List alignElementList2 = alignGroup
                    .getAlignElementList(organismCode);

            if (alignElementList2.isEmpty())
                continue;

            GlobalAlignElement alignElement2 = (GlobalAlignElement) alignElementList2
                    .get(0);

            Chromosome chromosome = this.getGlobalAlign().getChromosome(
                    organismCode, alignElement2.getChromID());

            // 各生物ごとの標準座標を取得
            double position = alignElement2.getViewPosition()
                    - alignElement.getViewPosition();

            // genomeLengthが補正体でreferenceChromosomeが補正体ではない場合
            if (chromosome.isCircular() && !referenceChromosome.isCircular())
                position += this.getCircularOriginPosition();
            // genomeLengthが非補正体でreferenceChromosomeが補正体の場合
            else if (!chromosome.isCircular() && referenceChromosome.isCircular())
                position -= this.getCircularOriginPosition();

            // referenceGenome上の遺伝子座標は"0"
            if (this.globalAlignViewModel.isReferenceOrganism(organismCode))
                position = 0.0;

            // Same offset chain as in changeCentralPositionForMove, except that this length comes
            // from getChromosomeLengthByChromId and the result is not shifted into the visible
            // window.
            if (chromosome.isCircular() && !this.globalAlignViewModel.isChromCoordinate()) {
                position += ((this.getGlobalAlign().getChromosomeLengthByChromId(
                        organismCode, alignElement2.getChromID()) - this
                        .getReferenceChromosomeLength()) / 2.0);
            }

            if (chromosome.isCircular()) {
                position += -(chromosome.getLength() / 2.0);
            }

            if (chromosome.isCircular()) {
                this.globalAlignViewModel
                        .setCentralPosition(organismCode, alignElement2
                                .getChromID(), position);
            } else {
                this.setGenomeLineStartPosition(organismCode, -position);
            }

        }

        this.updateViewPosition();
    }

    // ゲノムのスクロール移動量(画面の4分の一)
    private int getMoveInterval() {
        // A quarter of the truncated drawn span, itself truncated: a span of 1,500,001 gives
        // 375,000.
        return this.getDrawGenomeLength() / 4;
    }

    // ゲノム配列の拡大率の変更
    void zoom(double scale) {
        // 元の領域幅を取得する
        boolean oldZooming = this.globalAlignViewModel.isSetZoomoutScale();

        double oldDrawGenomeLength = this.getDrawGenomeLength();
        this.globalAlignViewModel.setZoomScale(scale);
        // 新しい領域幅を取得する
        double drawGenomeLength = this.getDrawGenomeLength();
        // The zoom-out flag is read before and after setZoomScale so that
        // changeCoordinateGenePositionByZoom can tell whether this zoom changed it.
        boolean zooming = this.globalAlignViewModel.isSetZoomoutScale();
        this.globalAlignViewModel.updateDetailDisplay(drawGenomeLength,
                this.globalAlignContext.getDrawWidth());

        // Scaleの変更により始点を移動
        double startPosition = this.globalAlignViewModel.getStartPosition()
                + (oldDrawGenomeLength - drawGenomeLength) / 2.0;
        // The centre stays fixed because the start moves by half the change in drawn span.
        // Example: a span of 6,000,000 zoomed to 1,500,000 from start 0 gives a start of
        // 2,250,000, and the centre stays at 3,000,000.
        this.globalAlignViewModel.setStartPosition(startPosition);
        // Runs after the centring shift, because it may move the start again by the circular
        // offset.
        this.changeCoordinateGenePositionByZoom(oldZooming, zooming);
        // A zoom of 1.0 always resets the start to 0, overriding both shifts above.
        if (scale == 1.0) {
            this.globalAlignViewModel.setStartPosition(0);
        }

    }

    private void changeCoordinateGenePositionByZoom(boolean oldZooming,
            boolean zooming) {
        // Runs only in adjust mode, and only if the zoom-out flag was unset before or after the
        // zoom, not both. The value passed is true when it was unset before.
        boolean adjustMode1 = !oldZooming
                && this.globalAlignViewModel.isAdjustMode();
        boolean adjustMode2 = !zooming
                && this.globalAlignViewModel.isAdjustMode();

        if (adjustMode1 == adjustMode2) {
            return;
        }
        this.changeCoordinateGenePosition(adjustMode1);
    }

    /**
     * Switching adjust mode converts positions only while the zoom-out flag is set; otherwise
     * nothing changes here.
     */
    void changeCoordinateGenePositionByChangeAdjustMode(boolean adjustMode) {
        if (!this.globalAlignViewModel.isSetZoomoutScale()) {
            return;
        }
        this.changeCoordinateGenePosition(adjustMode);
    }

    /**
     * Converts between adjust-mode and non-adjust offsets. For a circular reference, the start
     * moves by half the gap between the scale and the reference; with a linear reference that gap
     * term is 0. Each visible circular main chromosome has its central and base central positions
     * moved by half its own length difference from the reference, and reversed chromosomes move a
     * further twice the gap the opposite way. Example: scale 6,000,000, reference 5,000,000,
     * chromosome 4,000,000, adjust mode. The start moves -500,000, the central position -500,000,
     * and a reversed central position a further -1,000,000.
     */
    private void changeCoordinateGenePosition(boolean adjustMode) {
        Organism referenceOrganism = this.globalAlignViewModel
                .getReferenceOrganism();
        Chromosome referenceChromosome = this.getGlobalAlign()
                .getMainChromosome(referenceOrganism.getOrganismCode());

        double difOffset = 0.0;
        if (referenceChromosome.isCircular()) {
            double startPosition = this.globalAlignViewModel.getStartPosition();
            double scaleLength = this.getScaleLength();
            double refeChromLen = this.getReferenceChromosomeLength();
            difOffset = (scaleLength - refeChromLen) / 2.0;
            if (adjustMode) {
                startPosition = startPosition - difOffset;
            } else {
                startPosition = startPosition + difOffset;
            }
            this.globalAlignViewModel.setStartPosition(startPosition);
        }

        // Taken from the current reference group before the central positions change; it only
        // decides which chromosomes receive the extra twice-the-gap shift. Members are boxed
        // Integer chromosome IDs, matching the contains check below.
        Set reversedModifiedIdSet = this.getReverseChromIdSet(this.globalAlignViewModel.getReferenceGlobalAlignGroup());

        List viewOrganismCodeList = this.globalAlignViewModel
                .getOrganismViewModel().getViewOrganismCodeList();
        for (int i = 0; i < viewOrganismCodeList.size(); i++) {
            String organismCode = (String) viewOrganismCodeList.get(i);
            Chromosome chromosome = this.getGlobalAlign()
                    .getMainChromosome(organismCode);

            if (chromosome.isCircular()) {
                double baseCentralPos = this.globalAlignViewModel
                        .getCentralPosition(organismCode, chromosome.getId());
                double dif = (chromosome.getLength() - this
                        .getReferenceChromosomeLength()) / 2.0;
                double newBaseCentralPos = 0;
                if (adjustMode) {
                    newBaseCentralPos = baseCentralPos + dif;
                } else {
                    newBaseCentralPos = baseCentralPos - dif;
                }

                if ( reversedModifiedIdSet.contains(new Integer(chromosome.getId())) ) {
                    if ( adjustMode ) newBaseCentralPos -= difOffset * 2;
                    else newBaseCentralPos += difOffset * 2;
                }

                this.globalAlignViewModel.setCentralPosition(organismCode,
                        chromosome.getId(), newBaseCentralPos);

                // The base central position is a separate stored value and is shifted by the same
                // difference, without the reversal term.
                baseCentralPos = this.globalAlignViewModel
                        .getBaseCentralPosition(organismCode, chromosome
                                .getId());

                if (adjustMode) {
                    newBaseCentralPos = baseCentralPos + dif;
                } else {
                    newBaseCentralPos = baseCentralPos - dif;
                }

                this.globalAlignViewModel.setBaseCentralPosition(organismCode,
                        chromosome.getId(), newBaseCentralPos);
            }
        }
        // Positions are rebuilt from raw positions with the converted offsets, in the usual
        // reverseGenome-then-updateViewPosition order.
        this.reverseGenome();
        this.updateViewPosition();
    }

    /**
     * Builds a fresh map with two lists per visible organism, one per label side. Each list holds
     * getMaxLabelRowCount zeros as Double objects, one per label row.
     */
    Map initLabelMaxXMap() {
        Map labelMaxXMap = new HashMap();
        List viewOrganismList = this.getOrganismViewModel()
                .getViewOrganismList();
        for (Iterator it = viewOrganismList.iterator(); it.hasNext();) {
            Organism organism = (Organism) it.next();
            String keyPositive = this.createLabelRowKeyPositive(organism
                    .getOrganismCode());
            String keyNegative = this.createLabelRowKeyNegative(organism
                    .getOrganismCode());
            List valuePos = new ArrayList();
            List valueNeg = new ArrayList();
            for (int i = 0; i < this.globalAlignViewModel.getMaxLabelRowCount(); i++) {
                valuePos.add(new Double(0));
                valueNeg.add(new Double(0));
            }
            labelMaxXMap.put(keyPositive, valuePos);
            labelMaxXMap.put(keyNegative, valueNeg);
        }
        return labelMaxXMap;
    }

    /**
     * Outside the circular case, the stored genome line start (set by
     * initGenomeLineStartPositionMap or by a linear realignment) is converted to x by the context.
     */
    double getGenomeLineStartX(String organismCode) {
        Chromosome chromosome = this.getGlobalAlign().getMainChromosome(
                organismCode);
        // A circular genome outside chromosome-coordinate mode starts its line at 0.
        if (chromosome.isCircular() && !this.globalAlignViewModel.isChromCoordinate()) {
            return 0.0;
        }
        return this.globalAlignContext.calcX(this
                .getGenomeLineStartPosition(organismCode));
    }

    // ゲノム配列で選択可能な部分を保持するListを取得する
    Map getSelectableAreaMap() {
        // Collects, for each organism the executor visits, the GlobalAlignRange of each element at
        // the x and y it supplies, keyed by organism code. The temporary list is replaced in
        // beforeGlobalAlignElement and stored in afterGlobalAlignElement, so each organism gets
        // its own list. The x offset is set before execute runs.
        final HashMap selectableAreaMap = new HashMap();
        GlobalAlignElementLoopExecuter executer = new GlobalAlignElementLoopExecuter(
                this) {
            // 揃ったリストに格納するtmpリスト
            private List globalAlignRangeList;

            @Override
            protected void beforeGlobalAlignElement(Organism organism) {
                this.globalAlignRangeList = new ArrayList();
            }

            @Override
            protected boolean loopGlobalAlignElement(GlobalAlignElement alignElement,
                    int x, int y) {
                GlobalAlignRange alignRange = new GlobalAlignRange(x, y,
                        alignElement);
                this.globalAlignRangeList.add(alignRange);
                return true;
            }

            @Override
            protected void afterGlobalAlignElement(Organism organism) {
                selectableAreaMap.put(organism.getOrganismCode(),
                        this.globalAlignRangeList);
            }
        };
        executer.setOffsetGenomeLineStartX(this.globalAlignContext
                .getAlignStartX());
        executer.execute();
        return selectableAreaMap;
    }

    /**
     * Number of label rows on one side of a genome line; the interval calculation reserves this
     * many rows both above and below each line.
     */
    double getGenomeLineOneSideLabelCount() {
        return this.globalAlignViewModel.getMaxLabelRowCount();
    }

    /**
     * Baseline y of each visible organism's genome line, top to bottom. The first lies below the
     * top start, one side's label rows and the gene height; each next one adds
     * getGenomeLineIntervalY. Example: top 20, gene height 12, 3 rows of 10, label margin 5 gives
     * 62, then 151 and 240. An empty organism list still yields one entry.
     */
    List calcGenomeLineStartY(FontMetrics fontMetrics) {
        List startYList = new ArrayList();
        double oneSideLabelCount = this.getGenomeLineOneSideLabelCount();
        double geneHeightFromGenomeLine = this.getGeneHeightFromGenomeLine();
        List viewOrganismList = this.getOrganismViewModel()
                .getViewOrganismList();
        // スタート位置からの遺伝子高さ
        double baseY = this.globalAlignContext.getGenomeLineStartY()
                + geneHeightFromGenomeLine + oneSideLabelCount
                * this.globalAlignContext.getLabelRowHeight();
        startYList.add(new Double(baseY));
        double startYIncrement = this.getGenomeLineIntervalY();
        for (int i = 1; i < viewOrganismList.size(); i++) {
            baseY += startYIncrement;
            startYList.add(new Double(baseY));
        }
        return startYList;
    }

    /**
     * Vertical distance between baselines: gene height and label rows on both sides, plus the
     * label-to-label margin. In the example above, 2*12 + 2*3*10 + 5 = 89.
     */
    private double getGenomeLineIntervalY() {
        double oneSideLabelCount = this.getGenomeLineOneSideLabelCount();
        return 2 * this.getGeneHeightFromGenomeLine()
                + 2 * oneSideLabelCount * this.globalAlignContext.getLabelRowHeight()
                + this.globalAlignContext.getLabelToLabelMargin();
    }

    /**
     * Index of the genome line whose band, half an interval either side of its baseline, contains
     * y, using the baselines stored in the context. Bands are inclusive, so a y exactly between
     * two lines matches the upper one. A y above the first band, between bands, or below the last
     * gives -1. Example: baselines 62 and 151, interval 89: y = 100 lies within 17.5 to 106.5, so
     * the index is 0.
     */
    int indexOfOrganism(int y, boolean organismFix) {
        boolean contains = false;
        int count = 0;
        double intervalY = this.getGenomeLineIntervalY();
        for (Iterator it = this.globalAlignContext.getGenomeLineStartYList()
                .iterator(); it.hasNext();) {
            double startY = ((Double) it.next()).doubleValue();
            if (y >= startY - (intervalY / 2)
                    && y <= startY + (intervalY / 2)) {
                contains = true;
                break;
            }
            if (y < startY - (intervalY / 2)) {
                count = -1;
                break;
            }
            count++;
        }

        if (contains) {
            return count;
        }
        return -1;
    }

    double getGeneHeightFromGenomeLine() {
        return this.globalAlignContext.getGeneHeightIncludeMargin()
                + this.globalAlignContext.getLabelMargin();
    }

    /**
     * In abstract view every element shares the positive rows; otherwise the element's strand
     * selects the positive or negative rows.
     */
    String createLabelRowKey(GlobalAlignElement alignElement) {
        if (this.globalAlignViewModel.isViewAbstract()) {
            return this.createLabelRowKeyPositive(alignElement.getOrganism()
                    .getOrganismCode());
        } else if (alignElement.isPositive()) {
            return this.createLabelRowKeyPositive(alignElement.getOrganism()
                    .getOrganismCode());
        } else {
            return this.createLabelRowKeyNegative(alignElement.getOrganism()
                    .getOrganismCode());
        }
    }

    private String createLabelRowKeyPositive(String organismCode) {
        return organismCode + LABEL_ROW_KEY_POSITIVE;
    }

    private String createLabelRowKeyNegative(String organismCode) {
        return organismCode + LABEL_ROW_KEY_NEGATIVE;
    }

    int getGeneStartY(GlobalAlignElement alignElement, double genomeLineStartY) {
        int startY;
        if (this.globalAlignViewModel.isViewAbstract()) {
            startY = (int) (genomeLineStartY - this.globalAlignContext
                    .getGeneHeight() / 2.0);
        } else {
            if (this.globalAlignViewModel.isDirectionPosition(alignElement)) {
                startY = (int) (genomeLineStartY - this.globalAlignContext
                        .getGeneHeightIncludeMargin());
            } else {
                startY = (int) (genomeLineStartY + this.globalAlignContext
                        .getGenomeLineGeneMargin());
            }
        }
        return startY;
    }

    double getDrawLimitLeft() {
        return this.getOffsetX();
    }

    /**
     * The drawable x range runs from the scroll offset to that offset plus the align width and
     * right margin.
     */
    double getDrawLimitRight() {
        return this.globalAlignContext.getAlignDrawWidth()
                + this.globalAlignContext.getMarginRight() + this.getOffsetX();
    }

    /**
     * Untruncated form of getDrawGenomeLength, used where halves must stay exact, as in centring
     * and mirroring.
     */
    private double getDrawGenomeLineLength() {
        return this.getScaleLength() / this.globalAlignViewModel.getZoomScale();
    }

    /**
     * Genome position at the middle of the drawn line. reverseViewPosition mirrors about this
     * point, so mirrored positions depend on the current start position.
     */
    private double getDrawCentralGenomePosition() {
        return this.getDrawGenomeLineLength() / 2.0
                + this.globalAlignViewModel.getStartPosition();
    }

    /**
     * Clamps x into the range; the bounds are truncated to int when applied, so a start of 10.7
     * clamps to 10. If start exceeds end, the end check runs last and wins.
     */
    static double adjustPointForIncludeDrawArea(double pointX,
            double drawWidthStart, double drawWidthEnd) {
        double x = pointX;
        if (x < drawWidthStart) {
            x = (int) drawWidthStart;
        }
        if (x > drawWidthEnd) {
            x = (int) drawWidthEnd;
        }
        return x;
    }

    /**
     * True when drawAreaStart lies in [range1, range2], inclusive; with range1 > range2 it is
     * false for every value.
     */
    static boolean containsRange(double drawAreaStart, double range1,
            double range2) {
        if (drawAreaStart >= range1 && drawAreaStart <= range2) {
            return true;
        }
        return false;
    }

    // 表示範囲の始点タテ線の移動(スクロール)の始点座標を取得
    double getOffsetX() {
        // Scroll offset in pixels: start position times the context's x scale. Example: start
        // 2,000,000 at scale 0.0005 gives 1000.
        return this.globalAlignViewModel.getStartPosition()
                * this.globalAlignContext.getScaleX();
    }

    // =============================================================================
    // viewPosition
    // =============================================================================

    private double calcGenePositionForAdjustCentralPosition(GlobalAlign globalAlign,
            GlobalAlignElement alignElement, double centralPosition,
            double viewPosition, boolean adjustMode) {
        // Turns the value left by reverseGenome into the drawn position by subtracting the
        // chromosome's central position. In adjust mode, a circular chromosome's result is then
        // moved by whole chromosome lengths into the drawn window, when such a shift reaches it.
        // Example: window 0 to about 1,000,000, length 4,000,000, position -3,600,000: one step
        // gives 400,000, which is kept.
        String organismCode = alignElement.getOrganism().getOrganismCode();
        Chromosome chromosome = globalAlign.getChromosome(organismCode,
                alignElement.getChromID());
        int chromosomeLength = globalAlign.getMainChromosome(organismCode).getLength();

        double startPosition = viewPosition - centralPosition;
        if (chromosome.isCircular() && this.globalAlignViewModel.isAdjustMode()) {
            double drawGenomeLength = this.getDrawGenomeLength();
            double viewStartPosition = this.globalAlignViewModel
                    .getStartPosition();
            double viewEndPosition = this.globalAlignViewModel
                    .getStartPosition()
                    + drawGenomeLength
                    + this.globalAlignContext.calcLength(this.globalAlignContext
                            .getMarginRight());
            double chromLength = chromosome.getLength();
            // A zero length is replaced by 1 so the shifting loops below still advance.
            if (chromLength == 0) {
                System.err.println(chromosome);
                chromLength = 1;
            }

            // 染色体長単位でずらし、表示範囲に入る場合のみ採用する
            double shiftedPosition = startPosition;
            if (startPosition < viewStartPosition) {
                while (shiftedPosition < viewStartPosition) {
                    shiftedPosition += chromLength;
                }

                if (shiftedPosition <= viewEndPosition) {
                    startPosition = shiftedPosition;
                }

            } else if (startPosition > viewEndPosition) {
                while (shiftedPosition > viewEndPosition) {
                    shiftedPosition -= chromLength;
                }
                if (shiftedPosition >= viewStartPosition) {
                    startPosition = shiftedPosition;
                }
            }
        }
        // Linear chromosomes, and circular ones in chromosome-coordinate mode, are placed at their
        // chromosome's start offset, a circular one first wrapped onto its own chromosome. When the
        // organism's main chromosome is circular, they are then centred on the organism's total
        // length and wrapped, as its genome line is drawn. Example: total 5000, main chromosome
        // 3000: +1000, then wrap into [0, 5000].
        if (!chromosome.isCircular() || this.globalAlignViewModel.isChromCoordinate()) {
            double chromosomeStartPosition = globalAlign.getChromosomeStartPosition(
                    organismCode, alignElement.getChromID());
            if (chromosome.isCircular()) {
                startPosition = this.adjustPosition(startPosition, chromosome.getLength());
            }
            startPosition += chromosomeStartPosition;

            if (globalAlign.getMainChromosome(organismCode).isCircular()) {
                int allChrLength = globalAlign
                        .getAllChromosomeLengthByOrganism(organismCode);
                startPosition += (allChrLength - chromosomeLength) / 2.0;
                startPosition = this.adjustPosition(startPosition,
                        allChrLength);
            }
        }
        return startPosition;
    }

    /**
     * Wraps a position into [0, length]. Values above length are reduced modulo length. Negative
     * values add length to the Java remainder, which keeps the sign of the dividend. Examples with
     * length 5,000,000: 7,000,000 gives 2,000,000, and -1,200,000 gives 3,800,000. Exactly
     * 5,000,000 is kept, and -5,000,000 gives 5,000,000.
     */
    private double adjustPosition(double position, double chromosomeLength) {
        double outPosition = position;
        if (outPosition > chromosomeLength) {
            outPosition = outPosition % chromosomeLength;
        }

        if (outPosition < 0.0) {
            outPosition = chromosomeLength + outPosition % chromosomeLength;
        }
        return outPosition;
    }

    OrganismViewModel getOrganismViewModel() {
        return this.globalAlignViewModel.getOrganismViewModel();
    }

    private GlobalAlign getGlobalAlign() {
        return this.globalAlignViewModel.getGlobalAlign();
    }

    GlobalAlignContext getGlobalAlignContext() {
        return this.globalAlignContext;
    }

    GlobalAlignViewModel getGlobalAlignViewModel() {
        return this.globalAlignViewModel;
    }

    // 表示対象のGlobalAlignElementのリストを取得
    private List getDrawGlobalAlignElementList(String organismCode) {
        // Sorted elements of the visible groups for this organism, filtered by the view range on
        // raw positions. A range with X1 equal to X2 returns the whole sorted list. When X1
        // exceeds X2, the span crosses the origin, and the elements for which contains is false
        // are kept instead.
        Range viewRange = this.getViewRange(organismCode);
        List groupList = this.getGlobalAlignViewModel()
                .getViewGlobalAlignGroupList();
        List globalAlignElementList = this.getGlobalAlignViewModel()
                .getGlobalAlignElementList(organismCode, groupList);
        Collections.sort(globalAlignElementList, new GlobalAlignElementComparator());
        if (viewRange.getX1() == viewRange.getX2()) {
            return globalAlignElementList;
        }
        List resultList = new ArrayList();
        for (Iterator it = globalAlignElementList.iterator(); it.hasNext();) {
            GlobalAlignElement alignElement = (GlobalAlignElement) it.next();

            // 表示範囲が原点をまたぐ場合は範囲外の要素を対象とする
            if (viewRange.getX1() <= viewRange.getX2()) {
                if (viewRange.contains((int) alignElement.getPosition())) {
                    resultList.add(alignElement);
                }
            } else {
                if (!viewRange.contains((int) alignElement.getPosition())) {
                    resultList.add(alignElement);
                }
            }
        }
        return resultList;
    }

    // 基準ゲノム上で最も中心に現在表示されている遺伝子を返す
    private GlobalAlignElement getReferenceGenomeElementNearCenter() {
        // Reference-organism element nearest the middle of the visible span, skipping hidden and
        // unique groups. Returns null when nothing is drawn or every candidate is skipped. The
        // chromosome length used for wrapping comes from the first listed element.
        String organismCode = this.globalAlignViewModel.getReferenceOrganism()
                .getOrganismCode();
        GlobalAlignElement targetAlignElement = null;
        double min = Double.MAX_VALUE;
        List drawGlobalAlignElementList = this
                .getDrawGlobalAlignElementList(organismCode);
        if (drawGlobalAlignElementList.isEmpty())
            return null;
        Range viewRange = getViewRange(organismCode);
        boolean crossesOrigin = viewRange.getX1() > viewRange.getX2();
        Chromosome chromosome = this.getGlobalAlign().getChromosome(
                organismCode,
                ((GlobalAlignElement) drawGlobalAlignElementList.get(0)).getChromID());
        // 表示範囲が原点をまたぐ場合、中心位置を染色体長から算出する
        double centralGenomePosition;
        // For a span crossing the origin, distances are measured as offsets from X1, and the
        // centre is half the wrapped span. Example: length 5,000,000, X1 4,800,000, X2 200,000
        // give a centre of 200,000. Elements at 4,900,000 and 100,000 then both lie 100,000 from
        // it.
        if (crossesOrigin) {
            double chromLen = chromosome.getLength();
            centralGenomePosition = (chromLen - viewRange.getX1() + viewRange.getX2()) / 2.0;
        } else
            centralGenomePosition = viewRange.getCenter();
        // Loopを用いて描画座標の最も近いGlobalAlignElementを取得
        for (Iterator it = drawGlobalAlignElementList.iterator(); it.hasNext();) {
            GlobalAlignElement alignElement = (GlobalAlignElement) it.next();
            if (!this.globalAlignViewModel.isShowGene(alignElement.getGlobalAlignGroup()))
                continue;
            if (alignElement.getGlobalAlignGroup().isUnique())
                continue;

            double centerDiff;
            double pos = alignElement.getPosition();
            if (crossesOrigin) {
                if (pos >= viewRange.getX1())
                    centerDiff = Math.abs(centralGenomePosition
                            - (pos - viewRange.getX1()));
                else
                    centerDiff = Math.abs(centralGenomePosition - pos
                            - (chromosome.getLength() - viewRange.getX1()));
            } else
                centerDiff = Math.abs(alignElement.getPosition()
                        - centralGenomePosition);

            // The strict comparison keeps the first element in sorted order when distances tie.
            if (min > centerDiff) {
                min = centerDiff;
                targetAlignElement = alignElement;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.info("============ gene information near center ============");
            logger.info("centralGenomePosition : " + centralGenomePosition);
            if (targetAlignElement != null) {
                logger.info("Center : "
                        + targetAlignElement.getLocusTagWithoutDomain());
            } else {
                logger.info("Center : null");
            }
            logger.info("=======================================================");
        }
        return targetAlignElement;
    }

    // =============================================================================
    // ゲノム配列の鏡移動
    // =============================================================================

    // 中央のゲノム配列に合わせて、上下鏡移動を反映させる
    // 実際のviewPositionをこのタイミングで再計算
    void reverseGenome() {
        // Chooses the chromosomes to mirror from the current reference group, stores that set in
        // the view model, and rebuilds every element's view position from its raw position.
        // updateViewPosition then applies the central offsets to those fresh values, which is why
        // each realignment in this class calls the two in that order.
        Set reverseChromIdSet = this.getReverseChromIdSet(this.globalAlignViewModel.getReferenceGlobalAlignGroup());
        this.globalAlignViewModel.setReverseChromIdSet(reverseChromIdSet);
        this.reverseViewPositionByReferenceGenome(reverseChromIdSet);
    }

    // 選択されたgroupから逆順に表示するChromIdを取得
    private Set getReverseChromIdSet( GlobalAlignGroup referenceGroup ) {
        // The arrangement mode picks the rule: positive strand, ortholog consensus, or agreement
        // with the reference genome's element. Each of the three returns an empty set for a null
        // group.
        if (this.globalAlignViewModel.isDirArrangePositive()) {
            return this.getReverseChromIdSetByPositive(referenceGroup);
        } else if ( this.globalAlignViewModel.isDirArrangeConsensusOrtholog()) {
            return this.getReverseChromIdSetByOrthologConsensus(referenceGroup);
        } else {
            return this.getReverseChromIdSetByReferenceGenome(referenceGroup);
        }
    }

    // 正方向に揃える場合
    private Set getReverseChromIdSetByPositive(GlobalAlignGroup referenceGroup) {
        // Marks the chromosome of each visible organism whose first element in the group is on the
        // negative strand. Organisms absent from the group are never marked.
        Set set = new HashSet();
        if (referenceGroup == null)
            return set;

        for (Iterator it = this.globalAlignViewModel.getViewOrganismCodeList()
                .iterator(); it.hasNext();) {
            String organismCode = (String) it.next();

            // referenceGenomeのGroupに含まれていない生物は、reverseに含まれない
            List alignElementList = referenceGroup
                    .getAlignElementList(organismCode);
            if (CollectionUtil.isNull(alignElementList)) {
                continue;
            }
            GlobalAlignElement alignElement = (GlobalAlignElement) alignElementList
                    .get(0);

            if (alignElement.isNegative()) {
                set.add(new Integer(alignElement.getChromID()));
            }
        }
        return set;
    }

    // オーソログの共通方向に揃える場合
    private Set getReverseChromIdSetByOrthologConsensus(GlobalAlignGroup referenceGroup) {
        // For a core group, each visible organism's first element is compared with the ortholog
        // group's direction, so the reference organism's chromosome can be marked too. For other
        // groups, elements are compared with the view model's reference element, and the reference
        // organism is skipped. Nothing is marked when no reference element is set.
        Set set = new HashSet();
        if (referenceGroup == null)
            return set;

        GlobalAlignElement ref = this.globalAlignViewModel.getReferenceGlobalAlignElement();

        for (Iterator it = this.globalAlignViewModel.getViewOrganismCodeList()
                .iterator(); it.hasNext();) {
            String organismCode = (String) it.next();

            // referenceGenomeのGroupに含まれていない生物は、reverseに含まれない
            List alignElementList = referenceGroup
                    .getAlignElementList(organismCode);
            if (CollectionUtil.isNull(alignElementList)) {
                continue;
            }
            GlobalAlignElement alignElement = (GlobalAlignElement) alignElementList
                    .get(0);

            if (referenceGroup.isCore()) {
                if (!alignElement.equalsDirection(referenceGroup
                        .getOrthologGroup().getDirection())) {
                    set.add(new Integer(alignElement.getChromID()));
                }
            } else if (ref != null && !organismCode.equals(this.globalAlignViewModel.getReferenceOrganismCode())) {
                if (!alignElement.equalsDirection(ref)) {
                    set.add(new Integer(alignElement.getChromID()));
                }
            }
        }
        return set;
    }

    /**
     * Marks chromosomes whose first element in the group differs in direction from the reference
     * organism's first element in that group; the set is empty when the reference organism has no
     * element there.
     */
    private Set getReverseChromIdSetByReferenceGenome( GlobalAlignGroup referenceGroup ) {
        Set set = new HashSet();
        if ( referenceGroup == null ) return set;
        GlobalAlignElement referenceElement = this.getReferenceElement( referenceGroup );
        if ( referenceElement == null ) return set;

        for ( Iterator it = this.globalAlignViewModel.getViewOrganismCodeList().iterator(); it.hasNext(); ) {
            String organismCode = (String)it.next();
            List alignElementList = referenceGroup.getAlignElementList(organismCode);
            if (CollectionUtil.isNull(alignElementList)) {
                continue;
            }
            GlobalAlignElement alignElement = (GlobalAlignElement) alignElementList.get(0);
            if (!alignElement.equalsDirection(referenceElement)) {
                set.add(new Integer(alignElement.getChromID()));
            }
        }
        return set;
    }

    /**
     * First reference-organism element of the group, or null when CollectionUtil.isNull reports
     * its list.
     */
    private GlobalAlignElement getReferenceElement(GlobalAlignGroup referenceGroup) {
        List referenceAlignElementList = referenceGroup
                .getAlignElementList(this.globalAlignViewModel
                        .getReferenceOrganism().getOrganismCode());
        if (CollectionUtil.isNull(referenceAlignElementList)) {
            return null;
        }
        return (GlobalAlignElement) referenceAlignElementList.get(0);
    }

    // 鏡移動フラグから、実際のviewPositionを変更
    private void reverseViewPositionByReferenceGenome(Set reverseChromIdSet) {
        // Overwrites the view position of every element in every group, visible or not: mirrored
        // where its chromosome is reversed, raw otherwise. On a circular chromosome, positions
        // past half its length move down by one length, centring the range on 0. Example: with
        // length 5,000,000, 3,000,000 becomes -2,000,000. The sorted per-organism lists are then
        // rebuilt.
        this.globalAlignViewModel.setReverseChromIdSet(reverseChromIdSet);
        Iterator itGroup = this.getGlobalAlign().getGlobalAlignGroupList()
                .iterator();
        while (itGroup.hasNext()) {
            GlobalAlignGroup alignGroup = (GlobalAlignGroup) itGroup.next();
            Iterator itElement = alignGroup.getAlignElementSet().iterator();
            while (itElement.hasNext()) {
                GlobalAlignElement alignElement = (GlobalAlignElement) itElement.next();
                double viewPositionForReference = this
                        .reverseViewPosition(alignElement);
                // 補正体の場合は、実際に表示する座標を計算
                Chromosome chromosome = this.getGlobalAlign().getChromosome(
                        alignElement.getOrganism().getOrganismCode(),
                        alignElement.getChromID());
                if (chromosome != null && chromosome.isCircular()) {
                    if ( viewPositionForReference > (chromosome.getLength() / 2.0) ) {
                        viewPositionForReference -= chromosome.getLength();
                    }
                }
                alignElement.setViewPosition(viewPositionForReference);
            }
        }
        this.updateViewGlobalAlignElementListMap();
    }

    /**
     * Mirrors a raw position about the drawn centre, re-bases it from the reference length to this
     * organism's main chromosome length, then wraps it once into [0, length]. Example: centre
     * 2,500,000, raw 1,000,000, reference 5,000,000 gives 4,000,000 for a 5,000,000 chromosome and
     * 3,000,000 for a 4,000,000 one. Unreversed chromosomes and organisms out of view keep the raw
     * position.
     */
    private double reverseViewPosition(GlobalAlignElement alignElement) {
        // 換算が必要でない場合
        if (!this.globalAlignViewModel.isReverseGenome(alignElement.getChromID()))
            return alignElement.getPosition();
        // viewOrganismListに含まれていない生物の場合、以降の処理は行なわない
        if (!this.globalAlignViewModel.getOrganismViewModel().isViewOrganism(
                alignElement.getOrganism()))
            return alignElement.getPosition();

        Chromosome chromosome = this.getGlobalAlign().getMainChromosome(
                alignElement.getOrganism().getOrganismCode());
        double chromLength = chromosome.getLength();
        double vp = alignElement.getPosition();
        double cp = this.getDrawCentralGenomePosition();
        double referenceLength = this.getReferenceChromosomeLength();
        double viewPosition = 2.0 * cp - vp - referenceLength + chromLength;

        if (viewPosition > chromLength)
            viewPosition -= chromLength;
        if (viewPosition < 0)
            viewPosition += chromLength;

        if (logger.isDebugEnabled()
                && (alignElement.getLocusTagWithoutDomain().equals("BA2261") || alignElement
                        .getLocusTagWithoutDomain().equals("BA5735"))) {
            logger
                    .info("=========== the result of reverse calculation ===========");
            logger.info("LocusTag:" + alignElement.getLocusTagWithoutDomain());
            logger.info("startPosition:"
                    + this.globalAlignViewModel.getStartPosition());
            logger.info("getDrawGenomeLineLength:"
                    + this.getDrawGenomeLineLength());
            logger.info("chrLength:" + chromLength);
            logger.info("referenceLength:" + referenceLength);
            logger.info("vp:" + vp);
            logger.info("cp:" + cp);
            logger.info("viewPosition:" + viewPosition);
            logger
                    .info("======================================================");
        }

        return viewPosition;
    }

    // =============================================================================
    // レイアウト変更、中心ゲノム計算
    // =============================================================================

    // 補正体のゲノム上の長さの変化、左座標と補正座標の切替をviewPositionの変化に反映する
    void updateViewPosition() {

        // 現在表示中のSetに存在するGlobalAlignElementの値を直接変更する
        // Groupの表示、非表示とは別の問題

        Iterator itGroup = this.getGlobalAlign().getGlobalAlignGroupList()
                .iterator();
        // Converts each visible organism's elements from the values left by reverseGenome to drawn
        // positions. Because it reads the current view position, a second call without
        // reverseGenome in between would subtract the central positions twice.
        for (; itGroup.hasNext();) {
            GlobalAlignGroup alignGroup = (GlobalAlignGroup) itGroup.next();
            Iterator itGlobalAlignElement = alignGroup.getAlignElementSet()
                    .iterator();
            for (; itGlobalAlignElement.hasNext();) {
                GlobalAlignElement itAlignElement = (GlobalAlignElement) itGlobalAlignElement
                        .next();
                if (!this.globalAlignViewModel.getOrganismViewModel().isViewOrganism(
                        itAlignElement.getOrganism()))
                    continue;

                double centralPosition = this.globalAlignViewModel
                        .getCentralPosition(itAlignElement.getOrganism()
                                .getOrganismCode(), itAlignElement.getChromID());
                double calculatedAlignElementPosition = this
                        .calcGenePositionForAdjustCentralPosition(
                                this.getGlobalAlign(), itAlignElement, centralPosition,
                                itAlignElement.getViewPosition(),
                                this.globalAlignViewModel.isAdjustMode());
                itAlignElement
                        .setViewPosition(calculatedAlignElementPosition);
            }
        }

        this.updateViewGlobalAlignElementListMap();
    }

    /**
     * Sorts each visible organism's element list when it is cached, so
     * getViewGlobalAlignElementList hands out lists already in comparator order.
     */
    private void updateViewGlobalAlignElementListMap() {
        List viewOrganismList = this.getOrganismViewModel()
                .getViewOrganismList();
        for (Iterator it = viewOrganismList.iterator(); it.hasNext();) {
            Organism organism = (Organism) it.next();

            List groupList = this.globalAlignViewModel
                    .getViewGlobalAlignGroupList();
            List globalAlignElementList = this.globalAlignViewModel
                    .getGlobalAlignElementList(organism.getOrganismCode(), groupList);
            Collections.sort(globalAlignElementList,
                    new GlobalAlignElementComparator());
            this.viewGlobalAlignElementListMap.put(organism.getOrganismCode(),
                    globalAlignElementList);
        }
    }

    /**
     * Returns null for an organism that no rebuild has cached yet.
     */
    List getViewGlobalAlignElementList( String organismCode ) {
        return (List)this.viewGlobalAlignElementListMap.get(organismCode);
    }

    /**
     * Circular main chromosomes start half the gap between the scale and the organism's total
     * chromosome length from the left, which centres the line; linear ones start at 0. Example:
     * scale 6,000,000 and total 5,000,000 give 500,000. Entries for organisms no longer in the
     * list are left in place.
     */
    void initGenomeLineStartPositionMap() {
        double scaleLength = this.getScaleLength();
        List viewOrganismList = this.getOrganismViewModel()
                .getViewOrganismList();
        for (Iterator it = viewOrganismList.iterator(); it.hasNext();) {
            Organism organism = (Organism) it.next();
            Chromosome mainChromosome = this.getGlobalAlign().getMainChromosome(
                    organism.getOrganismCode());
            double genomeLength = this.getGlobalAlign().getAllChromosomeLengthByOrganism(
                    organism.getOrganismCode());
            double startPosition;
            if (mainChromosome.isCircular()) {
                startPosition = (scaleLength - genomeLength) / 2.0;
            } else {
                startPosition = 0.0;
            }
            this.genomeLineStartPositionMap.put(organism.getOrganismCode(),
                    new Double(startPosition));
        }
    }

    /**
     * A missing entry makes the map return null, and the unboxing call then throws
     * NullPointerException, so the start must have been initialised or set for this code first.
     */
    double getGenomeLineStartPosition(String organismCode) {
        return ((Double) this.genomeLineStartPositionMap.get(organismCode))
                .doubleValue();
    }

    /**
     * Linear realignment stores the negated centring offset here, and getGenomeLineStartX reads it
     * back.
     */
    void setGenomeLineStartPosition(String organismCode, double startPosition) {
        this.genomeLineStartPositionMap.put(organismCode, new Double(
                startPosition));
    }

    @Override
    public Object clone() {
        // Object.clone copies fields shallowly, so a clone shares the view model, the context and
        // both maps with this object. The fallback branch returns this same instance.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }
}
