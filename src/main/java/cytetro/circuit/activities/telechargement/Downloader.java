/*
 * Downloads one URL into a file on a background thread and reports start, progress, success and
 * failure to a DownloadListener. doInBackground opens an HTTP or HTTPS connection and streams the
 * body in 10 KB reads to folderPath plus fileName. It publishes percentages computed from the
 * Content-Length, which onProgressUpdate forwards on the main thread. Failures are posted to the
 * main thread through a Handler and set isFailed, so onPostExecute does not also report success.
 * cancel() sets a volatile flag read by the loop, interrupts the task and closes the file, after
 * which the partial file is deleted and an error is posted.
 */
package cytetro.circuit.activities.telechargement;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Downloader extends AsyncTask<Object, Integer, Long> {

    public static String folderPath;
    private String fileName;
    private String url;
    private DownloadListener listener;
    private float size = 0;
    private float progress;
    private FileOutputStream fos;

    private volatile boolean isCancel = false;
    private boolean isFailed = false;

    private static String TAG = "Downloader";

    private Context mon_context;

    /** Les erreurs sont rapportées sur le fil principal, comme la progression et le résultat */
    private final Handler filPrincipal = new Handler(Looper.getMainLooper());

    /**
     * Sets the static folderPath, so the most recently constructed Downloader decides the folder
     * that every instance writes to and reports, since paths are rebuilt from it each time they
     * are used.
     */
    public Downloader(String url, String folderPath, String fileName, Context context){
        this.url = url;
        this.fileName = fileName;
        this.mon_context = context;
        Downloader.folderPath = folderPath;
    }

    /** Gestionnaire de confiance X509 par défaut du système */
    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        // Passing a null KeyStore to init makes the factory load the system's default trusted
        // certificates; the first X509TrustManager it offers is returned, else a
        // CertificateException is thrown.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new CertificateException("Aucun gestionnaire de confiance X509");
    }

    @Override
    protected Long doInBackground(Object[] param) {
        // Gestionnaire de confiance pour les connexions HTTPS
        TrustManager[] trustCheacker = new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException{
                Log.d(TAG,"check client");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                Log.d(TAG,"check server");
                // On délègue la vérification au gestionnaire de confiance du système.
                try {
                    // A fresh default trust manager is built on each check; its
                    // CertificateException is rethrown as is, and any other security failure while
                    // building it is wrapped in one so the handshake fails.
                    defaultTrustManager().checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    throw e;
                } catch (GeneralSecurityException e) {
                    throw new CertificateException(e);
                }
            }


            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }};

        URLConnection urlConnection;
        try {
            // On corrige les espaces pour les %20
            url = url.replaceAll(" ", "%20");
            // The local URL named url shadows the field, so this.url reads the string with spaces
            // already replaced, e.g. "a b.zip" becomes "a%20b.zip".
            URL url = new URL(this.url);

            if (this.url.startsWith("https")) {
                try {
                    SSLContext sc = SSLContext.getInstance("SSL");
                    sc.init(null, trustCheacker, new SecureRandom());
                    // This replaces the factory for every HttpsURLConnection opened afterwards in
                    // the process, not only this one; if the setup throws, the stack trace is
                    // printed and the previous default factory stays.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }


            // getContentLength gives -1 when the server sends no length, and percentages computed
            // from size then come out negative.
            size = urlConnection.getContentLength();
            long debut;
            debut =  System.currentTimeMillis();
            Log.d("DownloadManager", "download begining");
            Log.d("DownloadManager", "download url:" + url);
            Log.d("DownloadManager", "downloaded file name:" + fileName);
            File outputFile = new File(folderPath + fileName);
            // If the path has no parent folder, getParentFile returns null and the
            // NullPointerException is handled below as a failure with size set to -1.
            outputFile.getParentFile().mkdirs();
            if (outputFile.exists()) {
                outputFile.delete();
            }
            outputFile.createNewFile();
            InputStream input = urlConnection.getInputStream();
            fos = new FileOutputStream(outputFile);
            // bufferizing
            BufferedInputStream bis = new BufferedInputStream(input, 1024 * 10);
            byte[] datas = new byte[1024 * 10];
            int current = 0;
            progress = 0;
            int listenerActionTime = 100; // nombre de lectures entre deux rappels au listener
            try {
                // Aims at about 100 reports per file: a 10,485,760-byte body gives 10485760 / 100
                // / 10240 = 10.24, kept as 10. An unknown length of -1 gives 0, so a report
                // follows every read.
                listenerActionTime = (int) (size / 100 / (1024 * 10));
            } catch (Exception e) {
            }
            int n = 0;


            // Each pass writes what the previous read returned (nothing on the first pass, when
            // current is 0) and then reads again, so the loop ends as soon as read returns -1
            // without writing it.
            while (current != -1) {
                fos.write(datas, 0, current);
                current = bis.read(datas, 0, 1024 * 10);

                if (n > listenerActionTime) {
                    // Progress is estimated as n times the size of the latest read, assuming each
                    // read since the last report returned as much.
                    progress += (n * current);
                    float percent = progress / size * 100;
                    n = 0;
                    publishProgress((int) percent);
                    // The flag is only checked at a report, so stopping can take up to
                    // listenerActionTime more reads.
                    if (isCancel) {
                        isFailed = true;
                        current = -1;
                    }

                }
                n++;
            }
            Log.d("DownloadManager", "download ready in" + ((System.currentTimeMillis() - debut) / 1000) + " sec");
            input.close();


        } catch (java.io.FileNotFoundException ioe) {
            // getSize() then returns -1 for this failure; the IOException branch below leaves size
            // at the Content-Length.
            size = -1;
            // A cancel's error is reported once, by the cancel block below.
            if (listener != null && !isCancel) {
                isFailed = true;
                filPrincipal.post(() -> listener.onDownloadError(fileName));
            }
        } catch (IOException ioe) {
            Log.d("DownloadManager", "Error: " + ioe);
            if (listener != null && !isCancel) {
                isFailed = true;
                filPrincipal.post(() -> listener.onDownloadError(fileName));
            }
        } catch (NullPointerException npe) {
            size = -1;
            if (listener != null && !isCancel) {
                isFailed = true;
                filPrincipal.post(() -> listener.onDownloadError(fileName));
            }
        } finally {
            try {
                if (fos != null) {
                    // Runs on every path, including errors; if cancel() already cleared fos,
                    // nothing is closed here.
                    fos.flush();
                    fos.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }// end try

        // On cancel the partial file is removed and the error is posted here rather than in the
        // catch blocks above.
        if(isCancel){
            File f = new File(folderPath + fileName);
            if(f.exists()){
                f.delete();
            }
            if(listener != null) {
                filPrincipal.post(() -> listener.onDownloadError(fileName));
            }
        }

        // The returned value is ignored; onPostExecute decides success from isFailed alone.
        return 100l;

    }

    @Override
    protected void onPreExecute() {
        if (listener != null) listener.onPreDownload();
    }

    @Override
    protected void onProgressUpdate(Integer... percent) {
        if (listener != null) listener.onDownloadStatChange(percent[0]);
    }

    @Override
    protected void onPostExecute(Long result) {
        // AsyncTask does not call onPostExecute for a task cancelled with cancel(true), so a
        // cancel is reported only through the error posted in doInBackground.
        if (listener != null && !isFailed){
            listener.onPostDownload(folderPath + fileName);
        }
    }

    public void setTelechargementListener(DownloadListener listener){
        // A null listener is ignored, so the previous listener, if any, stays in place.
        if(listener != null){
            this.listener = listener;
        }
    }

    /**
     * Truncates the float Content-Length; -1 when the length was unknown or the download failed
     * with a missing file or null pointer.
     */
    public int getSize(){
        return (int) size;
    }

    public void setUrl(String url){
        this.url = url;
    }

    /**
     * The flag is set first so the loop and the catch blocks see it; closing fos then makes a
     * pending write throw IOException, which the catch leaves for the cancel block to report.
     */
    public void cancel(){
        this.isCancel = true;

        // Si le téléchargement est en cours, on l'annule
        if(!isCancelled()){
            // isCancelled stays false until AsyncTask.cancel has been called, so a second call
            // here does not cancel again.
            cancel(true);
        }

        // On ferme le stream si on l'a ouvert
        try{
            // A null fos, before the stream opens or after an earlier cancel, ends in the
            // NullPointerException branch below.
            fos.close();
            fos = null;
        }catch (IOException e){
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

}
