/*
 * Shows the login screen, or goes straight to MainActivity when a stored user is already logged
 * in; otherwise it stores a fixed aggregator entry-point setting and waits for the login button.
 * login checks network connectivity and that both fields are filled before doLogin shows a
 * progress dialog, records the credentials and passes the request to the Lite singleton with a
 * local callback. On success the callback saves the token, id and an expiry at the end of today,
 * starts DataService and opens MainActivity. On either kind of failure it logs the stored user
 * out, clears both fields and shows the error in a toast.
 */
package com.example.federico.myapplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.federico.myapplication.model.LoginToken;
import com.example.federico.myapplication.monitoring.DataService;
import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SettingsDBEntry;
import com.example.federico.myapplication.persistence.UserDBEntry;
import com.example.federico.myapplication.rest.Lite;
import com.example.federico.myapplication.rest.callbacks.LoginCallback;
import com.example.federico.myapplication.rest.exceptions.HTTPException;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LoginActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and read by login, doLogin and the callback, which clears them on failure.
     */
    EditText etEmail;
    EditText etPWD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etEmail = findViewById(R.id.etEmail);
        etPWD = findViewById(R.id.etPassword);

        // see if the user is logged in!!
        UserDBEntry udb = new UserDBEntry(this);
        // finish removes this screen, so going back from MainActivity does not return to the login
        // form.
        if (udb.isLoggedIn()) {
            Intent i = new Intent(this,MainActivity.class);
            startActivity(i);
            finish();
        }
        else {
            //force ag entry point
            Settings st = new Settings(this);
            // newSetting is called with the fixed value on every launch that has no stored login,
            // whether or not the lookup found an entry.
            SettingsDBEntry sr = st.getSettingFromKey("AG_ENTRY_POINT");
            if (sr == null) sr = new SettingsDBEntry();
            sr.key = "AG_ENTRY_POINT";
            sr.value1 = "https://aggregator.example/api";
            st.newSetting("AG_ENTRY_POINT",sr.value1,"");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // see if the user is logged in!!
        UserDBEntry udb = new UserDBEntry(this);
        // Repeats the check from onCreate so that a login saved while this activity was paused
        // forwards to MainActivity when it resumes.
        if (udb.isLoggedIn()) {
            Intent i = new Intent(this,MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Takes a View so it can be bound as a click handler.
     */
    public void login(View view) {
        // check internet
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean bConnected;
        // getActiveNetworkInfo returns null when there is no active network, so the null check
        // must come first.
        bConnected = ((netInfo != null) && netInfo.isConnected());
        if (!bConnected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setMessage("Please check your internet connection")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // nothing
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }
        // Only exactly empty fields are rejected; whitespace-only input is passed on to the
        // server.
        if ("".equals(etEmail.getText().toString()) || "".equals(etPWD.getText().toString())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setMessage("Please enter your credentials")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // nothing
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }
        doLogin();
    }

    void doLogin() {
        String usr = etEmail.getText().toString();
        String pwd = etPWD.getText().toString();

        ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle(getResources().getString(R.string.please_wait));
        pd.setMessage(getResources().getString(R.string.logging_in));
        pd.show();

        UserDBEntry udbe = new UserDBEntry(this);
        udbe.eMail = usr;
        udbe.password = pwd;
        // Credentials are recorded through UserDBEntry before the server is contacted; both
        // failure callbacks call logout on a new entry.
        udbe.login();

        // Declared as a local class so it can reach the activity's fields and methods; it holds
        // its own references to the context and the progress dialog.
        final class SRLoginCallback extends LoginCallback {
            protected Context context;
            ProgressDialog _pd;

            SRLoginCallback(Context ctx,ProgressDialog pd) {
                super();
                context = ctx;
                _pd = pd;
            }

            @Override
            public void onLoginSuccess(LoginToken token) {
                // save the user
                UserDBEntry udbe = new UserDBEntry(getApplicationContext());
                udbe.token = token.token;
                udbe.aggregatorID = token.id;
                // Sets the expiry to the last millisecond of the current local day, stored as a
                // millisecond string; a login at 10:00 expires at 23:59:59.999 the same day.
                Calendar cal = GregorianCalendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY,23);
                cal.set(Calendar.MINUTE,59);
                cal.set(Calendar.SECOND,59);
                cal.set(Calendar.MILLISECOND,999);
                udbe.expire = String.valueOf(cal.getTimeInMillis());
                udbe.save();
                DataService.startDataService(getApplicationContext());
                Intent i = new Intent(context,MainActivity.class);
                startActivity(i);
                finish();
                _pd.dismiss();
            }

            @Override
            public void onLoginHTTPError(HTTPException exception) {
                UserDBEntry udbe = new UserDBEntry(context);
                udbe.logout();
                etEmail.setText("");
                etPWD.setText("");
                _pd.dismiss();
                // HTTP failures show the server's error message, while other failures show the
                // exception message.
                Toast.makeText(context.getApplicationContext(),exception.getErrorMessage(),Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLoginError(Exception exception) {
                UserDBEntry udbe = new UserDBEntry(context);
                udbe.logout();
                etEmail.setText("");
                etPWD.setText("");
                _pd.dismiss();
                Toast.makeText(context.getApplicationContext(),exception.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
        Lite aggregator = Lite.getInstance();
        // The request finishes later, and the progress dialog stays up until one of the three
        // callbacks dismisses it.
        aggregator.login(this, usr, pwd, new SRLoginCallback(this,pd));
    }

}
