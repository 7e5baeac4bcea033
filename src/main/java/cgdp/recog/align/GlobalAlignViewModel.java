/*
 * Holds the mutable state of the global alignment view, which the renderer and the position
 * manager read and change. This covers the scale position and zoom, the switch between abstract
 * and detailed display, the central positions per chromosome, adjust mode, direction arrangement,
 * display switches, the reference organism, element and group, the ids of mirrored chromosomes and
 * the selected groups. The constructor builds the GlobalAlignPositionManager with this model, so
 * the two share one state. clone copies every collection so that a copy can be resized and zoomed
 * without touching the view it came from.
 */
package cgdp.recog.align;

import cgdp.recog.data.Chromosome;
import cgdp.recog.organism.Organism;
import cgdp.recog.organism.OrganismViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of the global alignment view: position, zoom, modes, reference, mirroring and the
 * groups shown.
 */
class GlobalAlignViewModel implements Cloneable {

    // 向きの揃え方: 基準ゲノム、正方向、オーソログの共通方向
    static final int DIR_ARRANGE_REFERENCE_GENOME = 0;

    static final int DIR_ARRANGE_POSITIVE = 1;

    static final int DIR_ARRANGE_CONSENSUS_ORTHOLOG = 2;

    // ゲノムラインの片側のラベル行数
    private static final int MAX_LABEL_ROW_COUNT = 3;

    // 1ピクセルあたりの塩基数がこれを超えると抽象表示
    private static final double DETAIL_DISPLAY_BASE_PER_PIXEL = 20.0;

    private GlobalAlign globalAlign;

    private OrganismViewModel organismViewModel;

    private GlobalAlignPositionManager globalAlignPositionManager;

    /**
     * This is a base position on the scale, not on any chromosome. The view tests show it can be
     * negative, for example -40 in adjust mode.
     */
    private double startPosition = 0.0;

    /**
     * A value of 1.0 means the whole scale is in view. In the view tests, zoom 2 shows 4,550 of
     * the 9,100 bases and zoom 4 shows 2,275.
     */
    private double zoomScale = 1.0;

    /**
     * Starts as true and is set again from the drawn length and width by updateDetailDisplay.
     */
    private boolean viewAbstract = true;

    // 生物種コード:クロモソームID -> 中心位置
    private Map centralPositionMap = new HashMap();

    /**
     * Uses the same key scheme and the same default as centralPositionMap, but is read and written
     * only through the base accessors.
     */
    private Map baseCentralPositionMap = new HashMap();

    private boolean adjustMode = false;

    private int dirArrange = DIR_ARRANGE_REFERENCE_GENOME;

    private boolean colorPPM = false;

    private boolean showLocusTagForView = true;

    private boolean showNonCoreGroup = true;

    private boolean showOrthologLine = true;

    private Organism referenceOrganism;

    private GlobalAlignElement referenceGlobalAlignElement;

    private GlobalAlignGroup referenceGlobalAlignGroup;

    /**
     * Holds Integer chromosome ids that are drawn mirrored. setReverseChromIdSet stores the
     * caller's set itself rather than a copy.
     */
    private Set reverseChromIdSet = new HashSet();

    /**
     * Keeps insertion order, so groups come back in the order they were selected. The getter
     * exposes this live set, which the view tests add to directly.
     */
    private Set selectedGlobalAlignGroupSet = new LinkedHashSet();

    private Map selectableAreaMap = new HashMap();

    /**
     * The first shown organism becomes the reference, so the shown list must not be empty, since
     * get(0) throws on an empty list. The position manager is built last, after the fields it may
     * read are set.
     */
    GlobalAlignViewModel(GlobalAlign globalAlign, OrganismViewModel organismViewModel) {
        this.globalAlign = globalAlign;
        this.organismViewModel = organismViewModel;
        this.referenceOrganism = (Organism) organismViewModel.getViewOrganismList().get(0);
        this.globalAlignPositionManager = new GlobalAlignPositionManager(this);
    }

    GlobalAlignPositionManager getGlobalAlignPositionManager() {
        return this.globalAlignPositionManager;
    }

    // 表示左端の塩基位置(スケール上)
    double getStartPosition() {
        return this.startPosition;
    }

    void setStartPosition(double startPosition) {
        this.startPosition = startPosition;
    }

    double getZoomScale() {
        return this.zoomScale;
    }

    void setZoomScale(double zoomScale) {
        this.zoomScale = zoomScale;
    }

    // 拡大率1はゲノムモード
    boolean isSetZoomoutScale() {
        // Only exactly 1.0 counts as unzoomed, because this is an exact floating-point comparison.
        return this.zoomScale != 1.0;
    }

