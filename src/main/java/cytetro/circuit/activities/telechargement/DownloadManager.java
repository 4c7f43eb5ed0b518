package cytetro.circuit.activities.telechargement;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Process-wide queue that downloads files one at a time, in FIFO order. The head of listeAttente
 * is always the file in progress.
 */
public class DownloadManager implements DownloadListener{

    private static final String TAG = "DownloadManager";

    /** Télécahrgements en attente */
    private ArrayList<FileDownload> listeAttente = new ArrayList<>();

    /** Singleton */
    private static DownloadManager instance;
    /**
     * Lazy singleton with no synchronization.
     */
    public static DownloadManager getInstance(){
        if(instance == null){
            instance = new DownloadManager();
        }
        return instance;
    }

    /** Constructeur */
    private DownloadManager(){

    }

    /** Listener */
    private DownloadManagerListener listener;
    /**
     * onFileDownloaded is called once per queued file. The status is false on error and true on
     * success, including files already on disk.
     */
    public interface DownloadManagerListener{
        void onFileDownloaded(boolean status, FileDownload fd);
        void onDownloadProgressChange(FileDownload fd, int percentage);
    }
    public DownloadManagerListener getListener() {
        return listener;
    }
    public void setListener(DownloadManagerListener listener) {
        this.listener = listener;
    }

    /** Au téléchargement à faire */
    public void download(FileDownload fd, Activity activity){
        fd.setActivity(activity);
        listeAttente.add(fd);

        // Si c'est le premier téléchargement à faire, on lance le processus
        if(listeAttente.size() == 1){
            startNextDownload();
        }
    }

    /** Charger le téléchargement suivant */
    private void startNextDownload(){
        // On vérifie que la liste des téléchargements n'est pas vide
        if(listeAttente.size() > 0){

            FileDownload fd = listeAttente.get(0);

            // On vérifie que le fichier n'est pas déjà téléchargé
            File test = new File(fd.getFolderPath()+ fd.getFileName());
            // An existing non-empty file counts as downloaded: success is reported with no network
            // request. The queue then moves straight on to the next entry.
            if(test.exists() && test.length() > 0){
                onPostDownload(fd.getFolderPath() + fd.getFileName());
            }

            // Le fichier n'existe pas, on le télécharge
            else {
                // On prépare le téléchargement
                Downloader down = new Downloader(fd.getUrl(), fd.getFolderPath(), fd.getFileName(), fd.getActivity());
                down.setTelechargementListener(this);

                // Enfin on l'execute
                down.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }


        } else {
            Log.e(TAG, "Impossible de télécharger un autre fichier, la liste d'attente est vide");
        }
    }

    @Override
    public void onPreDownload() {

    }

    @Override
    public void onPostDownload(String fileName) {
        if(listener != null){
            // The finished file is still at index 0. It is removed only after the listener has
            // been told.
            listener.onFileDownloaded(true, listeAttente.get(0));
        }

        // On poursuit par le téléchargement suivant
        listeAttente.remove(0); // FIFO
        startNextDownload();
    }

    @Override
    public void onDownloadStatChange(int percentage) {
        if(listener != null){
            listener.onDownloadProgressChange(listeAttente.get(0), percentage);
        }
    }

    @Override
    public void onDownloadError(String fileName) {
        // Ignored when the queue is empty, so an extra error report for an item already removed
        // does not throw.
        if(listeAttente.size() > 0) {
            if(listener != null){
                listener.onFileDownloaded(false, listeAttente.get(0));
            }

            // On poursuit avec le suivant
            listeAttente.remove(0); // FIFO
            startNextDownload();
        }
    }


}
