/*
 * Hosts one fragment at a time in R.id.container under the toolbar and picks it from the options
 * menu. Logout clears the stored session before handing over to Login in a fresh task.
 */
package com.pelverel.tv.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.pelverel.tv.R;
import com.pelverel.tv.utils.SharedPref;
import com.pelverel.tv.views.fragments.LiveFragment;
import com.pelverel.tv.views.fragments.Profile;
import com.pelverel.tv.views.fragments.SettingsFragment;

/**
 * The app's start: a toolbar over a container that shows the live videos first. The options menu
 * switches to the profile and the settings and back, and opens the search.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // On recreation the fragment manager restores the shown fragment, so adding the live one
        // again would replace the user's choice.
        if (savedInstanceState == null)
            show(new LiveFragment(), R.string.live);
    }

    private void show(Fragment fragment, int title) {
        setTitle(title);
        // replace keeps a single fragment in the container, and nothing goes to the back stack, so
        // Back leaves the activity instead of returning to the previous tab.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.nav_live:
                show(new LiveFragment(), R.string.live);
                return true;
            case R.id.nav_profile:
                show(new Profile(), R.string.profile);
                return true;
            case R.id.nav_settings:
                show(new SettingsFragment(), R.string.settings);
                return true;
        }
        // Ids not matched above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forgets the stored login and opens Login, closing every other screen.
     */
    public void logout() {
        // Writing "" matches what getKey returns for a never-set key, so later reads see no login.
        for (String key : new String[]{"ID", "TOKEN", "login_type", "push_status"})
            SharedPref.putKey(this, key, "");
        Intent intent = new Intent(this, Login.class);
        // CLEAR_TASK with NEW_TASK empties the task before Login starts, so Back cannot reach a
        // logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
