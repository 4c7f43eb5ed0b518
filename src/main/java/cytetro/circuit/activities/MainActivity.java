/*
 * Takes the address carried as the Intent data, queues it with the DownloadManager singleton, and
 * reports the outcome on a single TextView. The activity registers itself as the listener before
 * queuing. Progress and completion therefore come back through onDownloadProgressChange and
 * onFileDownloaded, and a finished .zip is then extracted on a new thread. All screen updates go
 * through afficher, which posts them to the UI thread. Each lifecycle callback sends one
 * statistics event tagged with TAG.
 */
package cytetro.circuit.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import cytetro.circuit.activities.statistiques.StatistiquesManager;
import cytetro.circuit.activities.telechargement.DownloadManager;
import cytetro.circuit.activities.telechargement.FileDownload;
import cytetro.circuit.activities.unzip.Dezippeur;

/**
 * Écran de lancement : télécharge le fichier dont l'adresse est la donnée de l'Intent, dézippe
 * une archive .zip, et affiche la progression puis le résultat.
 */
public class MainActivity extends Activity implements DownloadManager.DownloadManagerListener {

    private static final String TAG = "MainActivity";

    private StatistiquesManager statistiques;
    private TextView ecran;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ecran = new TextView(this);
        setContentView(ecran);

        // Built before the early return below, because onResume, onPause and onDestroy use it even
        // when no address was given.
        statistiques = new StatistiquesManager(this);
        statistiques.envoieStat(StatistiquesManager.STATS_DEMARRER, TAG);

        Uri adresse = getIntent().getData();
        if (adresse == null) {
            ecran.setText("Aucune adresse de fichier à télécharger");
            return;
        }
        ecran.setText("Téléchargement de " + adresse);
        DownloadManager.getInstance().setListener(this);
        // The folder string ends with '/' so it can be joined directly to the name. For an address
        // ending in /carte.zip, the file is saved as <filesDir>/carte.zip.
        DownloadManager.getInstance().download(
                new FileDownload(adresse.toString(), getFilesDir() + "/", adresse.getLastPathSegment()), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        statistiques.envoieStat(StatistiquesManager.STATS_PREMIER_PLAN, TAG);
    }

    @Override
    protected void onPause() {
        statistiques.envoieStat(StatistiquesManager.STATS_ARRIERE_PLAN, TAG);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        statistiques.envoieStat(StatistiquesManager.STATS_QUITTER, TAG);
        super.onDestroy();
    }

    @Override
    public void onFileDownloaded(boolean status, FileDownload fd) {
        final String chemin = fd.getFolderPath() + fd.getFileName();
        // A failed download is reported as a failure even for a .zip; only a successful one leads
        // to extraction.
        if (!status) {
            afficher("Échec du téléchargement de " + fd.getUrl());
        } else if (chemin.endsWith(".zip")) {
            // L'extraction se fait hors du fil de l'interface
            new Thread(() -> {
                try {
                    afficher("Extrait dans " + Dezippeur.unZip(chemin));
                } catch (Dezippeur.UnziperException e) {
                    afficher("Échec de l'extraction de " + chemin);
                }
            }).start();
        } else {
            afficher("Téléchargé : " + chemin);
        }
    }

    @Override
    public void onDownloadProgressChange(FileDownload fd, int percentage) {
        afficher(fd.getFileName() + " : " + percentage + " %");
    }

    /** L'extraction rappelle depuis son propre fil : l'écran est mis à jour sur le fil de l'interface */
    private void afficher(final String texte) {
        runOnUiThread(() -> ecran.setText(texte));
    }
}
