/*
 * Checks the sequence engine on genomes of random ACGT letters from a fixed seed, so every run
 * plants and finds the same sequences. Found chains the index, the vote for the allele's place,
 * the cut between its ends and the alignment in the order that Lev's fields need. The other tests
 * call BeginEndCompar, Lev and the two readers directly, on cases traced by hand.
 */
package torveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LevTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Seventy letters outside ACGT: every word that touches them gets code -1 and is not indexed,
     * so they separate the planted sequences.
     */
    static final String STARS = "**********************************************************************";
    final Random random = new Random(17);

    String Dna(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append("ACGT".charAt(random.nextInt(4)));
        return sb.toString();
    }

    static String RevComp(String dna) {
        StringBuilder sb = new StringBuilder();
        for (int i = dna.length() - 1; i >= 0; i--) sb.append("TGCA".charAt("ACGT".indexOf(dna.charAt(i))));
        return sb.toString();
    }

    // The steps of Analyze for one gene: the found sequence, or "" when none is found
    static String Found(Lev lev, String genome, String allele) {
        // Needed because hash_word already starts at 15, so PreFindHASH_2 with word 15 builds no
        // index of its own and would search an empty one, or the previous genome's.
        lev.HASH_dna_2(genome);
        String region = lev.PreFindHASH_2(genome, allele, 15, 400);
        if (region.length() < 2) return "";
        // Non-exact ends of 40 letters may each differ in up to 40 / 4 = 10 letters.
        region = lev.BeginEndCompar(region, allele, 40, false);
        if (region.length() < 2) return "";
        lev.Lev(region, allele);
        return lev.mDNA2(lev.dna_out);
    }

    @Test
    public void exactAlleleIsFoundOnEitherStrandAndNextToTheRecordSeparator() {
        String forward = Dna(450);
        String reverse = Dna(480);
        String genome = STARS + forward + STARS + Dna(900) + RevComp(reverse) + Dna(700);
        Lev lev = new Lev();
        assertEquals(forward, Found(lev, genome, forward));
        assertEquals(100.0, lev.percent, 1e-9);
        // This allele is planted as its reverse complement, so it wins on strand 1 and the region
        // is turned back.
        assertEquals(reverse, Found(lev, genome, reverse));
        assertEquals(100.0, lev.percent, 1e-9);
    }

    @Test
    public void nearAlleleGetsItsIdentityAndAbsentGeneNothing() {
        String allele = Dna(200);
        char[] near = allele.toCharArray();
        // One substitution in 200 letters gives distance 1 and 100 * (1 - 1/200) = 99.5. The
        // alignment keeps the genome's letter, so Found returns near.
        near[90] = near[90] == 'A' ? 'C' : 'A';
        String genome = STARS + Dna(600) + RevComp(new String(near)) + Dna(600);
        Lev lev = new Lev();
        assertEquals(new String(near), Found(lev, genome, allele));
        assertEquals("99.5", lev.str_percent);
        // A fresh random allele is expected to share no 15-letter word with the genome, so no
        // place gets a vote.
        assertEquals("", lev.PreFindHASH_2(genome, Dna(300), 15, 400));
    }

    @Test
    public void BeginEndComparCutsTheRegionBetweenTheEnds() {
        String allele = Dna(120);
        String before = Dna(50);
        String after = Dna(50);
        char[] changed = allele.toCharArray();
        changed[5] = changed[5] == 'A' ? 'C' : 'A';
        Lev lev = new Lev();
        assertEquals(allele, lev.BeginEndCompar(before + allele + after, allele, 40, false));
        assertEquals(new String(changed), lev.BeginEndCompar(before + new String(changed) + after, allele, 40, false));
        // The change at 5 lies in the first 40 letters: 1 difference passes the non-exact limit of
        // 10, but exact allows none, so no beginning is found.
        assertEquals("", lev.BeginEndCompar(before + new String(changed) + after, allele, 40, true));
        // the end is found before the beginning
        assertEquals("", lev.BeginEndCompar(allele.substring(80) + before + allele.substring(0, 40), allele, 40, false));
        assertEquals("", lev.BeginEndCompar(Dna(300), allele, 40, false));
    }

    @Test
    public void LevAlignsASmallKnownPair() {
        Lev lev = new Lev();
        // One inserted T gives distance 1 and 100 * (1 - 1/9) = 88.89, rounded to 88.9. The
        // alignment has 9 places, one of them '-'.
        lev.Lev("ACGTACGT", "ACGTTACGT");
        assertEquals(100.0 * 8 / 9, lev.percent, 1e-9);
        assertEquals("88.9", lev.str_percent);
        assertEquals(9, lev.dna_out.length());
        assertEquals("ACGTACGT", lev.mDNA2(lev.dna_out));
        // An extra T and A for T give distance 2 and 100 * (1 - 2/9) = 77.8. No allele letter is
        // missing, so no '-' appears.
        lev.Lev("ACGTTACGA", "ACGTACGT");
        assertEquals("77.8", lev.str_percent);
        assertEquals("ACGTTACGA", lev.dna_out);
    }

    @Test
    public void readersTakeMultiLineCrlfFiles() throws Exception {
        File fasta = tmp.newFile("gene.fas");
        // mDna strips the spaces and CRs and upper-cases the letters, and trim removes the CR from
        // the name. The empty piece before the first '>' is skipped.
        Files.write(fasta.toPath(), ">gene_1\r\nacgt AC\r\nGT\r\n\r\n>gene_2\r\nGG\r\n".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(new String[][] {{"gene_1", "ACGTACGT"}, {"gene_2", "GG"}}, Lev.ReadFastaArray(fasta));
        File table = tmp.newFile("scheme.txt");
        // The blank line is dropped, and the -1 limit keeps the empty field after the last tab.
        Files.write(table.toPath(), "ST\tgene\tcc\r\n\r\n1\t2\t\r\n".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(new String[][] {{"ST", "gene", "cc"}, {"1", "2", ""}}, new Lev().ReadFileArray(table, "\t"));
    }
}
