/*
 * Sends usage statistics events by forwarding each event string and name to a stats_google object
 * built from the given context. The constants below are the event labels callers pass; of the two
 * flags, only the Google one is ever read.
 */
package cytetro.circuit.activities.statistiques;

import android.content.Context;

public class StatistiquesManager {

    Context context;
    stats_google statsGoogle ;
    private static final Boolean ACTIVER_STATS_GOOGLE = true;
    private static final Boolean ACTIVER_STATS_ESTAT = false;

    public static final String STATS_DEMARRER = "Application Démarrée";
    public static final String STATS_QUITTER = "Application Quittée";
    public static final String STATS_PREMIER_PLAN = "Application mise au premier plan";
    public static final String STATS_ARRIERE_PLAN = "Application Mise en Arrière Plan";
    public static final String STATS_PUSH = "Application ouverte avec la réception d'un push";
    public static final String STATS_OUVERTURE_MODULE = "Ouverture module ";
    public static final String STATS_OUVERTURE_SITE_WEB = "Ouverture du site web ";


    public StatistiquesManager(Context context) {
        this.context = context;
        if(ACTIVER_STATS_GOOGLE) {
            statsGoogle = new stats_google(context);
        }
    }

    /**
     * The constructor and this method test the same flag, so statsGoogle is only used when it was
     * created.
     */
    public void envoieStat(String s, String nom){
        if(ACTIVER_STATS_GOOGLE) {
            statsGoogle.envoieStat(s, nom);
        }
    }
}
