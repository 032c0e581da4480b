package torveria;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sequence engine of the typer: reads the scheme and the alleles, finds the place of an allele in
 * a genome through an index of the genome's words and aligns the found sequence to the allele.
 */
public class Lev {
    /**
     * Set by Lev(found, allele): identity in percent, the same as text with one decimal, and the
     * found sequence as aligned to the allele, with '-' where the alignment puts a gap into it.
     */
    double percent;
    String str_percent;
    String dna_out;
    /**
     * Index of the genome text built by HASH_dna_2: a word's code in the high 32 bits and its
     * place in the low 32 bits, sorted, so that the places of one word stand together. Words of
     * up to 16 letters fit.
     */
    long[] hash = new long[0];
    int hash_count = 0;
    int hash_word = 15;

    // Чтение таблицы: строка 0 - заголовок
    String[][] ReadFileArray(File file, String separator) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0) rows.add(line.split(separator, -1));
        }
        return rows.toArray(new String[0][]);
    }

    // Чтение fasta: [0] имя, [1] последовательность
    static String[][] ReadFastaArray(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        List<String[]> records = new ArrayList<String[]>();
        for (String record : text.split(">")) {
            String[] sequence = record.split("\n", 2);
            if (sequence.length > 1) records.add(new String[] {sequence[0].trim(), mDna(sequence[1])});
        }
        return records.toArray(new String[0][]);
    }

    // One line of DNA: white space and line breaks removed, upper case
    static String mDna(String text) {
        return text.replaceAll("\\s", "").toUpperCase();
    }

    // Aligned text back to plain DNA
    String mDNA2(String aligned) {
        return aligned.replace("-", "");
    }

    // Индекс слов генома
    void HASH_dna_2(String dna) {
        hash = new long[dna.length()];
        hash_count = 0;
        for (int i = 0; i + hash_word <= dna.length(); i++) {
            long code = WordCode(dna, i, hash_word);
            if (code >= 0) hash[hash_count++] = (code << 32) | i;
        }
        Arrays.sort(hash, 0, hash_count);
    }

    /**
     * The genome region of the allele, from flank letters before its place to flank letters after
     * its end, in the allele's direction. The place is the one on which most of the allele's
     * words agree, on either strand. "" when no word is found.
     */
    String PreFindHASH_2(String dna, String allele, int word, int flank) {
        if (word != hash_word) {
            hash_word = word;
            HASH_dna_2(dna);
        }
        // key: place * 2 + strand (0 forward, 1 reverse complement)
        Map<Integer, Integer> votes = new HashMap<Integer, Integer>();
        int best = 0;
        int bestKey = 0;
        for (int strand = 0; strand < 2; strand++) {
            String seq = strand == 0 ? allele : RevComp(allele);
            for (int j = 0; j + word <= seq.length(); j++) {
                long code = WordCode(seq, j, word);
                if (code < 0) continue;
                int k = Arrays.binarySearch(hash, 0, hash_count, code << 32);
                if (k < 0) k = -k - 1;
                for (; k < hash_count && (hash[k] >>> 32) == code; k++) {
                    int key = ((int) hash[k] - j) * 2 + strand;
                    int count = votes.getOrDefault(key, 0) + 1;
                    votes.put(key, count);
                    if (count > best) {
                        best = count;
                        bestKey = key;
                    }
                }
            }
        }
        if (best == 0) return "";
        int place = bestKey >> 1;
        String region = dna.substring(Math.max(0, place - flank), Math.min(dna.length(), place + allele.length() + flank));
        return (bestKey & 1) == 0 ? region : RevComp(region);
    }

    /**
     * The region from the best fit of the allele's first size letters to the end of the best fit
     * of its last size letters. A fit may differ in up to a quarter of its letters, or in none when
     * exact. "" when an end is not found or the two are out of order.
     */
    String BeginEndCompar(String region, String allele, int size, boolean exact) {
        int begin = BestFit(region, allele.substring(0, size), exact);
        int end = BestFit(region, allele.substring(allele.length() - size), exact);
        if (begin < 0 || end < begin) return "";
        return region.substring(begin, end + size);
    }

    // Levenshtein distance with the alignment traced back
    void Lev(String found, String allele) {
        int n = found.length();
        int m = allele.length();
        int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) d[i][0] = i;
        for (int j = 0; j <= m; j++) d[0][j] = j;
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                int sub = d[i - 1][j - 1] + (found.charAt(i - 1) == allele.charAt(j - 1) ? 0 : 1);
                d[i][j] = Math.min(sub, Math.min(d[i - 1][j], d[i][j - 1]) + 1);
            }
        }
        StringBuilder sb = new StringBuilder();
        int i = n;
        int j = m;
        while (i > 0 || j > 0) {
            if (i > 0 && j > 0 && d[i][j] == d[i - 1][j - 1] + (found.charAt(i - 1) == allele.charAt(j - 1) ? 0 : 1)) {
                sb.append(found.charAt(--i));
                j--;
            } else if (i > 0 && d[i][j] == d[i - 1][j] + 1) {
                // a letter of the found sequence that the allele lacks
                sb.append(found.charAt(--i));
            } else {
                // a letter of the allele that the found sequence lacks
                sb.append('-');
                j--;
            }
        }
        dna_out = sb.reverse().toString();
        percent = 100.0 * (1 - (double) d[n][m] / Math.max(n, m));
        str_percent = String.valueOf(Math.round(percent * 10) / 10.0);
    }

    // Code of the word at from, two bits a letter; -1 when it holds a letter other than ACGT
    private static long WordCode(String text, int from, int word) {
        long code = 0;
        for (int i = from; i < from + word; i++) {
            int letter = "ACGT".indexOf(text.charAt(i));
            if (letter < 0) return -1;
            code = (code << 2) | letter;
        }
        return code;
    }

    private static String RevComp(String dna) {
        StringBuilder sb = new StringBuilder(dna.length());
        for (int i = dna.length() - 1; i >= 0; i--) {
            int letter = "ACGT".indexOf(dna.charAt(i));
            sb.append(letter < 0 ? dna.charAt(i) : "TGCA".charAt(letter));
        }
        return sb.toString();
    }

    // Fewest differing letters wins; the first of equal fits is taken; -1 when none is allowed
    private static int BestFit(String region, String piece, boolean exact) {
        int best = -1;
        int bestDiff = exact ? 0 : piece.length() / 4;
        for (int i = 0; i + piece.length() <= region.length(); i++) {
            int diff = 0;
            for (int j = 0; j < piece.length() && diff <= bestDiff; j++) {
                if (region.charAt(i + j) != piece.charAt(j)) diff++;
            }
            if (diff < bestDiff || (best < 0 && diff == bestDiff)) {
                best = i;
                bestDiff = diff;
            }
        }
        return best;
    }
}