    void updateDetailDisplay(double drawGenomeLength, double drawWidth) {
        // The view is abstract when there are more than 20 bases per pixel. For example, a
        // 9,100-base view stays detailed down to a width of 455 pixels, since 9,100 > 455 × 20 is
        // false.
        this.viewAbstract = drawGenomeLength > drawWidth * DETAIL_DISPLAY_BASE_PER_PIXEL;
    }

    boolean isViewAbstract() {
        return this.viewAbstract;
    }

    int getMaxLabelRowCount() {
        return MAX_LABEL_ROW_COUNT;
    }

    private static String createPositionKey(String organismCode, int chromId) {
        return organismCode + ":" + chromId;
    }

    /**
     * A circular chromosome starts centred on its origin (-length / 2), as the position manager
     * keeps its positions in (-length / 2, length / 2]; a linear one starts at 0.
     */
    private double getPosition(Map positionMap, String organismCode, int chromId) {
        // A stored position always wins. Otherwise a circular chromosome of 9,020 bases defaults
        // to -4,510, and a linear one defaults to 0.
        Double position = (Double) positionMap.get(createPositionKey(organismCode, chromId));
        if (position != null) {
            return position.doubleValue();
        }
        Chromosome chromosome = this.globalAlign.getChromosome(organismCode, chromId);
        return chromosome.isCircular() ? -chromosome.getLength() / 2.0 : 0.0;
    }

    double getCentralPosition(String organismCode, int chromId) {
        return this.getPosition(this.centralPositionMap, organismCode, chromId);
    }

    void setCentralPosition(String organismCode, int chromId, double centralPosition) {
        this.centralPositionMap.put(createPositionKey(organismCode, chromId), new Double(
                centralPosition));
    }

    double getBaseCentralPosition(String organismCode, int chromId) {
        return this.getPosition(this.baseCentralPositionMap, organismCode, chromId);
    }

    void setBaseCentralPosition(String organismCode, int chromId, double baseCentralPosition) {
        this.baseCentralPositionMap.put(createPositionKey(organismCode, chromId), new Double(
                baseCentralPosition));
    }

    boolean isAdjustMode() {
        return this.adjustMode;
    }

    void setAdjustMode(boolean adjustMode) {
        this.adjustMode = adjustMode;
    }

    // 調整モードで拡大している間だけ補正座標
    boolean isChromCoordinate() {
        // Chromosome coordinates are used unless adjust mode and a zoom other than 1 are both on.
        // So adjust mode at zoom 1 still uses chromosome coordinates.
        return !(this.adjustMode && this.isSetZoomoutScale());
    }

    // 基準ゲノムのラインがスケールの左端から始まる
    boolean isLeftCoordinate() {
        // The reference line is centred only when its main chromosome is circular and chromosome
        // coordinates are in use. In every other case it starts at the scale's left edge.
        return !(this.globalAlign.getMainChromosome(this.getReferenceOrganismCode())
                .isCircular() && this.isChromCoordinate());
    }

    int getDirArrange() {
        return this.dirArrange;
    }

    void setDirArrange(int dirArrange) {
        this.dirArrange = dirArrange;
    }

    boolean isDirArrangePositive() {
        return this.dirArrange == DIR_ARRANGE_POSITIVE;
    }

    boolean isDirArrangeConsensusOrtholog() {
        return this.dirArrange == DIR_ARRANGE_CONSENSUS_ORTHOLOG;
    }

    boolean isColorPPM() {
        return this.colorPPM;
    }

    void setColorPPM(boolean colorPPM) {
        this.colorPPM = colorPPM;
    }

    boolean isShowLocusTagForView() {
        return this.showLocusTagForView;
    }

    void setShowLocusTagForView(boolean showLocusTagForView) {
        this.showLocusTagForView = showLocusTagForView;
    }

    Organism getReferenceOrganism() {
        return this.referenceOrganism;
    }

    void setReferenceOrganism(Organism referenceOrganism) {
        this.referenceOrganism = referenceOrganism;
    }

    String getReferenceOrganismCode() {
        return this.referenceOrganism.getOrganismCode();
    }

    boolean isReferenceOrganism(String organismCode) {
        // Compares by code, so a different Organism object with the same code also counts as the
        // reference.
        return this.getReferenceOrganismCode().equals(organismCode);
    }

    GlobalAlignElement getReferenceGlobalAlignElement() {
        return this.referenceGlobalAlignElement;
    }

    void setReferenceGlobalAlignElement(GlobalAlignElement referenceGlobalAlignElement) {
        this.referenceGlobalAlignElement = referenceGlobalAlignElement;
    }

    GlobalAlignGroup getReferenceGlobalAlignGroup() {
        return this.referenceGlobalAlignGroup;
    }

    void setReferenceGlobalAlignGroup(GlobalAlignGroup referenceGlobalAlignGroup) {
        this.referenceGlobalAlignGroup = referenceGlobalAlignGroup;
    }

    void setReverseChromIdSet(Set reverseChromIdSet) {
        this.reverseChromIdSet = reverseChromIdSet;
    }

