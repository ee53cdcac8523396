package com.melnebex.hseq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import org.json.JSONObject;

import java.net.URLEncoder;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Asks the sign-in endpoint; on success stores LOGIN and opens MasterActivity with the push extras.
 */
public class LoginActivity extends BaseHSEQActivity {

    private EditText editTextUsername, editTextPassword;
    private Button buttonLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        final String username = editTextUsername.getText().toString().trim();
        final String password = editTextPassword.getText().toString();
        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.login_empty_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        buttonLogin.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                try {
                    String body = "uid=" + URLEncoder.encode(AppConfiguration.UID, "UTF-8")
                            + "&username=" + URLEncoder.encode(username, "UTF-8")
                            + "&password=" + URLEncoder.encode(password, "UTF-8");
                    JSONObject reply = new JSONObject(new HttpsURLConnectionHelper().getPostData(
                            AppConfiguration.BASE_DOMAIN + "backend.php?r=user/api/login", body));
                    message = reply.optBoolean("success") ? null
                            : reply.optString("message", getString(R.string.login_failed));
                } catch (Exception e) {
                    message = getString(R.string.noInternet);
                }
                final String error = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoginResult(error);
                    }
                });
            }
        }).start();
    }

    private void onLoginResult(String error) {
        buttonLogin.setEnabled(true);
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
        sph.commit();
        Intent i = new Intent(this, MasterActivity.class);
        String id = getIntent().getStringExtra("id"), type = getIntent().getStringExtra("type");
        if (id != null && type != null) {
            i.putExtra("id", id);
            i.putExtra("type", type);
        }
        startActivity(i);
        finish();
    }
}
