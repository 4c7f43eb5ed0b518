package cytetro.circuit.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Ce que les tests et le Lanceur partagent : un serveur local, l'attente bornée, une archive. */
public class Outils {

    /** Un port libre sur 127.0.0.1 */
    public static final InetSocketAddress LOCAL = new InetSocketAddress("127.0.0.1", 0);

    /** Sert contenus (chemin → octets), 404 pour le reste, et note chaque chemin demandé. */
    public static HttpServer servir(HttpServer serveur, Map<String, byte[]> contenus, List<String> requetes) {
        serveur.createContext("/", echange -> {
            String chemin = echange.getRequestURI().getPath();
            requetes.add(chemin);
            byte[] corps = contenus.get(chemin);
            if (corps == null) {
                echange.sendResponseHeaders(404, -1);
            } else {
                echange.sendResponseHeaders(200, corps.length);
                try (OutputStream sortie = echange.getResponseBody()) {
                    sortie.write(corps);
                }
            }
            echange.close();
        });
        serveur.start();
        return serveur;
    }

    /** Fait tourner le fil principal jusqu'à ce que la condition soit vraie, 30 s au plus. */
    public static boolean attendre(BooleanSupplier condition) throws InterruptedException {
        long fin = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /** Une archive zip, en paires nom d'entrée, texte (null pour un dossier). */
    public static byte[] zip(String... entrees) throws IOException {
        ByteArrayOutputStream octets = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(octets)) {
            for (int i = 0; i < entrees.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entrees[i]));
                if (entrees[i + 1] != null) {
                    zip.write(entrees[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
        return octets.toByteArray();
    }
}
