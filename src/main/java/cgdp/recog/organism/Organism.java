/*
 * An immutable pair of an organism's code, which the alignment maps use as their key, and its
 * display name. No equals is defined, so two Organism objects are equal only if they are the same
 * object.
 */
package cgdp.recog.organism;

public class Organism {

    private String organismCode;

    private String organismName;

    public Organism(String organismCode, String organismName) {
        this.organismCode = organismCode;
        this.organismName = organismName;
    }

    public String getOrganismCode() {
        return this.organismCode;
    }

    public String getOrganismName() {
        return this.organismName;
    }
}
