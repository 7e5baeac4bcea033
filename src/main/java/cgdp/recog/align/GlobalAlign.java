/*
 * Holds, per organism code, the ordered chromosome list and the list of ortholog groups, and
 * derives lengths and offsets on each organism's genome line from them. A chromosome's place on
 * the line is the sum of the lengths of the chromosomes listed before it, so the list order fixes
 * the layout, and the largest total over all organisms gives the widest line.
 */
package cgdp.recog.align;

import cgdp.recog.data.Chromosome;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The chromosomes of the organisms and the ortholog groups. The chromosomes of an organism lie
 * end to end on one genome line, the main chromosome first.
 */
class GlobalAlign {

    // 生物種コード -> クロモソームのリスト(先頭がメイン)
    private Map chromosomeListMap;

    /**
     * Ortholog groups as passed to the constructor; the getter returns this same list.
     */
    private List globalAlignGroupList;

    GlobalAlign(Map chromosomeListMap, List globalAlignGroupList) {
        this.chromosomeListMap = chromosomeListMap;
        this.globalAlignGroupList = globalAlignGroupList;
    }

    List getChromosomeList(String organismCode) {
        return (List) this.chromosomeListMap.get(organismCode);
    }

    Chromosome getMainChromosome(String organismCode) {
        // The list is read unchecked, so an unknown organism code or an empty list throws here.
        return (Chromosome) this.getChromosomeList(organismCode).get(0);
    }

    boolean isMainChromosome(String organismCode, int chromId) {
        return this.getMainChromosome(organismCode).getId() == chromId;
    }

    Chromosome getChromosome(String organismCode, int chromId) {
        // Linear scan that returns null when no chromosome has this ID, so the length lookup below
        // needs an ID that exists.
        for (Iterator it = this.getChromosomeList(organismCode).iterator(); it.hasNext();) {
            Chromosome chromosome = (Chromosome) it.next();
            if (chromosome.getId() == chromId) {
                return chromosome;
            }
        }
        return null;
    }

    int getChromosomeLengthByChromId(String organismCode, int chromId) {
        return this.getChromosome(organismCode, chromId).getLength();
    }

    // ゲノムライン上のクロモソームの始点(前にあるクロモソーム長の和)
    int getChromosomeStartPosition(String organismCode, int chromId) {
        // For example, with chromosomes of lengths 5000 and 2000 in that order, the first starts
        // at 0 and the second at 5000; an ID that is not found yields the full sum, 7000.
        int position = 0;
        for (Iterator it = this.getChromosomeList(organismCode).iterator(); it.hasNext();) {
            Chromosome chromosome = (Chromosome) it.next();
            if (chromosome.getId() == chromId) {
                break;
            }
            position += chromosome.getLength();
        }
        return position;
    }

    int getAllChromosomeLengthByOrganism(String organismCode) {
        // -1 はどのクロモソームIDにも一致しないので、全長の和になる
        return this.getChromosomeStartPosition(organismCode, -1);
    }

    // 生物種ごとの全クロモソーム長のうち最大のもの
    int getMaxChromosomeLength() {
        // Starts at 0, so the result is 0 when the map has no organisms.
        int maxLength = 0;
        for (Iterator it = this.chromosomeListMap.keySet().iterator(); it.hasNext();) {
            maxLength = Math.max(maxLength, this
                    .getAllChromosomeLengthByOrganism((String) it.next()));
        }
        return maxLength;
    }

    List getGlobalAlignGroupList() {
        return this.globalAlignGroupList;
    }
}
