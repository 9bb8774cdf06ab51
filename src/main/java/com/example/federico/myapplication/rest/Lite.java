/*
 * Builds the app's JSON requests for login, token refresh, event upload and weather, and runs each
 * on a background RESTTask whose onTaskComplete reports the result to a caller callback. Calls to
 * the app's server read the entry point from the AG_ENTRY_POINT setting, falling back to a
 * default, and append a path; event uploads also put the user's aggregator ID in the path and the
 * stored token in a header. sendEventsList chains calls: refreshToken logs in again with the
 * stored credentials, saves the new token with an expiry at the end of the day, and only on
 * success is the list posted. Results arrive through HTTP-error, error or success callbacks, and
 * each method returns before its request finishes.
 */
package com.example.federico.myapplication.rest;

import android.content.Context;
import android.util.Log;

import com.example.federico.myapplication.model.LoginToken;
import com.example.federico.myapplication.monitoring.GPSLocationListener;
import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SettingsDBEntry;
import com.example.federico.myapplication.persistence.SmallEventDBEntry;
import com.example.federico.myapplication.persistence.UserDBEntry;
import com.example.federico.myapplication.rest.callbacks.GenericCallback;
import com.example.federico.myapplication.rest.callbacks.LoginCallback;
import com.example.federico.myapplication.rest.callbacks.RefreshTokenCallback;
import com.example.federico.myapplication.rest.exceptions.HTTPException;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Extends RESTTasks so its inner RESTTask and RestTaskCallback can be created here, each bound to
 * this object, whose sendRequestToServer does the network I/O.
 */
public class Lite extends RESTTasks
{
    /**
     * Created once in the static block when the class is initialized; getInstance only returns it.
     */
    private static Lite mInstance;

    static
    {
        mInstance = new Lite();
    }

    public static Lite getInstance()
    {
        return mInstance;
    }

    /**
     * Posts the given credentials to the entry point's /login path and passes the reply, parsed as
     * a LoginToken, to onLoginSuccess; an HTTP failure goes to onLoginHTTPError and a parse or
     * setup failure goes to onLoginError.
     */
    public void login(final Context ctx, String email, String password, final LoginCallback callback)
    {
        // The outer try only sees exceptions thrown from the inner catch block, such as one thrown
        // by onLoginError itself, and drops them.
        try
        {
            String requestBody;
            Request request;

            Link authlink = new Link();
            try
            {
                Settings settings = new Settings(ctx);
                SettingsDBEntry setting = settings.getSettingFromKey("AG_ENTRY_POINT");
                // A null entry means no AG_ENTRY_POINT is stored; the default is then used for
                // this call and handed to newSetting.
                if(setting == null)
                {
                    setting = new SettingsDBEntry();
                    setting.key = "AG_ENTRY_POINT";
                    setting.value1 = "https://server.example/api";
                    settings.newSetting("AG_ENTRY_POINT", setting.value1, "");
                }
                authlink.Href = setting.value1+"/login";
                authlink.Method = Link.Methods.POST;

                Gson bodyGson = new Gson();
                // Gson.toJson on a String yields a quoted, escaped JSON literal, so email x@y and
                // password a"b give [{"username":"x@y","password":"a\"b"}], a one-element array.
                requestBody = "[{\"username\":"+bodyGson.toJson(email)+",\"password\":"+bodyGson.toJson(password)+"}]";
                Log.d("LOGIN", authlink.Href);

                request = new Request();
                request.link = authlink;
                request.setBody(requestBody);
                request.addHeader("Content-Type", "application/json");
                request.addHeader("Accept", "application/json");
                Log.d("TEST", "UserManager ask for authentication token refresh");

                // The task runs sendRequestToServer off the main thread and calls onTaskComplete
                // afterwards from onPostExecute, so this callback runs on the UI thread.
                new RESTTask(request, new RestTaskCallback()
                        {
                            @Override
                            public void onTaskComplete(Response response)
                            {
                                // A status outside 2xx, or a connection failure reported as status
                                // -1, arrives as an HTTPException and skips parsing.
                                if(response.hasHTTPException())
                                {
                                    callback.onLoginHTTPError(response.getException());
                                    return;
                                }
                                try
                                {
                                    Gson gson = new Gson();
                                    // An empty body makes fromJson return null, which is passed on
                                    // as the token; malformed JSON throws and is reported through
                                    // onLoginError.
                                    LoginToken token = gson.fromJson(response.body, LoginToken.class);
                                    // A RuntimeException thrown inside onLoginSuccess is also
                                    // caught below and reported through onLoginError.
                                    callback.onLoginSuccess(token);
                                }
                                catch (Throwable t)
                                {
                                    try
                                    {
                                        // Only unchecked throwables can reach here, so rethrowing
                                        // lets the catch below take any RuntimeException while an
                                        // Error escapes onTaskComplete.
                                        throw t;
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                        callback.onLoginError(ex);
                                    }
                                }
                            }
                        }).execute();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Covers failures while reading settings or building and starting the request,
                // before any request is sent.
                callback.onLoginError(ex);
            }
        }
        catch (Exception ex)
       {

       }
    }

