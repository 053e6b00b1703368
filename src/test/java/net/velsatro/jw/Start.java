/*
 * Reuses MainActivityTest's helpers and fields, so the inherited @Before first points at an empty
 * list, which -Dreplaced then replaces before launch; without the -Dtest filter, the inherited
 * tests would run as well.
 */
package net.velsatro.jw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (mvn -q test -Dtest=Start#start): launches MainActivity under Robolectric, the
 * Android host here, with the block check pointed at the stub status server and its list from
 * -Dreplaced, and prints what the screen shows.
 */
public class Start extends MainActivityTest {

    @Test
    public void start() throws Exception {
        // Sends log lines, including those of the ad stubs, to the console alongside the printed
        // screen.
        ShadowLog.stream = System.out;
        point(System.getProperty("replaced", "{}"));
        launch();
        // The only activity started at launch is BlockedActivity, when the app is listed;
        // otherwise this is null.
        Intent blocked = shadowOf(activity).getNextStartedActivity();
        if (blocked != null) {
            // Builds the blocked screen from that same intent, so its message names the newName
            // the server sent.
            TextView message = Robolectric.buildActivity(BlockedActivity.class, blocked).setup().get().findViewById(R.id.message);
            System.out.println("Screen: " + message.getText());
            return;
        }
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        Menu menu = navigation.getMenu();
        for (int i = 0; i < menu.size(); i++) System.out.println("Drawer: " + menu.getItem(i).getTitle());
        System.out.println("Page: " + page());
    }
}
