package cytetro.circuit.activities;

import static cytetro.circuit.activities.MainActivityTest.ecran;
import static cytetro.circuit.activities.Outils.attendre;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Fait la part de l'appareil : démarre MainActivity avec l'adresse -Durl=..., attend le résultat à
 * l'écran, puis imprime l'écran et le journal de l'application. Hors de la suite de tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    @Test
    public void lancer() throws Exception {
        String url = System.getProperty("url");
        Intent intent = new Intent(Intent.ACTION_VIEW, url == null || url.isEmpty() ? null : Uri.parse(url));
        MainActivity activite = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // Le résultat remplace la progression (« nom : n % ») et l'annonce du téléchargement
        attendre(() -> {
            String texte = ecran(activite).getText().toString();
            return !texte.startsWith("Téléchargement de ") && !texte.endsWith(" %");
        });
        System.out.println("Écran : " + ecran(activite).getText());
        for (ShadowLog.LogItem ligne : ShadowLog.getLogs()) {
            System.out.println(ligne.tag + " : " + ligne.msg);
        }
    }
}
