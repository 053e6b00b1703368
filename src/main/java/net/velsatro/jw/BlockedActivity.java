/*
 * Shows a screen naming the app given in the launching intent's "name" extra, and on a tap of the
 * store button opens the store page for the "package" extra through an ACTION_VIEW market: link.
 */
package net.velsatro.jw;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Tells that this app has been replaced and opens the replacement's store page.
 */
public class BlockedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
        // Read once at creation and captured by the listener, so every tap uses the package the
        // activity was started with; a missing extra joins the link as the text "null".
        final String newPackage = getIntent().getStringExtra("package");
        ((TextView) findViewById(R.id.message)).setText(getString(R.string.blocked_message, getIntent().getStringExtra("name")));
        findViewById(R.id.open_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + newPackage)));
            }
        });
    }
}
