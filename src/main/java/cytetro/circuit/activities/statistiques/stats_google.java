package cytetro.circuit.activities.statistiques;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Statistiques envoyées à Google Analytics, une statistique par événement.
 */
public class stats_google {

    /** Identifiant de suivi : valeur factice, à remplacer par celui de la propriété de l'application */
    private static final String ID_SUIVI = "UA-IDENTIFIANT-A-REMPLACER";

    private Tracker tracker;

    public stats_google(Context context) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(ID_SUIVI);
    }

    public void envoieStat(String s, String nom) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(s)
                .setAction(nom)
                .build());
    }
}
