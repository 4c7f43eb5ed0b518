package cytetro.circuit.activities.telechargement;

/**
 * Ce qu'un Downloader rapporte de son téléchargement.
 */
public interface DownloadListener {
    void onPreDownload();
    void onPostDownload(String fileName);
    void onDownloadStatChange(int percentage);
    void onDownloadError(String fileName);
}
