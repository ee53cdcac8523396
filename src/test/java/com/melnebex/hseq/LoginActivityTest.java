/*
 * Drives LoginActivity through its login button against the backend started in the base class.
 * Each open() builds a fresh activity carrying push extras, fills both fields and taps login. A
 * good login forwards those extras to MasterActivity, sets the LOGIN flag and finishes the
 * activity. An empty field, a wrong password or an unreachable server each end in a toast, with
 * the flag still false.
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class LoginActivityTest extends HseqTestBase {

    private LoginActivity open(String user, String password) {
        // These extras are what the success test later expects to find on the MasterActivity
        // intent.
        Intent push = new Intent(context, LoginActivity.class).putExtra("id", "13").putExtra("type", "news");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, push).setup().get();
        ((EditText) a.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) a.findViewById(R.id.editTextPassword)).setText(password);
        click(a.getWindow().getDecorView(), R.id.buttonLogin);
        return a;
    }

    @Test
    public void loginStoresLoginAndOpensMasterWithPushExtras() throws Exception {
        LoginActivity a = open("demo", "demo123");
        // The login request finishes off the main thread; waitFor pumps the main looper until an
        // activity start is queued, and peek leaves it in the queue for the next line.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13", next.getStringExtra("id"));
        assertEquals("news", next.getStringExtra("type"));
        assertTrue(sph.getBoolean(SharedPreferencesHelper.LOGIN, false));
        assertTrue(a.isFinishing());
        // The backend logs each request by path; the first login request carries the typed user
        // name as a form field.
        assertEquals("demo", server.received("user/api/login").get(0).form.get("username"));
    }

    @Test
    public void emptyFieldWrongPasswordAndNoNetworkAreRefused() throws Exception {
        open("demo", "");
        // No waitFor here: an empty field is refused at once, before any request is sent, which
        // the empty request log on the next line confirms.
        assertEquals(context.getString(R.string.login_empty_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("user/api/login").isEmpty());

        LoginActivity b = open("demo", "wrong");
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(b).getNextStartedActivity());
        assertFalse(sph.getBoolean(SharedPreferencesHelper.LOGIN, false));
        // After a refused login the screen stays open so the user can try again.
        assertFalse(b.isFinishing());

        // With the server stopped the connection fails, and the app reports it with the noInternet
        // toast instead of the backend's message.
        server.stop();
        open("demo", "demo123");
        waitFor(() -> context.getString(R.string.noInternet).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sph.getBoolean(SharedPreferencesHelper.LOGIN, false));
    }
}
