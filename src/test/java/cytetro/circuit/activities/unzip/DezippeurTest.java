/*
 * Builds small archives in a temporary folder and runs Dezippeur.unZip on them directly. The tests
 * check that entries go to a folder beside the archive, named after it without .zip, with nested
 * paths, backslash names and directory entries recreated. An entry escaping that folder must make
 * unZip throw and leave nothing behind, and cancelling mid-extraction must remove the folder.
 * Cancellation is triggered from the log stream, so it depends on the message Dezippeur logs for a
 * directory entry.
 */
package cytetro.circuit.activities.unzip;

import static cytetro.circuit.activities.Outils.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DezippeurTest {

    @Rule
    public TemporaryFolder temporaire = new TemporaryFolder();

    @After
    public void retablirLeJournal() {
        // ShadowLog.stream is static; resetting it keeps the cancelling stream out of later tests.
        ShadowLog.stream = null;
    }

    private String archive(String nom, String... entrees) throws IOException {
        File fichier = new File(temporaire.getRoot(), nom);
        Files.write(fichier.toPath(), zip(entrees));
        return fichier.getPath();
    }

    private String lire(String chemin) throws IOException {
        return new String(Files.readAllBytes(new File(temporaire.getRoot(), chemin).toPath()), "UTF-8");
    }

    @Test
    public void extraitDansLeDossierVoisinNommeDApresLArchive() throws Exception {
        // Entries are given in name/text pairs: "vide/" with null is a directory, and "d\\e.txt"
        // uses a backslash that is expected to become a path separator.
        String chemin = archive("carte.zip", "vide/", null, "a/b/c.txt", "profond", "d\\e.txt", "oblique");

        String dossier = Dezippeur.unZip(chemin);

        assertEquals(temporaire.getRoot() + "/carte/", dossier);
        assertEquals("profond", lire("carte/a/b/c.txt"));
        assertEquals("oblique", lire("carte/d/e.txt"));
        assertTrue(new File(dossier, "vide").isDirectory());
    }

    @Test
    public void uneEntreeQuiSortDuDossierEstRefusee() throws Exception {
        String chemin = archive("piege.zip", "ok.txt", "ok", "../dehors.txt", "dehors");

        try {
            Dezippeur.unZip(chemin);
            fail("UnziperException attendue");
        } catch (Dezippeur.UnziperException attendue) {
            // The rejection must also undo partial work: ok.txt comes before the bad entry, yet no
            // piege folder may remain.
            assertFalse(new File(temporaire.getRoot(), "piege").exists());
            assertFalse(new File(temporaire.getRoot(), "dehors.txt").exists());
        }
    }

    @Test
    public void annulerPendantLExtractionNeLaisseAucunDossier() throws Exception {
        String chemin = archive("annule.zip", "a/", null, "a/b.txt", "b");
        // Annule au moment où le Dezippeur journalise le dossier « a/ », en pleine extraction
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String ligne) {
                if (ligne.contains("est un dossier")) {
                    Dezippeur.cancel();
                }
            }
        };

        Dezippeur.unZip(chemin);

        assertFalse(new File(temporaire.getRoot(), "annule").exists());
    }
}
