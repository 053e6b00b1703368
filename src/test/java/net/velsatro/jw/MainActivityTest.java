/*
 * Robolectric tests that drive MainActivity through its drawer, back key, menu key, followed links
 * and startup block check. Before each test, the status.url system property is pointed at a fresh
 * StatusServer, which has an empty list by default or one that lists this app. launch() then
 * builds the activity and pumps the main looper for up to about a second, or until the activity
 * finishes. Drawer moves need settle() after them. Interstitial counts come from the "show" log
 * lines of the InterstitialAd stub.
 */
package net.velsatro.jw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import status.StatusServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HOME = "http://tv.jw.org/#en/home";
    /**
     * An unclosed JSON prefix that lists this app with replacement org.example.next; tests close
     * it with "}}" for an entry without a name, or add a newName first.
     */
    private static final String NEXT = "{\"" + BuildConfig.APPLICATION_ID + "\":{\"newPackage\":\"org.example.next\"";
    StatusServer server;
    MainActivity activity;
    DrawerLayout drawer;
    NavigationView navigation;

    @Before
    public void point() throws Exception {
        point("{}");
    }

    /**
     * Must run before launch so the check made at startup asks this server; each call starts a new
     * server on a free port.
     */
    void point(String replaced) throws Exception {
        server = new StatusServer(new JSONObject(replaced));
        System.setProperty("status.url", server.url());
    }

    void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = activity.findViewById(R.id.drawer_layout);
        navigation = activity.findViewById(R.id.navigation_drawer);
        // The status reply comes on the main looper.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the status exchange, which runs outside the main looper, time to
            // reply; 50 rounds of 20 ms cap the wait near one second, and a finishing activity
            // (the blocked case) ends it early.
            Thread.sleep(20);
        }
    }

    // Robolectric draws no frames, so the drawer's slide ends in a computeScroll of the test's own.
    private void settle() {
        // Advancing the clock a second runs the drawer's timed steps before computeScroll
        // completes the slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(int id) {
        navigation.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private void back() {
        activity.onBackPressed();
        settle();
    }

    private WebView webView() {
        return (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    String page() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private int backStack() {
        return activity.getSupportFragmentManager().getBackStackEntryCount();
    }

    private void follow(int link) {
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), HOME + "/" + link));
    }

    private static long shows() {
        // ShadowLog keeps every entry of the test, so this is the running total of shows.
        return ShadowLog.getLogsForTag("InterstitialAd").stream().filter(log -> log.msg.equals("show")).count();
    }

    @Test
    public void startShowsHomePageWithDrawerAndBanner() throws Exception {
        launch();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(6, navigation.getMenu().size());
        // The first AdView log line shows the banner requested an ad during setup.
        assertEquals("loadAd", ShadowLog.getLogsForTag("AdView").get(0).msg);
        assertEquals(HOME, page());
        assertEquals(0, backStack());
    }

    @Test
    public void drawerPicksReplaceTheBackStack() throws Exception {
        launch();
        pick(R.id.action_live);
        pick(R.id.action_watchtower);
        assertEquals("http://wol.jw.org/en/wol/h/r1/lp-e", page());
        // Two picks leave one entry, not two, because each pick replaces what the earlier pick
        // stacked; picking home below clears it to zero.
        assertEquals(1, backStack());
        drawer.openDrawer(navigation);
        settle();
        pick(R.id.action_home);
        assertFalse(drawer.isDrawerOpen(navigation));
        assertEquals(HOME, page());
        assertEquals(0, backStack());
    }

    @Test
    public void backClosesDrawerThenStepsBackInPageThenLeaves() throws Exception {
        launch();
        pick(R.id.action_live);
        shadowOf(webView()).pushEntryToHistory("http://tv.jw.org/#en/live");
        shadowOf(webView()).pushEntryToHistory("http://tv.jw.org/#en/live/1");
        drawer.openDrawer(navigation);
        settle();
        back();
        assertFalse(drawer.isDrawerOpen(navigation));
        // The first back only closes the drawer and does not touch the page history.
        assertEquals(0, shadowOf(webView()).getGoBackInvocations());
        back();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        // With one step already taken back in the two pushed entries, this back leaves the live
        // page and returns home with its drawer item checked.
        back();
        assertEquals(HOME, page());
        assertTrue(navigation.getMenu().findItem(R.id.action_home).isChecked());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuKeyAndHomeButtonToggleDrawerOnlyWhileUnlocked() throws Exception {
        launch();
        KeyEvent menuKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        // The key is consumed both while unlocked and, below, while locked closed, where it opens
        // nothing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));
        settle();
        assertTrue(drawer.isDrawerOpen(navigation));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
        assertFalse(drawer.isDrawerOpen(navigation));
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
        assertFalse(drawer.isDrawerOpen(navigation));
    }

    @Test
    public void followedLinksLoadInPageAndEveryThirtiethShowsInterstitial() throws Exception {
        launch();
        follow(1);
        assertEquals(HOME + "/1", page());
        // Links 1 to 29 show nothing, and the thirtieth link brings the first show.
        for (int i = 2; i < 30; i++) follow(i);
        assertEquals(0, shows());
        follow(30);
        assertEquals(1, shows());
    }

    @Test
    public void interstitialShowsAtMostOnceInThreeMinutes() throws Exception {
        launch();
        pick(R.id.action_live);
        // The first drawer pick shows at once, and the second, picked within three minutes, does
        // not.
        assertEquals(1, shows());
        pick(R.id.action_video);
        assertEquals(1, shows());
        threeMinutesPass();
        follow(1);
        assertEquals(2, shows());
        threeMinutesPass();
        // Counting from follow(1), which showed, link 31 is the thirtieth follow after it, and
        // only that one shows again even though three minutes have passed.
        for (int i = 2; i < 31; i++) follow(i);
        assertEquals(2, shows());
        follow(31);
        assertEquals(3, shows());
    }

    private void threeMinutesPass() throws Exception {
        // Depends on the private field keeping this exact name.
        Field last = MainActivity.class.getDeclaredField("lastShowMilis");
        last.setAccessible(true);
        // Moves the last show back by three minutes and one millisecond, so a stored 200000
        // becomes 19999 and the next check sees more than three minutes gone.
        last.setLong(activity, last.getLong(activity) - 3 * 60 * 1000 - 1);
    }

    @Test
    public void blockCheckOpensBlockedActivityForListedApp() throws Exception {
        // Lists this app with replacement org.example.next named "Next".
        point(NEXT + ",\"newName\":\"Next\"}}");
        launch();
        // Exactly one request was made, and it asked about this app's own package id.
        assertEquals(List.of(BuildConfig.APPLICATION_ID), server.asked);
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlockedActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("org.example.next", intent.getStringExtra("package"));
        assertEquals("Next", intent.getStringExtra("name"));
    }

    @Test
    public void blockCheckLeavesAppRunningWhenNotListedNamelessOrUnreachable() throws Exception {
        // The cases are an empty list, a listing without newName, and no server at all (null).
        for (String replaced : new String[] {"{}", NEXT + "}}", null}) {
            // Port 1 on loopback is a port that no test server listens on, so the status request
            // fails.
            if (replaced == null) System.setProperty("status.url", "http://127.0.0.1:1/getstatus?package=");
            else point(replaced);
            launch();
            assertFalse(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void blockedActivityNamesReplacementAndOpensItsStorePage() {
        // Extras are set directly, so this test needs no status server.
        Intent intent = new Intent().putExtra("package", "org.example.next").putExtra("name", "Next");
        BlockedActivity blocked = Robolectric.buildActivity(BlockedActivity.class, intent).setup().get();
        assertTrue(((TextView) blocked.findViewById(R.id.message)).getText().toString().contains("Next"));
        blocked.findViewById(R.id.open_store).performClick();
        Intent store = shadowOf(blocked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.example.next", store.getDataString());
    }
}
