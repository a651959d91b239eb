/*
 * Hosts one fragment at a time in R.id.container and switches it through navigateTo. navigateTo is
 * called from drawer clicks, from the hosted fragments and once on create with position 0. For a
 * logged-in user, onCreate also registers the device when that has not been done and starts
 * fetchProfile. fetchProfile writes the user's details into the shared preferences through
 * AppController. The toolbar, action bar and drawer are set up before the first navigateTo, which
 * needs them.
 */
package app.garrero;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Main screen: a toolbar and a drawer listing the eight sections. Positions match the indexes
 * HomeFragment passes to navigateTo (2 is the shop, 7 the forum).
 */
public class NavigationActivity extends AppCompatActivity implements
        HomeFragment.OnFragmentInteractionListener,
        ProfileFragment.ProfileFragmentListener,
        ShopFragment.ShopFragmentListener,
        OrdersFragment.OrderInteractionListener,
        ReferralFragment.OnFragmentInteractionListener,
        HelpFragment.HelpInteractionListener,
        HowWeWorkFragment.HowWeWorkListener,
        ForumFragment.ForumInteractionListener {

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ListView drawerList;
    ArrayAdapter<String> sectionAdapter;
    /**
     * The order defines the drawer positions that navigateTo switches on, and each entry doubles
     * as the toolbar title.
     */
    ArrayList<String> sectionNames = new ArrayList<>();
    StringRequest profileRequest;

    /**
     * Replaces the shown section with the one at position and puts title in the toolbar.
     */
    public void navigateTo(int position, String title) {
        Fragment fragment;
        // Any position outside 1 to 7, including 0, shows HomeFragment.
        switch (position) {
            case 1:
                fragment = new ProfileFragment();
                break;
            case 2:
                fragment = new ShopFragment();
                break;
            case 3:
                fragment = new OrdersFragment();
                break;
            case 4:
                fragment = new ReferralFragment();
                break;
            case 5:
                fragment = new HelpFragment();
                break;
            case 6:
                fragment = new HowWeWorkFragment();
                break;
            case 7:
                fragment = new ForumFragment();
                break;
            default:
                fragment = new HomeFragment();
                break;
        }

        // A new fragment is created on every call, so returning to a section rebuilds it. commit
        // schedules the replace rather than running it at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        getSupportActionBar().setTitle(title);
        // Closing the drawer here covers both drawer clicks and calls from fragments.
        drawerLayout.closeDrawers();
    }

    /**
     * Loads the user (wsapp_me) with the private token and stores "username", "email" and "phone",
     * which Password and PayUMoneyActivity read. A failed request is sent again while
     * AppController retryCount is above 0.
     */
    public void fetchProfile() {
        // Uses the private token; an unset token leaves it empty in the URL.
        String url = getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("private_token", "") + "&";
        url = url + "wsfunction=wsapp_me&";
        url = url + "moodlewsrestformat=json";

        profileRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse", "" + response);
                try {
                    JSONObject userJson = new JSONObject(response);
                    // The value of "phone1" is stored under the key "phone".
                    AppController.getInstance().preferencesEditor.putString("email", userJson.get("email").toString());
                    AppController.getInstance().preferencesEditor.putString("phone", userJson.get("phone1").toString());
                    AppController.getInstance().preferencesEditor.commit();
                    // Read last, so a reply without it still keeps e-mail and phone.
                    AppController.getInstance().preferencesEditor.putString("username", userJson.get("username").toString());
                    AppController.getInstance().preferencesEditor.commit();
                } catch (Exception e) {
                    Log.e("Exception", "" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", "" + error.toString());
                // retryCount is shared through AppController and not reset here, so it caps
                // retries across calls. Starting at 3, a failing request is sent at most 3 more
                // times.
                if (AppController.getInstance().retryCount > 0) {
                    AppController.getInstance().retryCount--;
                    fetchProfile();
                }
            }
        });
        AppController.getInstance().addToRequestQueue(profileRequest);
        Log.e("get_profileRequest", "sent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before navigateTo, which sets the title through getSupportActionBar.
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);

        // The toolbar's navigation button opens the drawer.
        toolbar.setNavigationIcon(new DrawerArrowDrawable(toolbar.getContext()));
        toolbar.setNavigationContentDescription("Menu");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        sectionNames.add("Home");
        sectionNames.add("Profile");
        sectionNames.add("Shop");
        sectionNames.add("My Orders");
        sectionNames.add("Invite");
        sectionNames.add("Help");
        sectionNames.add("How we work");
        sectionNames.add("Forum");

        // Each row inflates navigation_cell and puts the name into its R.id.section view.
        sectionAdapter = new ArrayAdapter<String>(this, R.layout.navigation_cell, R.id.section, sectionNames);
        drawerList.setAdapter(sectionAdapter);

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's position and name go straight to navigateTo, so the list order
                // and the switch cases must stay aligned.
                navigateTo(position, sectionNames.get(position));
            }
        });

        // Only a stored login flag of true triggers device registration and the profile fetch.
        if (AppController.getInstance().getPreferences().getBoolean("login", false)) {
            // The device is registered once; registerDevice stores did_updated "true" on success.
            if (!AppController.getInstance().getPreferences().getString("did_updated", "").equals("true")) {
                AppController.getInstance().registerDevice();
            }
            fetchProfile();
        }

        // Runs after drawerLayout is assigned, since navigateTo closes the drawers.
        navigateTo(0, sectionNames.get(0));
    }
}
