/*
 * Parses a tab-separated file of organism, chromosome and gene records into a GlobalAlign in one
 * pass. It then checks that every organism has a chromosome and builds one GlobalAlignGroup per
 * cluster, in the order the clusters first appear. Organism records fill organismMap, which
 * outlives read so that getOrganismList can hand the same Organism objects to the view. Chromosome
 * and gene records look up what earlier lines declared, so an organism must come before its
 * chromosomes and a chromosome before its genes. Any record that cannot be read becomes an
 * IOException naming the file and the line number.
 */
package cgdp.recog.align;

import cgdp.recog.data.Chromosome;
import cgdp.recog.organism.Organism;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the tab-separated data file (see the README) into a {@link GlobalAlign}. One group is
 * made for each cluster.
 */
class GlobalAlignReader {

    // 生物種コード -> 生物種(ファイル順)
    private Map organismMap = new LinkedHashMap();

    /**
     * Returns a new list of the organisms from the last read, in file order, and an empty list
     * before read. The tests build the OrganismViewModel from it, and the view model takes that
     * list's first organism as the default reference.
     */
    List getOrganismList() {
        return new ArrayList(this.organismMap.values());
    }

    GlobalAlign read(File file) throws IOException {
        // Maps an organism code to its chromosomes in file order. It is handed to GlobalAlign as
        // it is.
        Map chromosomeListMap = new HashMap();
        // 生物種コード + タブ + クロモソーム名 -> クロモソーム
        Map chromosomeMap = new HashMap();
        // クラスタ -> 要素のリスト(ファイル順)
        Map clusterElementListMap = new LinkedHashMap();
        // Holds each cluster that has at least one rna record.
        Set rnaClusterSet = new HashSet();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            // Counts every physical line, blanks and comments included, so the number in an error
            // matches the file.
            int lineNumber = 0;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lineNumber++;
                // Only a line that starts with # in its first column is skipped. A line with
                // spaces before the # goes on to parsing and fails as an unknown record.
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // split with no limit drops trailing empty fields, so a line ending in tabs has
                // fewer fields and can fail the length checks below.
                String[] fields = line.split("\t");
                // Any RuntimeException from one record, such as a NumberFormatException from
                // parseInt, is rethrown below with the line number.
                try {
                    if (fields[0].equals("organism") && fields.length == 3) {
                        // A repeated organism code replaces the earlier Organism and starts a new,
                        // empty chromosome list for it.
                        this.organismMap.put(fields[1], new Organism(fields[1], fields[2]));
                        chromosomeListMap.put(fields[1], new ArrayList());
                    } else if (fields[0].equals("chromosome") && fields.length == 5
                            && fields[4].matches("circular|linear")) {
                        // Ids are 1-based and run over all organisms in file order, because
                        // chromosomeMap gains one key per chromosome. In the test data A's
                        // chromosome gets 1, B's two get 2 and 3, and C's gets 4.
                        Chromosome chromosome = new Chromosome(chromosomeMap.size() + 1,
                                Integer.parseInt(fields[3]), fields[4].equals("circular"));
                        // Called only for its check: it throws for an undeclared organism before
                        // the list lookup on the next line, which would otherwise find no list.
                        this.getOrganism(fields[1]);
                        ((List) chromosomeListMap.get(fields[1])).add(chromosome);
                        chromosomeMap.put(fields[1] + "\t" + fields[2], chromosome);
                    } else if (fields[0].equals("gene") && fields.length >= 9 && fields.length <= 10
                            && fields[6].matches("[-+.]") && fields[8].matches("gene|rna")) {
                        // The key is the organism code plus a tab plus the chromosome name, the
                        // same key stored above, so chromosome names only need to be unique within
                        // one organism.
                        Chromosome chromosome = (Chromosome) chromosomeMap.get(fields[1] + "\t"
                                + fields[2]);
                        if (chromosome == null) {
                            throw new IllegalArgumentException("unknown chromosome " + fields[2]);
                        }
                        // Without the tenth field, exons is an empty array, never null.
                        int[] exons = new int[0];
                        if (fields.length == 10) {
                            // Splits on commas and on "..", giving a flat list of numbers. For
                            // example, "1..50,80..120" gives {1, 50, 80, 120}. Neither pairing nor
                            // order is checked here.
                            String[] exonFields = fields[9].split(",|\\.\\.");
                            exons = new int[exonFields.length];
                            for (int i = 0; i < exons.length; i++) {
                                exons[i] = Integer.parseInt(exonFields[i]);
                            }
                        }
                        // The regex above already limits this field to +, - or ".", so "." is the
                        // only value that reaches DIRECTION_NONE.
                        int direction = fields[6].equals("+") ? GlobalAlignElement.DIRECTION_POSITIVE
                                : fields[6].equals("-") ? GlobalAlignElement.DIRECTION_NEGATIVE
                                        : GlobalAlignElement.DIRECTION_NONE;
                        // The fields are the locus tag, then start and end as ints. Their order is
                        // not checked here.
                        GlobalAlignElement alignElement = new GlobalAlignElement(this
                                .getOrganism(fields[1]), chromosome.getId(), fields[3], Integer
                                .parseInt(fields[4]), Integer.parseInt(fields[5]), direction,
                                exons);
                        // Clusters are keyed by column 8. Because the map keeps insertion order,
                        // the groups come out in the order each cluster first appears.
                        List elementList = (List) clusterElementListMap.get(fields[7]);
                        if (elementList == null) {
                            elementList = new ArrayList();
                            clusterElementListMap.put(fields[7], elementList);
                        }
                        elementList.add(alignElement);
                        // A single rna record is enough to mark the whole cluster as rna.
                        if (fields[8].equals("rna")) {
                            rnaClusterSet.add(fields[7]);
                        }
                    } else {
                        throw new IllegalArgumentException("not a record of the format");
                    }
                } catch (RuntimeException e) {
                    throw new IOException(file + " line " + lineNumber + ": " + e.getMessage());
                }
            }
        } finally {
            // Closes the file both after a full read and when a line error is thrown.
            reader.close();
        }
        // Runs after the whole file has been read, so an organism's chromosomes may come anywhere
        // after it. An organism with none fails the read.
        for (Iterator it = chromosomeListMap.keySet().iterator(); it.hasNext();) {
            String organismCode = (String) it.next();
            if (((List) chromosomeListMap.get(organismCode)).isEmpty()) {
                throw new IOException(file + ": organism " + organismCode + " has no chromosome");
            }
        }
        List groupList = new ArrayList();
        for (Iterator it = clusterElementListMap.keySet().iterator(); it.hasNext();) {
            String cluster = (String) it.next();
            // The organism count passed in is every organism in the file, not only the ones shown.
            groupList.add(new GlobalAlignGroup(cluster, rnaClusterSet.contains(cluster),
                    (List) clusterElementListMap.get(cluster), this.organismMap.size()));
        }
        return new GlobalAlign(chromosomeListMap, groupList);
    }

    /**
     * The IllegalArgumentException it throws is caught in the record loop and becomes the
     * line-numbered IOException.
     */
    private Organism getOrganism(String organismCode) {
        Organism organism = (Organism) this.organismMap.get(organismCode);
        if (organism == null) {
            throw new IllegalArgumentException("unknown organism " + organismCode);
        }
        return organism;
    }
}
