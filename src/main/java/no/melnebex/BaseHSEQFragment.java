package no.melnebex;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.setting.SettingsActivity;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/** Base of the module fragments: preferences, the login gate, the settings reminder and the language. */
public class BaseHSEQFragment extends Fragment {

    protected SharedPreferencesHelper sph;

    /** Called when the user is signed in. */
    public interface LoginListener {
        void onLoginSucceeded();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        sph = new SharedPreferencesHelper(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensurePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ensurePreferences();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** Runs the listener when signed in, else opens the login screen. */
    public void checkLogin(LoginListener listener) {
        ensurePreferences();
        if (sph.getBoolean(SharedPreferencesHelper.LOGIN, false)) {
            if (listener != null) {
                listener.onLoginSucceeded();
            }
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    /** Tells the user the settings must be filled first, with a button to the settings screen. */
    public void showSettingsDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lib_settings_required_title)
                .setMessage(R.string.lib_settings_required_message)
                .setPositiveButton(R.string.lib_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getActivity(), SettingsActivity.class));
                    }
                })
                .setNegativeButton(R.string.lib_cancel, null)
                .show();
    }

    /** Applies the saved language (or the default one) to the activity's resources. */
    public void setLanguage() {
        ensurePreferences();
        String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        LanguageUtil.setDefaultLocale(getActivity(), lang.length() > 0 ? lang : AppConfiguration.DEFAULT_LANG);
    }

    private void ensurePreferences() {
        if (sph == null && getActivity() != null) {
            sph = new SharedPreferencesHelper(getActivity());
        }
    }
}
