/*
 * Runs LoginActivity and Lite against a local AggregatorStub that knows one account, checking what
 * a login stores, schedules and opens, how a refusal or missing input is shown, and that
 * sendEvents delivers a batch. setUp resets statics, builds the activity and then points the app
 * at the stub; tearDown stops the stub after each test. Server answers are awaited by polling with
 * TestSupport.waitFor until the expected result appears.
 */
package com.example.federico.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.example.federico.myapplication.monitoring.DataServiceAlarmReceiver;
import com.example.federico.myapplication.persistence.SmallEventDBEntry;
import com.example.federico.myapplication.persistence.UserDBEntry;
import com.example.federico.myapplication.rest.Lite;
import com.example.federico.myapplication.rest.callbacks.GenericCallback;
import com.example.federico.myapplication.rest.callbacks.RefreshTokenCallback;
import com.example.federico.myapplication.model.LoginToken;
import com.example.federico.myapplication.rest.exceptions.HTTPException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import aggregator.AggregatorStub;

/** Login against the aggregator stand-in, and Lite.sendEvents. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private AggregatorStub stub;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // One known email and password; the login tests use "wrong" for a pair the stub refuses.
        stub = new AggregatorStub(0, Map.of("ann@example.org", "secret"));
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs after the activity's setup and before any click, so every request in the test goes
        // to the stub.
        TestSupport.pointAt(ctx, stub);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void typeAndClickLogin(String email, String password) {
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        // The login button is found as the third child of the layout that holds the email field,
        // so reordering that layout breaks this helper.
        ViewGroup form = (ViewGroup) ((EditText) activity.findViewById(R.id.etEmail)).getParent();
        form.getChildAt(2).performClick();
    }

    @Test
    public void loginSavesTheUserSchedulesUploadsAndOpensHome() throws Exception {
        typeAndClickLogin("ann@example.org", "secret");
        // Waits until an activity start is queued. peek leaves the start queued, so the next
        // assertion can still take it.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        UserDBEntry user = new UserDBEntry(ctx);
        assertTrue(user.isLoggedIn());
        assertEquals("1", user.aggregatorID);
        // Only the length of the token is checked.
        assertEquals(36, user.token.length());
        // The expiry is stored as the millisecond value, as a string, of today at 23:59:59.999
        // local time.
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
        assertEquals(String.valueOf(end.getTimeInMillis()), user.expire);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        assertEquals(DataServiceAlarmReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        // The upload alarm repeats every 120000 ms, which is two minutes.
        assertEquals(120000, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void aRefusalShowsTheServersMessageAndClearsTheForm() throws Exception {
        typeAndClickLogin("ann@example.org", "wrong");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);

        // The toast shows the server's refusal text, both fields are cleared, no user is stored
        // and nothing is opened.
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) activity.findViewById(R.id.etEmail)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.etPassword)).getText().toString());
        assertFalse(new UserDBEntry(ctx).isLoggedIn());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void anEmptyFieldOrNoNetworkOnlyShowsADialog() {
        // An empty password gets the credentials dialog while the network is still up.
        typeAndClickLogin("ann@example.org", "");
        assertEquals("Please enter your credentials", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(new UserDBEntry(ctx).isLoggedIn());

        // With no active network, even the correct password only gets the connection dialog, and
        // no user is stored.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        typeAndClickLogin("ann@example.org", "secret");
        assertEquals("Please check your internet connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(new UserDBEntry(ctx).isLoggedIn());
    }

    @Test
    public void sendEventsPostsOneEventWithTheUsersToken() throws Exception {
        // Starts from a stored user whose token is "stale"; refreshToken then gets a token from
        // the stub before anything is sent.
        TestSupport.storeUser(ctx, "ann@example.org", "secret", "1", "stale");
        AtomicReference<LoginToken> token = new AtomicReference<>();
        Lite.getInstance().refreshToken(ctx, new RefreshTokenCallback() {
            public void onRefreshTokenSuccess(LoginToken loginToken) { token.set(loginToken); }
            public void onRefreshTokenError(Exception e) { }
            public void onRefreshTokenHTTPError(HTTPException e) { }
        });
        TestSupport.waitFor(() -> token.get() != null);

        // Start and end are plain numbers, 100 and 160; the stub's copy is checked for the value
        // and the enddate.
        SmallEventDBEntry event = new SmallEventDBEntry();
        event.key = "LABEL";
        event.value = "WALK";
        event.descriptor = "";
        event.startdate = 100;
        event.enddate = 160;
        AtomicReference<String> answer = new AtomicReference<>();
        Lite.getInstance().sendEvents(ctx, new GenericCallback() {
            public void onSuccess(String json) { answer.set(json); }
            public void onError(Exception e) { answer.set("error"); }
            public void onHTTPError(HTTPException e) { answer.set("http " + e.getStatusCode()); }
        }, event);
        TestSupport.waitFor(() -> answer.get() != null);

        // The stub answers with how many events it received, and keeps exactly one batch of one
        // event under aggregator ID "1".
        assertEquals("{\"received\":1}", answer.get());
        List<JsonArray> kept = stub.getBatches("1");
        assertEquals(1, kept.size());
        assertEquals(1, kept.get(0).size());
        JsonObject sent = kept.get(0).get(0).getAsJsonObject();
        assertEquals("WALK", sent.get("value").getAsString());
        assertEquals(160, sent.get("enddate").getAsLong());
        assertNotNull(token.get().token);
    }
}