    boolean isReverseGenome(int chromId) {
        // Boxes the id, so the set must hold Integer values to match.
        return this.reverseChromIdSet.contains(new Integer(chromId));
    }

    boolean containsReverseChromId(int chromId) {
        // Gives the same answer as isReverseGenome.
        return this.isReverseGenome(chromId);
    }

    // 右向きに描く(反転したクロモソームでは逆、向きのない遺伝子は正方向として扱う)
    boolean isDirectionPosition(GlobalAlignElement alignElement) {
        // A positive gene on a normal chromosome gives false == false, so it points right. A
        // negative gene on a mirrored chromosome also points right. Any other mix points left.
        return alignElement.isNegative() == this.isReverseGenome(alignElement.getChromID());
    }

    OrganismViewModel getOrganismViewModel() {
        return this.organismViewModel;
    }

    List getViewOrganismCodeList() {
        return this.organismViewModel.getViewOrganismCodeList();
    }

    GlobalAlign getGlobalAlign() {
        return this.globalAlign;
    }

    // 表示している生物種に遺伝子があるグループ
    List getViewGlobalAlignGroupList() {
        // Keeps the global group order. The break adds a group only once, even when several shown
        // organisms have genes in it, and groups found only in hidden organisms are left out.
        List groupList = new ArrayList();
        List organismCodeList = this.getViewOrganismCodeList();
        for (Iterator it = this.globalAlign.getGlobalAlignGroupList().iterator(); it.hasNext();) {
            GlobalAlignGroup alignGroup = (GlobalAlignGroup) it.next();
            for (Iterator jt = organismCodeList.iterator(); jt.hasNext();) {
                if (alignGroup.containsOrganism((String) jt.next())) {
                    groupList.add(alignGroup);
                    break;
                }
            }
        }
        return groupList;
    }

    /**
     * Concatenates each group's elements for the organism, following the order of the given group
     * list.
     */
    List getGlobalAlignElementList(String organismCode, List groupList) {
        List elementList = new ArrayList();
        for (Iterator it = groupList.iterator(); it.hasNext();) {
            elementList.addAll(((GlobalAlignGroup) it.next()).getAlignElementList(organismCode));
        }
        return elementList;
    }

    boolean isShowNonCoreGroup() {
        return this.showNonCoreGroup;
    }

    void setShowNonCoreGroup(boolean showNonCoreGroup) {
        this.showNonCoreGroup = showNonCoreGroup;
    }

    // 非コアのグループは設定により非表示
    boolean isShowGene(GlobalAlignGroup alignGroup) {
        // Core groups are shown whatever the switch says.
        return this.showNonCoreGroup || alignGroup.isCore();
    }

    boolean isShowOrthologLine() {
        return this.showOrthologLine;
    }

    void setShowOrthologLine(boolean showOrthologLine) {
        this.showOrthologLine = showOrthologLine;
    }

    boolean isShowOrthologLine(GlobalAlignGroup alignGroup) {
        // An ortholog line needs both the line switch and its group being shown.
        return this.showOrthologLine && this.isShowGene(alignGroup);
    }

    // 表示するコアグループの数(グラデーションの段数)
    int getTargetShowGlobalAlignGroupCount() {
        // Non-core groups never count, even when they are shown. So hiding non-core groups leaves
        // this number unchanged.
        int count = 0;
        for (Iterator it = this.getViewGlobalAlignGroupList().iterator(); it.hasNext();) {
            GlobalAlignGroup alignGroup = (GlobalAlignGroup) it.next();
            if (alignGroup.isCore() && this.isShowGene(alignGroup)) {
                count++;
            }
        }
        return count;
    }

    Set getSelectedGlobalAlignGroupSet() {
        return this.selectedGlobalAlignGroupSet;
    }

    Map getSelectableAreaMap() {
        return this.selectableAreaMap;
    }

    void setSelectableAreaMap(Map selectableAreaMap) {
        this.selectableAreaMap = selectableAreaMap;
    }

    @Override
    public Object clone() {
        try {
            // super.clone copies only references, so each collection is copied below. Objects such
            // as globalAlign and the reference organism stay shared between the two models.
            GlobalAlignViewModel viewModel = (GlobalAlignViewModel) super.clone();
            viewModel.centralPositionMap = new HashMap(this.centralPositionMap);
            viewModel.baseCentralPositionMap = new HashMap(this.baseCentralPositionMap);
            viewModel.reverseChromIdSet = new HashSet(this.reverseChromIdSet);
            viewModel.selectedGlobalAlignGroupSet = new LinkedHashSet(
                    this.selectedGlobalAlignGroupSet);
            viewModel.selectableAreaMap = new HashMap(this.selectableAreaMap);
            return viewModel;
        } catch (CloneNotSupportedException e) {
            // This cannot be reached, since the class implements Cloneable.
            return this;
        }
    }
}
