/*
 * Drives the typer's window from the test thread the way a user does: it finds controls by type,
 * clicks start, answers the file dialog, then reads the result file and the settings file the run
 * leaves behind. Genomes are written as multi-line CRLF FASTA built from alleles of the example
 * scheme between random flanks, so the expected types follow from which allele is planted where.
 * Waits poll with sleeps under upper limits. The second test builds a broken scheme folder and
 * removes it afterwards.
 */
package torveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The window as the user drives it; needs a display (xvfb-run). */
public class frmMLSTTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Random random = new Random(23);

    /**
     * Searches depth first in component order, so the first match wins. Returns null when there is
     * none.
     */
    static <T extends Component> T Find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) return type.cast(c);
            if (c instanceof Container) {
                T found = Find((Container) c, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Looks for the file chooser inside any showing JDialog. Returns null while no dialog is up.
     */
    static JFileChooser Chooser() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) return Find(((JDialog) w).getContentPane(), JFileChooser.class);
        }
        return null;
    }

    // Clicks start in the background mode and picks the files in the dialog
    static void Run(JButton start, File... files) throws Exception {
        // invokeLater rather than invokeAndWait: doClick does not return while the dialog it opens
        // is modal, so waiting on it would leave nobody here to make the selection.
        SwingUtilities.invokeLater(start::doClick);
        JFileChooser chooser = null;
        // Polls every 100 ms for up to 20 s.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(100);
            chooser = Chooser();
        }
        JFileChooser dialog = chooser;
        // Selection and approval run on the event thread because the chooser is a Swing component.
        SwingUtilities.invokeAndWait(() -> {
            dialog.setSelectedFiles(files);
            dialog.approveSelection();
        });
    }

    String Flank(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append("ACGT".charAt(random.nextInt(4)));
        return sb.toString();
    }

    static String Allele(String gene, int number) throws Exception {
        // Numbers are 1-based, so allele 1 is record 0; [1] is the sequence.
        return Lev.ReadFastaArray(new File("data/schemes/example/" + gene + ".fas"))[number - 1][1];
    }

    // Records of 70 letters a line, CRLF
    File Genome(String name, String... records) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < records.length; r++) {
            sb.append(">contig").append(r).append("\r\n");
            for (int i = 0; i < records[r].length(); i += 70) sb.append(records[r], i, Math.min(i + 70, records[r].length())).append("\r\n");
        }
        File file = tmp.newFile(name);
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    @Test
    public void typesGenomesThroughTheWindow() throws Exception {
        String geneA = Allele("geneA", 1);
        // The letter at 100 is swapped, so g2 holds a geneA that differs from allele 1 by one
        // letter.
        String changedA = geneA.substring(0, 100) + (geneA.charAt(100) == 'A' ? 'C' : 'A') + geneA.substring(101);
        File[] genomes = {
            Genome("g1.fasta", Flank(900) + Allele("geneA", 2) + Flank(700) + LevTest.RevComp(Allele("geneB", 2)) + Flank(300),
                    Allele("geneC", 3) + Flank(1000)),
            Genome("g2.fa", Flank(500) + changedA + Flank(800) + Allele("geneB", 1) + Flank(600)) };
        // a first start writes the settings file anew
        new File("TorveRia.ini").delete();
        frmMLST[] form = new frmMLST[1];
        // The window is built on the event thread.
        SwingUtilities.invokeAndWait(() -> form[0] = new frmMLST());
        Find(form[0].getContentPane(), JComboBox.class).setSelectedItem("example");
        Find(form[0].getContentPane(), JTextField.class).setText("job");
        JButton start = Find(form[0].getContentPane(), JButton.class);
        // the worker leaves the window to the event thread
        boolean[] offEDT = new boolean[1];
        // Flags any component marked for repaint from a thread other than the event thread while
        // the run goes on. The assertion below expects none.
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                if (!SwingUtilities.isEventDispatchThread()) offEDT[0] = true;
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        Run(start, genomes);
        JTextArea rez = Find(form[0].getContentPane(), JTextArea.class);
        // Waits up to 30 s for the finishing word in the results area.
        for (int i = 0; i < 300 && !rez.getText().contains("Готово"); i++) Thread.sleep(100);
        RepaintManager.setCurrentManager(null);
        assertFalse(offEDT[0]);

        // The result file takes its name from the text field and sits in the folder of the picked
        // genomes.
        List<String> rows = Files.readAllLines(new File(tmp.getRoot(), "job.txt").toPath(), StandardCharsets.UTF_8);
        assertEquals("Файл\tST\tgeneA\tgeneB\tgeneC\t", rows.get(0));
        assertEquals("g1\t3\t2\t2\t3", rows.get(1));
        // geneA is new at 99.5%, geneB is allele 1 and geneC is absent, so the ST stays undefined.
        assertEquals("g2\tundefined\tnew-99.5%\t1\tnone", rows.get(2));
        assertTrue(start.isEnabled());
        Properties ini = new Properties();
        try (InputStream is = new FileInputStream("TorveRia.ini")) {
            ini.load(is);
        }
        // The settings file, deleted before the window opened, now holds only fasta_dir: the
        // folder the genomes came from.
        assertEquals(Collections.singleton("fasta_dir"), ini.stringPropertyNames());
        assertEquals(tmp.getRoot().getCanonicalFile(), new File(ini.getProperty("fasta_dir")).getCanonicalFile());

        // a genome that can't be read is reported and the button comes back
        Run(start, new File(tmp.getRoot(), "missing.fasta"));
        for (int i = 0; i < 300 && !start.isEnabled(); i++) Thread.sleep(100);
        assertTrue(rez.getText().contains("Error: java.io.FileNotFoundException"));
        assertTrue(start.isEnabled());
        form[0].dispose();
    }

    @Test
    public void schemeGeneWithoutAllelesStopsBeforeTheDialog() throws Exception {
        File species = new File("data/schemes/test-broken-scheme");
        try {
            species.mkdirs();
            Files.copy(new File("data/schemes/example/geneA.fas").toPath(), new File(species, "geneA.fas").toPath());
            // The scheme names geneX, but only geneA.fas is copied into the folder.
            Files.write(new File(species, "scheme.txt").toPath(), "ST\tgeneA\tgeneX\tclonal_complex\n1\t1\t1\tCC1\n".getBytes(StandardCharsets.UTF_8));
            frmMLST[] form = new frmMLST[1];
            SwingUtilities.invokeAndWait(() -> form[0] = new frmMLST());
            Find(form[0].getContentPane(), JComboBox.class).setSelectedItem("test-broken-scheme");
            // Отладка: the analysis runs on the event thread, so the click returns when it ends
            Find(form[0].getContentPane(), JCheckBox.class).setSelected(true);
            JButton start = Find(form[0].getContentPane(), JButton.class);
            SwingUtilities.invokeAndWait(start::doClick);
            assertTrue(Find(form[0].getContentPane(), JTextArea.class).getText().contains("Error in scheme list: geneX"));
            assertTrue(start.isEnabled());
            // The scheme error stops the run before any file dialog opens.
            assertNull(Chooser());
            form[0].dispose();
        } finally {
            // Removes the folder even when an assertion fails.
            for (File f : species.listFiles()) f.delete();
            species.delete();
        }
    }
}
