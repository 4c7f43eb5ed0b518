/*
 * Checks under Robolectric that one envoieStat call leads to exactly one hit logged under the
 * GoogleAnalytics tag, and that the hit carries both the category constant and the name passed in.
 */
package cytetro.circuit.activities.statistiques;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatistiquesManagerTest {

    @Test
    public void envoieStatAtteintGoogleAnalyticsAvecSesDeuxArguments() {
        new StatistiquesManager(RuntimeEnvironment.getApplication())
                .envoieStat(StatistiquesManager.STATS_OUVERTURE_MODULE, "Carte");

        // Tracker.send logs the tracking id followed by the field map, so both arguments appear as
        // substrings of the message.
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalytics");
        assertEquals(1, hits.size());
        assertTrue(hits.get(0).msg.contains(StatistiquesManager.STATS_OUVERTURE_MODULE));
        assertTrue(hits.get(0).msg.contains("Carte"));
    }
}