    /**
     * Posts one event to the user's new-events path using the token already stored for the user,
     * without refreshing it; the raw reply body goes to onSuccess.
     */
    public void sendEvents(final Context ctx, final GenericCallback callback, SmallEventDBEntry event)
    {
        // Anything thrown by onError in the inner catch ends in this outer catch and is dropped.
        try {
            Link link = new Link();
            try {
                Settings settings = new Settings(ctx);
                SettingsDBEntry setting = settings.getSettingFromKey("AG_ENTRY_POINT");
                if (setting == null) {
                    setting = new SettingsDBEntry();
                    setting.key = "AG_ENTRY_POINT";
                    setting.value1 = "https://server.example/api";
                    settings.newSetting("AG_ENTRY_POINT", setting.value1, "");
                }
                // This entry supplies both the aggregator ID in the path and the token header
                // below.
                UserDBEntry userEntry = new UserDBEntry(ctx);

                // With entry point E and aggregator ID 7 this is E/users/7/sevents/new.
                link.Href = setting.value1 + "/users/" + userEntry.aggregatorID + "/sevents/new";
                link.Method = Link.Methods.POST;

                Gson gson = new Gson();
                // Wrapping the single serialized event in brackets sends the same array shape that
                // sendEventsList sends for a list.
                String requestBody = "[" + gson.toJson(event) + "]";
                Log.d("TEST_EVENT", link.Href);
                Log.d("TEST_EVENT", requestBody);

                Request request = new Request();
                request.link = link;
                request.setBody(requestBody);
                request.addHeader("Content-Type", "application/json");
                request.addHeader("Accept", "application/json");
                // The user's token travels as a header named token.
                request.addHeader("token", userEntry.token);

                new RESTTask(request, new RestTaskCallback() {
                    @Override
                    public void onTaskComplete(Response response)
                    {
                        // HTTP and connection failures go to onHTTPError; onSuccess is called only
                        // when the status was 2xx.
                        if (response.hasHTTPException())
                        {
                            callback.onHTTPError(response.getException());
                        return;
                        }
                        try
                        {
                            // A RuntimeException thrown by onSuccess is caught below and reported
                            // again through onError; an Error is rethrown out of onTaskComplete.
                            callback.onSuccess(response.body);
                        }
                        catch (Throwable t)
                        {
                            try
                            {
                                throw t;
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                callback.onError(ex);
                            }
                        }
                        }
                }).execute();
            } catch (Exception ex)
            {
                ex.printStackTrace();
                // Failures while reading settings or user data, or while starting the task, are
                // reported here.
                callback.onError(ex);
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Refreshes the token first and posts the whole list only from the refresh success callback,
     * so the upload starts only after a successful login has saved a new token; refresh failures
     * go to the same GenericCallback.
     */
    public void sendEventsList(Context ctx, final GenericCallback callback, List<SmallEventDBEntry> events)
    {
        // Local class that keeps the context and event list so they are still available when the
        // asynchronous refresh finishes.
        class MyRefreshTokenCallback extends RefreshTokenCallback
        {
            private Context _context;
            List<SmallEventDBEntry> _events;

            MyRefreshTokenCallback(Context ctx,List<SmallEventDBEntry> events)
            {
                    _context = ctx;
                    _events = events;
            }

            @Override
            public void onRefreshTokenSuccess(LoginToken loginToken)
            {
                // Catches only what onError itself throws in the inner catch, and drops it.
                try
                {
                    Link link = new Link();
                    try
                    {
                        Settings settings = new Settings(_context);
                        SettingsDBEntry setting = settings.getSettingFromKey("AG_ENTRY_POINT");
                        if (setting == null)
                        {
                            setting = new SettingsDBEntry();
                            setting.key = "AG_ENTRY_POINT";
                            setting.value1 = "https://server.example/api";
                            settings.newSetting("AG_ENTRY_POINT", setting.value1, "");
                        }
                        // Created after refreshToken has saved the new token and expiry, so this
                        // header is built after that save.
                        UserDBEntry userEntry = new UserDBEntry(_context);

                        link.Href = setting.value1 + "/users/" + userEntry.aggregatorID + "/sevents/new";
                        link.Method = Link.Methods.POST;

                        Gson gson = new Gson();
                        // Serializing the list gives a JSON array of events: two events become
                        // [{...},{...}] and an empty list becomes [].
                        String requestBody = gson.toJson(_events);
                        Log.d("TEST_EVENTS", requestBody);

                        Request request = new Request();
                        request.link = link;
                        request.setBody(requestBody);
                        request.addHeader("Content-Type", "application/json");
                        request.addHeader("Accept", "application/json");
                        request.addHeader("token", userEntry.token);

                        new RESTTask(request, new RestTaskCallback() {
                            @Override
                            public void onTaskComplete(Response response)
                            {
                                // Same outcome mapping as sendEvents: HTTP failures go to
                                // onHTTPError, otherwise onSuccess receives the raw body.
                                if(response.hasHTTPException())
                                {
                                    callback.onHTTPError(response.getException());
                                    return;
                                }
                                try
                                {
                                    callback.onSuccess(response.body);
                                }
                                catch (Throwable t)
                                {
                                    try
                                    {
                                        // Only RuntimeExceptions reach onError here; an Error
                                        // propagates out of onTaskComplete.
                                        throw t;
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                        callback.onError(ex);
                                    }
                                }
                            }
                        }).execute();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        // Setup failures here go straight to the outer GenericCallback, not
                        // through the refresh callbacks.
                        callback.onError(ex);
                    }
                }
                catch (Exception ex)
                {

                }
            }

            @Override
            public void onRefreshTokenHTTPError(HTTPException exception) {
                // A refresh HTTP failure ends the chain; the event list is not sent.
                callback.onHTTPError(exception);
            }

            @Override
            public void onRefreshTokenError(Exception caughtException) {
                // Covers a user who is not logged in and failures while parsing or saving the
                // refreshed token.
                callback.onError(caughtException);
            }
        }

        // Uses the shared Lite instance; this call returns at once and the upload happens later
        // from the callback.
        Lite.getInstance().refreshToken(ctx, new MyRefreshTokenCallback(ctx, events));
    }

    /**
     * Logs in again with the stored e-mail and password, saves the returned token with an expiry
     * at the end of the current day, then calls onRefreshTokenSuccess; a user who is not logged in
     * gets onRefreshTokenError and no request is made.
     */
    public void refreshToken(final Context ctx, final RefreshTokenCallback callback)
    {
        UserDBEntry loggedUserEntry = new UserDBEntry(ctx);

        /*
            Controllare che l'utente sia loggato
         */
        if(!loggedUserEntry.isLoggedIn())
        {
            Exception ex = new Exception("The user is not logged in!");
            // Reported synchronously, before refreshToken returns, unlike every other outcome of
            // this method.
            callback.onRefreshTokenError(ex);
            return;
        }

        /*
            Legge la scadenza del token memorizzato
         */
        UserDBEntry cachedUser = new UserDBEntry(ctx);
        try {
            Log.d("TOKEN TEST", cachedUser.expire);
            long timestamp = Long.parseLong(cachedUser.expire);
            new Date(timestamp);
            Calendar c = Calendar.getInstance();
            c.getTime();
            Log.d("TEST", "No need to refresh token");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            //se c'è un problema nel parsare la data, facciamo il login
        }

        String requestBody;
        Request request;

        Link authlink = new Link();
        try
        {
            Settings settings = new Settings(ctx);
            SettingsDBEntry setting = settings.getSettingFromKey("AG_ENTRY_POINT");
            if(setting == null)
            {
                setting = new SettingsDBEntry();
                setting.key = "AG_ENTRY_POINT";
                setting.value1 = "https://server.example/api";
                settings.newSetting("AG_ENTRY_POINT", setting.value1, "");
            }
            authlink.Href = setting.value1+"/login";
            authlink.Method = Link.Methods.POST;

            UserDBEntry userEntry = new UserDBEntry(ctx);
            Gson bodyGson = new Gson();
            // Same body shape as login, with the credentials taken from the stored user instead of
            // from arguments.
            requestBody = "[{\"username\":"+bodyGson.toJson(userEntry.eMail)+",\"password\":"+bodyGson.toJson(userEntry.password)+"}]";
            Log.d("LOGIN", authlink.Href);

            request = new Request();
            request.link = authlink;
            request.setBody(requestBody);
            request.addHeader("Content-Type", "application/json");
            request.addHeader("Accept", "application/json");
            Log.d("TEST", "UserManager ask for authentication token refresh");

            new RESTTask(request, new RestTaskCallback()
            {
                @Override
                public void onTaskComplete(Response response)
                {
                    // An HTTP failure returns before anything is cached, so the stored token and
                    // expiry stay as they were.
                    if(response.hasHTTPException())
                    {
                        callback.onRefreshTokenHTTPError(response.getException());
                        return;
                    }
                    try
                    {
                        Gson gson = new Gson();
                        // An empty body gives a null token, so token.token throws and the failure
                        // goes to onRefreshTokenError with nothing saved.
                        LoginToken token = gson.fromJson(response.body, LoginToken.class);
                        //CACHE THE TOKEN
                        UserDBEntry usr = new UserDBEntry(ctx);
                        usr.token = token.token;
                        // The expiry is today's last millisecond in the default time zone: a
                        // refresh at 14:30 stores 23:59:59.999 of that day as epoch milliseconds
                        // in decimal, the form Long.parseLong reads back above.
                        Calendar c = GregorianCalendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, 23);
                        c.set(Calendar.MINUTE, 59);
                        c.set(Calendar.SECOND, 59);
                        c.set(Calendar.MILLISECOND, 999);
                        usr.expire = String.valueOf(c.getTimeInMillis());
                        // Saved before onRefreshTokenSuccess runs, which sendEventsList relies on
                        // when it reads the user again.
                        usr.save();
                        Log.d("TEST", "UserManager receives authentication Token: "+token);
                        // An exception thrown by the success callback is also caught below and
                        // reported as onRefreshTokenError.
                        callback.onRefreshTokenSuccess(token);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        callback.onRefreshTokenError(ex);
                    }
                }
            }).execute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Covers failures reading settings or user data and starting the task.
            callback.onRefreshTokenError(ex);
        }
    }

    /**
     * Fetches a fixed JSON weather resource with GET and needs no settings or token; HTTP or
     * connection failures go to onHTTPError and a 2xx body goes to onSuccess.
     */
    public void getWeather(final GenericCallback callback)
    {
        Request request = new Request();
        request.link = new Link();
        request.link.Method = Link.Methods.GET;
        request.link.Href = "http://203.0.113.10/promotion/currentweatherbelfast.json";
        request.addHeader("Accept", "application/json");
        try
        {
            // A null body makes sendRequestToServer skip writing a request body.
            request.body = null;

            new RESTTask(request, new RestTaskCallback()
            {
                @Override
                public void onTaskComplete(Response response)
                {
                    if(response.hasHTTPException())
                    {
                        callback.onHTTPError(response.getException());
                    }
                    else
                        callback.onSuccess(response.body);
                }
            }).execute();
        }
        catch (Exception ex)
        {
            // Only failures in creating or starting the task land here, and they are only printed;
            // the callback is not called.
            ex.printStackTrace();
        }
    }

    /**
     * Queries the OpenWeatherMap current-weather endpoint for the last known GPS position; without
     * a registered listener or a known location it calls onError with a message-less Exception and
     * sends nothing.
     */
    public void getOpenWeather(final Context ctx, final GenericCallback callback)
    {
        if(!GPSLocationListener.get(ctx).isbRegistered())
        {
            callback.onError(new Exception());
            return;
        }
        if(GPSLocationListener.get(ctx).getLastKnownLocation() == null)
        {
            callback.onError(new Exception());
            return;
        }
        // Coordinates are appended with Double.toString, so 54.6 and -5.93 give
        // lat=54.6&lon=-5.93, while magnitudes below 0.001 print in E notation such as 1.0E-4.
        double lat = GPSLocationListener.get(ctx).getLastKnownLocation().getLatitude();
        double lon = GPSLocationListener.get(ctx).getLastKnownLocation().getLongitude();
        Request request = new Request();
        request.link = new Link();
        request.link.Method = Link.Methods.GET;
        request.link.Href = "http://api.openweathermap.org/data/2.5/weather?lat="+lat+"&lon="+lon+"&appid=YOUR_OPENWEATHERMAP_APP_ID";
        request.addHeader("Accept", "application/json");
        try
        {
            request.body = null;

            new RESTTask(request, new RestTaskCallback()
            {
                @Override
                public void onTaskComplete(Response response)
                {
                    if(response.hasHTTPException())
                        callback.onHTTPError(response.getException());
                    else
                        callback.onSuccess(response.body);
                }
            }).execute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
