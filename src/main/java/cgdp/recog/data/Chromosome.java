/*
 * An immutable record of a chromosome's id, its length in bases and whether it is circular. The
 * reader builds it with 1-based ids numbered in file order across all organisms.
 */
package cgdp.recog.data;

/**
 * A chromosome of an organism. Ids are unique over all organisms.
 */
public class Chromosome {

    private int id;

    private int length;

    private boolean circular;

    public Chromosome(int id, int length, boolean circular) {
        this.id = id;
        this.length = length;
        this.circular = circular;
    }

    public int getId() {
        return this.id;
    }

    public int getLength() {
        return this.length;
    }

    public boolean isCircular() {
        return this.circular;
    }
}
