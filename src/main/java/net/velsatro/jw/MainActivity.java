/*
 * Hosts a navigation drawer whose menu items each open a web page in a BrowserFragment inside the
 * container view, stacking pages on the fragment back stack. A field tracks the visible fragment
 * so Back can first step back inside the browser before popping fragments or leaving. Alongside
 * navigation, the activity loads a banner ad and an interstitial ad, throttling interstitials by
 * click count and elapsed time. At startup it also asks a remote status endpoint whether this
 * package is blocked, and if so hands off to BlockedActivity and finishes.
 */
package net.velsatro.jw;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawerLayout;
    /**
     * The fragment currently in the container, used by onBackPressed; set on each navigate and
     * refreshed whenever the back stack changes.
     */
    private Fragment fragment;
    private FragmentManager fragmentManager;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private InterstitialAd mInterstitialAd;
    /**
     * True once an interstitial has loaded and not yet been shown; showInter refuses to show
     * without it.
     */
    private boolean mInterReady = false;
    private int clicks = 0;
    /**
     * Set when a show was due but blocked by readiness or the time gap, so the very next
     * enqueueClick retries instead of waiting another 30 clicks.
     */
    private boolean isAdPending = false;
    /**
     * Time of the last interstitial show in epoch milliseconds; starting at 0 means the first show
     * is gated only by readiness.
     */
    private long lastShowMilis = 0;
    private boolean isClearingBackstack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fragmentManager = getSupportFragmentManager();
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_drawer);
        navigationView.setNavigationItemSelectedListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.abc_action_bar_up_description, R.string.abc_action_bar_up_description);
        drawerLayout.setDrawerListener(drawerToggle);
        // The start page is not added to the back stack, so pressing Back on it falls through to
        // the default handler and leaves the activity.
        navigate("http://tv.jw.org/#en/home", false);

        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // navigate records only pushed fragments, so after a pop this re-reads the
                // container to keep the field pointing at what is visible.
                fragment = fragmentManager.findFragmentById(R.id.container);
            }
        });

        AdView adView = findViewById(R.id.main_ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //Load Interstitial
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                mInterReady = true;
            }

            @Override
            public void onAdClosed() {
                // Closing or a failed load both request a fresh ad, so an interstitial is usually
                // being prepared for the next show.
                loadInter();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadInter();
            }
        });
        mInterstitialAd.setAdUnitId(this.getString(R.string.admob_inter_id));
        loadInter();

        //Check Block Status
        checkBlock();
    }

    private void checkBlock() {
        String packageName = getApplicationContext().getPackageName();
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        // The endpoint comes from the status.url system property, falling back to a built-in
        // default, with the package name appended as the query value.
        JsonObjectRequest request = new JsonObjectRequest(System.getProperty("status.url", "https://status.example/getstatus?package=") + packageName, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // A missing or false "blocked" flag leaves the activity running; if blocked
                    // but newPackage or newName is absent, getString throws and the catch keeps
                    // the activity as is.
                    if (response.optBoolean("blocked", false)) {
                        Intent intent = new Intent(getApplicationContext(), BlockedActivity.class);
                        intent.putExtra("package", response.getString("newPackage"));
                        intent.putExtra("name", response.getString("newName"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // Finishing removes this activity so Back from the blocked screen does not
                        // return to it.
                        finish();
                    }
                } catch (Exception e) {
                    //Fare Nothing
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Fare Nothing
            }
        });
        requestQueue.add(request);
    }

    private void loadInter() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Replaces the container contents, optionally pushing the transaction so Back can undo it,
     * then closes the drawer and records the new fragment.
     */
    public void navigate(Fragment fragment, boolean addToBackstack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (addToBackstack)
            transaction.addToBackStack(null);
        transaction.replace(R.id.container, fragment);
        transaction.commit();
        drawerLayout.closeDrawer(navigationView);
        this.fragment = fragment;
    }

    /**
     * Every 30th click triggers a show attempt, e.g. clicks 1..29 do nothing and click 30 tries;
     * after a blocked attempt, the next click tries again regardless of the count.
     */
    public void enqueueClick() {
        clicks++;
        if (clicks % 30 == 0 || isAdPending) {
            clicks = 0;
            showInter();
        }
    }

    private void showInter() {
        long currentMilis = new Date().getTime();
        // Requires more than three minutes (180000 ms) since the last show, e.g. a show at t=0
        // blocks attempts until after t=180000.
        if (currentMilis - lastShowMilis > 3 * 60 * 1000 && mInterReady) {
            mInterReady = false;
            isAdPending = false;
            lastShowMilis = currentMilis;
            mInterstitialAd.show();
        } else {
            isAdPending = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle only handles the home button while the drawer is unlocked; otherwise
        // the item goes to the default handling.
        if (drawerLayout.getDrawerLockMode(navigationView) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the toggle indicator with the drawer's open or closed state after any state
        // restore.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Each drawer choice starts from the root page, so pages opened through earlier choices
        // are discarded first.
        clearBackStack(false);
        switch (menuItem.getItemId()) {
            case R.id.action_home:
                // Home is the root page that remains after clearing, so only the drawer needs
                // closing.
                drawerLayout.closeDrawer(navigationView);
                break;
            case R.id.action_live:
                navigate("http://tv.jw.org/#en/live");
                break;
            case R.id.action_video:
                navigate("http://tv.jw.org/#en/video");
                break;
            case R.id.action_audio:
                navigate("http://tv.jw.org/#en/audio");
                break;
            case R.id.action_jw:
                navigate("http://www.jw.org/en/");
                break;
            case R.id.action_watchtower:
                navigate("http://wol.jw.org/en/wol/h/r1/lp-e");
                break;
        }
        // Every drawer choice also attempts an interstitial, still subject to readiness and the
        // three-minute gap.
        showInter();
        return false;
    }

    /**
     * Pages chosen from the drawer are pushed on the back stack so Back returns to the root page.
     */
    private void navigate(String url) {
        navigate(url, true);
    }

    private void navigate(String url, boolean addToBackStack) {
        Fragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        // The page address reaches BrowserFragment through its arguments under the key "url".
        args.putString("url", url);
        fragment.setArguments(args);
        navigate(fragment, addToBackStack);
    }

    /**
     * Pops entries one at a time synchronously until the stack is empty, returning whether any
     * entry was removed.
     */
    private boolean clearBackStack(boolean allowSync) {
        isClearingBackstack = !allowSync;
        boolean backstackChanged = false;
        while (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStackImmediate();
            backstackChanged = true;
        }
        isClearingBackstack = false;
        return backstackChanged;
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in order: close an open drawer, else let the browser step back in its
        // history, else reset the menu check to the first item and run the default back handling.
        if (drawerLayout.isDrawerOpen(navigationView)) drawerLayout.closeDrawer(navigationView);
        else if (fragment != null && fragment instanceof BrowserFragment && ((BrowserFragment) fragment).goBack()) {
            //Inside of browser fragment
        } else {
            navigationView.getMenu().getItem(0).setChecked(true);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The menu key toggles the drawer only when it is unlocked, but the key is
                // reported as handled either way.
                if (drawerLayout.getDrawerLockMode(navigationView) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    if (drawerLayout.isDrawerOpen(navigationView))
                        drawerLayout.closeDrawer(navigationView);
                    else drawerLayout.openDrawer(navigationView);
                }
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
}
