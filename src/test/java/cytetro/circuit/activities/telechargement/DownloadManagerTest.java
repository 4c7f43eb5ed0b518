/*
 * Exercises downloading against local HTTP and HTTPS servers on free ports. One test queues four
 * files through the DownloadManager singleton and checks four things: results arrive in queue
 * order, a 404 reports failure, a file already on disk counts as done without a request, and the
 * bytes land intact. The other tests start a Downloader directly on the thread pool and count its
 * callbacks on latches. They check that cancelling mid-transfer deletes the partial file and
 * reports a single error on the main thread, and that a server with a self-signed certificate is
 * refused before any request reaches it.
 */
package cytetro.circuit.activities.telechargement;

import static cytetro.circuit.activities.Outils.LOCAL;
import static cytetro.circuit.activities.Outils.attendre;
import static cytetro.circuit.activities.Outils.servir;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder temporaire = new TemporaryFolder();

    private final Map<String, byte[]> contenus = new HashMap<>();
    /**
     * Synchronized because the server's handler thread appends to it while the test thread reads
     * it.
     */
    private final List<String> requetes = Collections.synchronizedList(new ArrayList<>());
    private HttpServer serveur;
    /** Vrai dès qu'un rappel du Downloader arrive hors du fil principal */
    private volatile boolean horsDuFilPrincipal;

    /**
     * Each test may start its own server; stopping it here frees the port even when an assertion
     * has failed.
     */
    @After
    public void arreter() {
        if (serveur != null) {
            serveur.stop(0);
        }
    }

    private String adresse(HttpServer serveur, String protocole) {
        return protocole + "://127.0.0.1:" + serveur.getAddress().getPort() + "/";
    }

    @Test
    public void laFileDAttenteRapporteChaqueFichierDansLOrdre() throws Exception {
        // 300,000 bytes from the fixed seed 7, so a failing comparison gives the same content on
        // every run.
        byte[] gros = new byte[300_000];
        new Random(7).nextBytes(gros);
        contenus.put("/a.bin", gros);
        contenus.put("/c.txt", "c".getBytes());
        serveur = servir(HttpServer.create(LOCAL, 0), contenus, requetes);
        String dossier = temporaire.getRoot() + "/";
        // d.txt exists before the run and the server has no content for it; the test expects it
        // reported as a success and never requested.
        Files.write(new File(dossier + "d.txt").toPath(), "déjà là".getBytes());

        List<String> resultats = Collections.synchronizedList(new ArrayList<>());
        List<Integer> progres = Collections.synchronizedList(new ArrayList<>());
        DownloadManager.getInstance().setListener(new DownloadManager.DownloadManagerListener() {
            @Override
            public void onFileDownloaded(boolean status, FileDownload fd) {
                resultats.add(fd.getFileName() + "=" + status);
            }

            @Override
            public void onDownloadProgressChange(FileDownload fd, int percentage) {
                progres.add(percentage);
            }
        });
        // b.bin has no entry in contenus, so the server answers it with 404.
        for (String nom : new String[]{"a.bin", "b.bin", "c.txt", "d.txt"}) {
            DownloadManager.getInstance().download(new FileDownload(adresse(serveur, "http") + nom, dossier, nom), null);
        }

        assertTrue(attendre(() -> resultats.size() == 4));
        assertEquals(Arrays.asList("a.bin=true", "b.bin=false", "c.txt=true", "d.txt=true"), resultats);
        assertArrayEquals(gros, Files.readAllBytes(new File(dossier + "a.bin").toPath()));
        assertArrayEquals("c".getBytes(), Files.readAllBytes(new File(dossier + "c.txt").toPath()));
        assertFalse(progres.isEmpty());
        // The order of paths seen by the server also pins that requests follow the order of the
        // queue.
        assertEquals(Arrays.asList("/a.bin", "/b.bin", "/c.txt"), requetes);
    }

    /** Un Downloader lancé seul, qui compte ses rappels */
    private Downloader lancer(String url, String nom, CountDownLatch enCours, CountDownLatch erreur) {
        // Bypasses DownloadManager so the test holds the task itself and can cancel it.
        Downloader down = new Downloader(url, temporaire.getRoot() + "/", nom, null);
        down.setTelechargementListener(new DownloadListener() {
            @Override
            public void onPreDownload() {
            }

            @Override
            public void onPostDownload(String fileName) {
            }

            @Override
            public void onDownloadStatChange(int percentage) {
                // Compound or keeps the flag set once any callback has run on another thread.
                horsDuFilPrincipal |= Looper.myLooper() != Looper.getMainLooper();
                enCours.countDown();
            }

            @Override
            public void onDownloadError(String fileName) {
                horsDuFilPrincipal |= Looper.myLooper() != Looper.getMainLooper();
                erreur.countDown();
            }
        });
        // Runs the task off the main thread, which stays free to idle the looper in attendre.
        down.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return down;
    }

    @Test
    public void annulerEnCoursSupprimeLeFichierPartielEtRapporteLErreur() throws Exception {
        CountDownLatch reprise = new CountDownLatch(1);
        serveur = servir(HttpServer.create(LOCAL, 0), contenus, requetes);
        // HttpServer routes a request to the longest matching context path, so this one takes
        // precedence over the catch-all '/' set up by servir.
        serveur.createContext("/lent.bin", echange -> {
            // 10 Mo annoncés : un rappel de progression toutes les 11 lectures, l'annulation
            // tombe donc entre deux rappels, pendant l'écriture
            echange.sendResponseHeaders(200, 10_485_760);
            OutputStream sortie = echange.getResponseBody();
            // The first 130,000 bytes are flushed so that the client already has a partial file
            // and a progress callback while this handler blocks on reprise.
            sortie.write(new byte[130_000]);
            sortie.flush();
            try {
                reprise.await(30, SECONDS);
                sortie.write(new byte[900_000]);
            } catch (InterruptedException | IOException e) {
                // le client a pu fermer la connexion
            }
            echange.close();
        });
        CountDownLatch enCours = new CountDownLatch(1);
        // The latch starts at 2 so that a second error report would drop it to 0; the test expects
        // it to stop at 1.
        CountDownLatch erreur = new CountDownLatch(2);
        Downloader down = lancer(adresse(serveur, "http") + "lent.bin", "lent.bin", enCours, erreur);

        assertTrue(attendre(() -> enCours.getCount() == 0));
        File partiel = new File(temporaire.getRoot(), "lent.bin");
        assertTrue(partiel.exists());
        // The task is cancelled while the handler still holds back data. Releasing the handler
        // afterwards means the worker is not left waiting on the socket.
        down.cancel();
        reprise.countDown();

        assertTrue(attendre(() -> down.getStatus() == AsyncTask.Status.FINISHED && !partiel.exists()));
        // Une seule erreur, rapportée sur le fil principal comme les autres rappels
        assertEquals(1, erreur.getCount());
        assertFalse(horsDuFilPrincipal);
    }

    @Test
    public void unCertificatAutoSigneEstRefuse() throws Exception {
        char[] motDePasse = "autosigne".toCharArray();
        // The server presents the key and certificate from autosigne.p12, and the client is
        // expected to reject that certificate during the handshake.
        KeyStore cles = KeyStore.getInstance("PKCS12");
        cles.load(getClass().getResourceAsStream("/autosigne.p12"), motDePasse);
        KeyManagerFactory gestionnaire = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gestionnaire.init(cles, motDePasse);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(gestionnaire.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(LOCAL, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        contenus.put("/secret.txt", "secret".getBytes());
        serveur = servir(https, contenus, requetes);
        CountDownLatch erreur = new CountDownLatch(1);
        lancer(adresse(serveur, "https") + "secret.txt", "secret.txt", new CountDownLatch(1), erreur);

        assertTrue(attendre(() -> erreur.getCount() == 0));
        // Rien du serveur refusé n'arrive sur le disque
        assertEquals(0, new File(temporaire.getRoot(), "secret.txt").length());
        // No request reached the handler, which shows the refusal happened during the TLS
        // handshake.
        assertTrue(requetes.isEmpty());
    }
}
