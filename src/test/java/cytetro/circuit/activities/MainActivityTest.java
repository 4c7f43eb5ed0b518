/*
 * Runs MainActivity under Robolectric against a local HTTP server. One test follows the whole path
 * from the Intent address through download and extraction to the screen text; the other checks the
 * message shown when the Intent has no address. Download callbacks and extraction run off the main
 * thread, so checks wait with attendre, which idles the main looper until the posted screen update
 * has run.
 */
package cytetro.circuit.activities;

import static cytetro.circuit.activities.Outils.LOCAL;
import static cytetro.circuit.activities.Outils.attendre;
import static cytetro.circuit.activities.Outils.servir;
import static cytetro.circuit.activities.Outils.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import cytetro.circuit.activities.statistiques.StatistiquesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Le TextView qui fait l'écran de l'activité */
    public static TextView ecran(MainActivity activite) {
        // setContentView makes the TextView the first child of the android.R.id.content container,
        // so child 0 is the screen.
        return (TextView) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void telechargeEtDezippeLAdresseRecue() throws Exception {
        // Port 0 lets the system pick a free port. The server answers /carte.zip with an archive
        // holding plan/etape.txt and returns 404 for any other path.
        HttpServer serveur = servir(HttpServer.create(LOCAL, 0),
                Collections.singletonMap("/carte.zip", zip("plan/etape.txt", "départ")), new ArrayList<>());
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://127.0.0.1:" + serveur.getAddress().getPort() + "/carte.zip"));
            MainActivity activite = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            String dossier = activite.getFilesDir() + "/carte/";

            // Waiting on the prefix lets progress lines such as "carte.zip : 40 %" go by before
            // the exact text is compared.
            assertTrue(attendre(() -> ecran(activite).getText().toString().startsWith("Extrait dans")));
            assertEquals("Extrait dans " + dossier, ecran(activite).getText().toString());
            assertEquals("départ", new String(Files.readAllBytes(new File(dossier, "plan/etape.txt").toPath()), "UTF-8"));
            // Index 0 is the first hit under the GoogleAnalytics tag, which onCreate sends before
            // onResume.
            assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg.contains(StatistiquesManager.STATS_DEMARRER));
        } finally {
            serveur.stop(0);
        }
    }

    @Test
    public void sansAdresseLeDit() {
        MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Aucune adresse de fichier à télécharger", ecran(activite).getText().toString());
    }
}
