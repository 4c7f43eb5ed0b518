/*
 * Extracts a zip file into a folder named after the archive, next to it, and returns that folder's
 * path. unzip streams entries in turn, creating folders for names ending in '/' and copying other
 * entries byte by byte, and rejects any entry whose canonical path leaves the destination. Any
 * exception deletes the partly filled folder and is rethrown wrapped in UnziperException.
 */
package cytetro.circuit.activities.unzip;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Dezippeur {
    private static String TAG = "D\u00e9zippeur";
    private static volatile boolean cancel;


    public static String unZip(String chemin) throws UnziperException {
        // Splits at the last '/': "/sdcard/x/carte.zip" gives folder "/sdcard/x/" and name
        // "carte.zip"; a path without '/' gives an empty folder, which unzip turns into "/".
        return unzip(chemin.substring(0, chemin.lastIndexOf("/")+1), chemin.substring(chemin.lastIndexOf("/") +1));
    }



    public static String unzip(String folderpath, String zipName) throws  UnziperException {
        Log.i(TAG, "D\u00e9zippe de " + zipName);
        if (folderpath.endsWith("/") == false) {
            folderpath = folderpath + "/";
        }
        // The flag is static and reset here, so a cancel() issued before unzip starts is
        // forgotten.
        cancel = false;
        String dossier;

        if (zipName.contains(".")) {
            // Only the last extension is dropped: "carte.v2.zip" in "/sd/" extracts to
            // "/sd/carte.v2/".
            dossier = folderpath + zipName.substring(0, zipName.lastIndexOf(".")) + "/";
        } else {
            dossier = folderpath + zipName + "/";
        }

        try (ZipInputStream zis = new ZipInputStream(new 	FileInputStream(folderpath + zipName))) {
            byte[] buffer = new byte[1024];
            String baseCanonique = new File(dossier).getCanonicalPath();

            ZipEntry ez = zis.getNextEntry();
            while (ez != null) {
                if(cancel){
                    break;
                }
                // Backslash separators in entry names become '/' so they form subfolders.
                String nomFichier = ez.getName().replaceAll("\\\\","/");


                File f2 = new File(dossier+nomFichier);
                String cheminCanonique = f2.getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
                // baseCanonique and aborts the whole extraction through the catch below.
                if (!cheminCanonique.equals(baseCanonique)
                        && !cheminCanonique.startsWith(baseCanonique + File.separator)) {
                    throw new IOException("Entr\u00e9e hors du dossier de destination : " + ez.getName());
                }
                String s = f2.getParent();

                // An empty entry name makes charAt throw, which also ends in the catch below.
                if (nomFichier.charAt(nomFichier.length() - 1) != '/') {
                    // vérification de la structure
                    if(s == null && f2.isDirectory()){
                        break;
                    }
                    new File(dossier+nomFichier).getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(dossier+nomFichier)) {

                        int len;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // each file receives only its own bytes.
                        while ((len = zis.read(buffer, 0, 1024)) > -1) {
                            fos.write(buffer, 0, len);
                        }

                    }
                } else {
                    File f = new File(dossier+nomFichier);
                    Log.d(TAG, f.getPath() + " est un dossier");
                    Log.d(TAG , f.mkdirs()+"");
                }




                zis.closeEntry();
                ez = zis.getNextEntry();

            }
        } catch (Exception e) {
            e.printStackTrace();
            delete(dossier);
            throw new UnziperException(e);
        }
        // After a cancel the folder is deleted, but its path is still returned.
        if(cancel){
            delete(dossier);
        }
        Log.i(TAG, "Fin d\u00e9zippe de " + zipName);
        return dossier;
    }

    public static void cancel(){
        cancel = true;
    }

    private static boolean delete(String path){
        File f = new File(path);
        boolean delete = false;
        if (f.exists()){
            if(f.isFile()){
                delete = f.delete();
            } else {
                delete = deleteFolder(f);
            }
            Log.w(TAG, "Suppression de " + path +" : " + delete);
        } else {
            Log.e(TAG, "Le fichier " + path +" n'existe pas");
        }
        return delete;
    }

    private static boolean deleteFolder(File folder){
        boolean allDelete = true;
        String[] files = folder.list();
        for(String f : files){
            // && short-circuits: after the first child that fails to delete, the remaining
            // children are not attempted and the folder itself is kept.
            allDelete = allDelete && delete(folder.getPath()+"/"+f);

        }
        if(allDelete){
            return folder.delete();
        }
        return false;
    }


    public static class UnziperException extends Exception {
        public UnziperException(){
            super();
        }
        public UnziperException(Exception e){
            super(e);
        }
    }

}
