package no.melnebex;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import no.melnebex.utils.SharedPreferencesHelper;

/** Base of the app's screens: gives them the shared preferences. */
public class BaseHSEQActivity extends FragmentActivity {

    protected SharedPreferencesHelper sph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A screen that runs onCreate again to re-inflate its layout (ReportsArchiveActivity on a
        // configuration change) is already attached to its fragment host.
        if (sph == null) {
            super.onCreate(savedInstanceState);
        }
        sph = new SharedPreferencesHelper(this);
    }
}
