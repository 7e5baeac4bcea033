/*
 * Wraps the ordered list of shown organisms, where list position is the row on screen, and derives
 * codes, row indexes and the widest name from it. The list is kept as it was passed, not copied,
 * so changes made by the caller show through.
 */
package cgdp.recog.organism;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The organisms shown, top row first.
 */
public class OrganismViewModel {

    private List viewOrganismList;

    public OrganismViewModel(List viewOrganismList) {
        this.viewOrganismList = viewOrganismList;
    }

    public List getViewOrganismList() {
        return this.viewOrganismList;
    }

    public List getViewOrganismCodeList() {
        // The code list is rebuilt on every call, so each row lookup walks the whole shown list.
        List codeList = new ArrayList();
        for (Iterator it = this.viewOrganismList.iterator(); it.hasNext();) {
            codeList.add(((Organism) it.next()).getOrganismCode());
        }
        return codeList;
    }

    public boolean isViewOrganism(Organism organism) {
        // Organism has no equals, so only the same object matches.
        return this.viewOrganismList.contains(organism);
    }

    // 表示行の番号(表示されていない場合は-1)
    public int indexOfOrganism(String organismCode) {
        return this.getViewOrganismCodeList().indexOf(organismCode);
    }

    /**
     * Gives the same answer as indexOfOrganism.
     */
    public int indexOfOrganismCode(String organismCode) {
        return this.indexOfOrganism(organismCode);
    }

    // 現在のフォントで最も長い表示名の幅
    public double calcOrganismNameWidth(Graphics2D g2d) {
        // The width is measured with the font currently set on g2d, so set the font before
        // calling.
        FontMetrics fontMetrics = g2d.getFontMetrics();
        // Stays 0 when no organism is shown.
        double maxWidth = 0;
        for (Iterator it = this.viewOrganismList.iterator(); it.hasNext();) {
            maxWidth = Math.max(maxWidth, fontMetrics.stringWidth(this
                    .getDisplayOrganismName((Organism) it.next())));
        }
        return maxWidth;
    }

    public String getDisplayOrganismName(Organism organism) {
        return organism.getOrganismName();
    }
}
