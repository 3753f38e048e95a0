/*
 * Shows the settings screen inside the shared base layout. onCreate fills the layout stub, marks
 * the settings entry in the navigation drawer, installs the toolbar, and puts a SettingsFragment
 * into the content container; the toolbar's home button opens the drawer.
 */
package dk.meltatec.colorNegativeViewer;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ViewStubCompat;

public class ASettings extends AppCompatActivity {
    private NavigationDrawerController navigator = new NavigationDrawerController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

        // The screen's own layout goes into the stub of the base layout; a stub can be inflated
        // only once, since inflating replaces it.
        ViewStubCompat stub = findViewById(R.id.layout_stub);
        stub.setLayoutResource(R.layout.activity_settings);
        stub.inflate();

        navigator.setup(this);
        navigator.setCheckedItem(R.id.nav_settings);

        Toolbar menuBar = findViewById(R.id.toolbar);
        setSupportActionBar(menuBar);

        ActionBar actionBar = getSupportActionBar();
        // The home button shows a menu icon instead of an up arrow, and onOptionsItemSelected
        // turns its press into opening the drawer.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white);

        // Each onCreate, including after recreation, puts a fresh fragment in place of whatever
        // the container holds.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            navigator.openDrawer();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
