/*
 * Gathers the genes of one cluster, links each gene back to this group, and indexes them by
 * organism code, with each organism's list ordered by chromosome ID and then by true position. The
 * set keeps insertion order and is handed to the OrthologGroup built at the end of the
 * constructor. The core and unique tests count organisms that have at least one gene, not genes.
 */
package cgdp.recog.align;

import cgdp.recog.organism.Organism;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One ortholog group, built from one cluster of the data.
 */
class GlobalAlignGroup {

    private String cluster;

    private boolean rna;

    // データ中の生物種の数(コア判定用)
    private int organismCount;

    // 生物種コード -> 位置順の要素リスト
    private Map alignElementListMap = new HashMap();

    /**
     * Insertion-ordered; a gene passed twice appears once here but twice in its organism's list.
     */
    private Set alignElementSet = new LinkedHashSet();

    private OrthologGroup orthologGroup;

    GlobalAlignGroup(String cluster, boolean rna, List alignElementList, int organismCount) {
        this.cluster = cluster;
        this.rna = rna;
        this.organismCount = organismCount;
        for (Iterator it = alignElementList.iterator(); it.hasNext();) {
            GlobalAlignElement alignElement = (GlobalAlignElement) it.next();
            // Replaces any group the gene was linked to before.
            alignElement.setGlobalAlignGroup(this);
            this.alignElementSet.add(alignElement);
            String organismCode = alignElement.getOrganism().getOrganismCode();
            List list = (List) this.alignElementListMap.get(organismCode);
            if (list == null) {
                list = new ArrayList();
                this.alignElementListMap.put(organismCode, list);
            }
            list.add(alignElement);
        }
        // クロモソーム順、位置順に並べる
        for (Iterator it = this.alignElementListMap.values().iterator(); it.hasNext();) {
            Collections.sort((List) it.next(), new Comparator() {
                public int compare(Object o1, Object o2) {
                    GlobalAlignElement e1 = (GlobalAlignElement) o1;
                    GlobalAlignElement e2 = (GlobalAlignElement) o2;
                    if (e1.getChromID() != e2.getChromID()) {
                        // Lower chromosome ID first; on the same chromosome Double.compare orders
                        // by centre, so centres 149.5 and 300 keep that order.
                        return e1.getChromID() - e2.getChromID();
                    }
                    return Double.compare(e1.getPosition(), e2.getPosition());
                }
            });
        }
        // Built last, once every gene points to this group, from the complete set.
        this.orthologGroup = new OrthologGroup(this.alignElementSet);
    }

    // 要素がない生物種の場合は空のリスト
    List getAlignElementList(String organismCode) {
        List list = (List) this.alignElementListMap.get(organismCode);
        if (list == null) {
            // The shared immutable empty list, so callers must not add to the result.
            return Collections.EMPTY_LIST;
        }
        return list;
    }

    Set getAlignElementSet() {
        return this.alignElementSet;
    }

    boolean containsOrganism(String organismCode) {
        return this.alignElementListMap.containsKey(organismCode);
    }

    // 全生物種に遺伝子がある
    boolean isCore() {
        // Counts organisms with genes, so a cluster with two genes in one organism and none in
        // another is not core, even though it has as many genes as there are organisms.
        return this.alignElementListMap.size() == this.organismCount;
    }

    // 一つの生物種にのみ存在する
    boolean isUnique() {
        return this.alignElementListMap.size() == 1;
    }

    boolean isRna() {
        return this.rna;
    }

    String getCluster() {
        return this.cluster;
    }

    OrthologGroup getOrthologGroup() {
        return this.orthologGroup;
    }
}
