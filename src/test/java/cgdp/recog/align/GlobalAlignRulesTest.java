/*
 * Unit checks of Range and of MathUtil rounding, the view window the position manager gives on
 * circular and linear genomes, where a second chromosome is placed, and the reader's line-numbered
 * errors. Two tests read src/test/resources/test.tsv relative to the working directory. The others
 * write small files into a JUnit temporary directory.
 */
package cgdp.recog.align;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cgdp.recog.organism.OrganismViewModel;
import cgdp.recog.util.MathUtil;
import cgdp.recog.util.Range;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on.
 */
class GlobalAlignRulesTest {

    @Test
    void aRangeAcrossTheOriginContainsWhatLiesBetweenItsEnds() {
        // The ends are given high first, as for a view across the origin. contains still checks
        // the plain span from 200 to 900, both ends included.
        Range range = new Range(900, 200);
        assertTrue(range.contains(200));
        assertTrue(range.contains(900));
        assertTrue(range.contains(500));
        assertFalse(range.contains(950));
        assertFalse(range.contains(100));
    }

    @Test
    void theScaleRoundsUpToTwoSignificantDigits() {
        // 4,641,652 rounds up to 4,700,000, an exact value stays the same, and 9,020 becomes
        // 9,100, the scale length the view tests rely on.
        assertEquals(4700000, MathUtil.getEfficientRound(4641652, 2));
        assertEquals(4700000, MathUtil.getEfficientRound(4700000, 2));
        assertEquals(9100, MathUtil.getEfficientRound(9020, 2));
    }

    @Test
    void aCircularViewRangeCrossesTheOriginAndALinearOneDoesNot() throws IOException {
        GlobalAlignReader reader = new GlobalAlignReader();
        GlobalAlign globalAlign = reader.read(new File("src/test/resources/test.tsv"));
        GlobalAlignViewModel viewModel = new GlobalAlignViewModel(globalAlign,
                new OrganismViewModel(reader.getOrganismList()));
        GlobalAlignPositionManager positionManager = viewModel.getGlobalAlignPositionManager();
        // Zoom 2 halves the view to 4,550 of the 9,100 scale bases, starting at 2,275.
        positionManager.zoom(2);
        // 円状ゲノムは原点を中央に置く: 始点2,275はA(9,020)では 2,275 - 40 - 4,510 から
        Range range = positionManager.getViewRange("A");
        // The start maps to 2,275 - 40 - 4,510 = -2,275, which wraps by A's length 9,020 to 6,745.
        // The end, 6,825, maps to 2,275, so X1 > X2 marks the crossing.
        assertEquals(6745, range.getX1());
        assertEquals(2275, range.getX2());
        // C is linear, so its window is the scale window itself: 2,275 to 2,275 + 4,550 = 6,825.
        range = positionManager.getViewRange("C");
        assertEquals(2275, range.getX1());
        assertEquals(6825, range.getX2());
    }

    @Test
    void aSecondChromosomeLiesOnItsStretchWhateverTheMainChromosomeTopology(@TempDir Path dir)
            throws IOException {
        Path file = dir.resolve("topology.tsv");
        // Two organisms with opposite topologies: LMC has a linear main chromosome and a circular
        // plasmid, and CML has a circular main chromosome and a linear plasmid. Each plasmid
        // carries one gene of cluster P1, so the single group holds both genes.
        Files.writeString(file, "organism\tLMC\tLinear main\norganism\tCML\tCircular main\n"
                + "chromosome\tLMC\tmain\t20000\tlinear\nchromosome\tLMC\tpC\t5000\tcircular\n"
                + "chromosome\tCML\tmain\t20000\tcircular\nchromosome\tCML\tpL\t5000\tlinear\n"
                + "gene\tLMC\tpC\tLM_p1\t1000\t2000\t+\tP1\tgene\n"
                + "gene\tCML\tpL\tCM_p1\t1000\t2000\t+\tP1\tgene\n");
        GlobalAlignReader reader = new GlobalAlignReader();
        GlobalAlignViewModel viewModel = new GlobalAlignViewModel(reader.read(file.toFile()),
                new OrganismViewModel(reader.getOrganismList()));
        // Called so that the view positions are worked out before they are read.
        viewModel.getGlobalAlignPositionManager().updateViewPosition();
        GlobalAlignGroup group = (GlobalAlignGroup) viewModel.getGlobalAlign()
                .getGlobalAlignGroupList().get(0);
        // LMC の pC は 20,000..25,000、CML の pL は 22,500..25,000 と折り返した 0..2,500
        double position = ((GlobalAlignElement) group.getAlignElementList("LMC").get(0))
                .getViewPosition();
        // The strict bounds also rule out a position left at 0 or one placed on the main
        // chromosome.
        assertTrue(position > 20000 && position < 25000, "LM_p1 " + position);
        position = ((GlobalAlignElement) group.getAlignElementList("CML").get(0)).getViewPosition();
        // On CML the plasmid's stretch crosses the wrap point, so the test accepts either side of
        // it.
        assertTrue(position > 22500 || position < 2500, "CM_p1 " + position);
    }

    @Test
    void theReaderNamesTheLineItCannotRead(@TempDir Path dir) throws IOException {
        // Each line fails in its own way: a length that is not a number, the undeclared organism
        // Z, a * direction that fails the regex, the unknown chromosome plasmid, and the unknown
        // record type genes.
        String[] badLines = {"chromosome\tA\tchr\t10x0\tlinear", "chromosome\tZ\tchr\t100\tlinear",
                "gene\tA\tchr\ta1\t1\t10\t*\tK1\tgene", "gene\tA\tplasmid\ta1\t1\t10\t+\tK1\tgene",
                "genes\tA"};
        for (int i = 0; i < badLines.length; i++) {
            Path file = dir.resolve("bad" + i + ".tsv");
            Files.writeString(file, "# bad\norganism\tA\tAlpha\nchromosome\tA\tchr\t100\tlinear\n"
                    + badLines[i] + "\n");
            IOException e = assertThrows(IOException.class,
                    () -> new GlobalAlignReader().read(file.toFile()));
            assertTrue(e.getMessage().contains("line 4"), e.getMessage());
        }
    }
}
