package cytetro.circuit.activities.telechargement;

import android.app.Activity;

/**
 * Un fichier de la liste d'attente : son adresse, le dossier (terminé par '/') et le nom sous
 * lesquels l'enregistrer, et l'Activity qui l'a demandé.
 */
public class FileDownload {

    private String url;
    private String folderPath;
    private String fileName;
    private Activity activity;

    public FileDownload(String url, String folderPath, String fileName) {
        this.url = url;
        this.folderPath = folderPath;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public String getFileName() {
        return fileName;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
