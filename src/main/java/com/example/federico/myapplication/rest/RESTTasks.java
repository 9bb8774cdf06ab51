/*
 * Performs one blocking HTTP exchange with HttpURLConnection and wraps it in an AsyncTask so
 * callers get the Response on the UI thread. RESTTask runs sendRequestToServer on a background
 * thread, then hands the Response to a RestTaskCallback in onPostExecute. Both are inner classes,
 * so they must be created from a RESTTasks object, such as the Lite subclass, whose
 * sendRequestToServer they use. Exceptions during the exchange come back inside the Response as an
 * HTTPException instead of being thrown.
 */
package com.example.federico.myapplication.rest;

import android.os.AsyncTask;
import android.util.Log;

import com.example.federico.myapplication.rest.exceptions.HTTPException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RESTTasks
{
    /**
     * Created lazily by getInstance, and separate from any subclass instance such as the one Lite
     * keeps.
     */
    private static RESTTasks instance;

    /**
     * Protected: outside this package and its subclasses, an instance comes only from getInstance.
     */
    protected RESTTasks()
    {

    }

    public static RESTTasks getInstance() {
        if (RESTTasks.instance == null)
            RESTTasks.instance = new RESTTasks();

        return RESTTasks.instance;
    }

    /**
     * Blocks until the exchange ends or a 30 s timeout hits, which is why RESTTask calls it off
     * the main thread.
     */
    public Response sendRequestToServer(Request request)
    {
        HttpURLConnection urlConnection = null;
        String body = "";
        Response completeResponse = new Response();
        try
        {
            URL urlToRequest = new URL(request.link.Href);
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            urlConnection.setRequestMethod(request.link.Method);
            // addRequestProperty below adds to this value rather than replacing it, so a caller's
            // Accept header is sent alongside it.
            urlConnection.setRequestProperty("Accept", "application/json");
            if(request.headers != null) {
                for (Map.Entry<String, List<String>> entry : request.headers.entrySet()) {
                    // Multiple values are joined with a comma and space, so values a and b become
                    // "a, b"; an empty list sends the header with an empty value.
                    StringBuilder headerValue = new StringBuilder();
                    List<String> type = entry.getValue();
                    Iterator<String> it = type.iterator();
                    if (it.hasNext()) {
                        headerValue.append(it.next());

                        while (it.hasNext()) {
                            headerValue.append(", ").append(it.next());
                        }
                    }
                    urlConnection.addRequestProperty(entry.getKey(), headerValue.toString());
                }
            }
            // 30000 ms applies both to connecting and to each read.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            if(request.body != null)
            {
                //scrivendo dentro il body
                urlConnection.setDoOutput(true);
                OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream());
                osw.write(request.body);
                osw.flush();
                osw.close();
            }
            int statusCode = urlConnection.getResponseCode();
            // Only 2xx counts as success: a 404 gives HTTPException(404, error body), while 200
            // through 299 go on to read the body.
            if(statusCode < HttpURLConnection.HTTP_OK || statusCode >= HttpURLConnection.HTTP_MULT_CHOICE)
            {
                String errorMessage = "";
                //gestisce gli errori (codici fuori da 2xx); una risposta senza corpo non ha error stream
                InputStream errorStream = urlConnection.getErrorStream();
                if(errorStream != null)
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(errorStream));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        errorMessage += inputLine;

                    in.close();
                }
                HTTPException httpEX = new HTTPException(statusCode, errorMessage);
                completeResponse.setException(httpEX);
                return completeResponse;
            }
            Map<String, List<String>> headers = urlConnection.getHeaderFields();
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String inputLine;

            // Lines are joined without separators, so a body of a, newline, b becomes ab.
            while ((inputLine = in.readLine()) != null)
                body += inputLine;

            in.close();
            completeResponse.setHeaders(headers);
            completeResponse.setBody(body);
        }
        catch (Exception e)
        {
            // Bad URLs, timeouts and I/O errors become status -1 with the exception's message, so
            // callers see them as HTTP failures.
            HTTPException httpEX = new HTTPException(-1, e.getMessage());
            completeResponse.setException(httpEX);
            Log.e("Errore", "connessione fallita");
        }
        finally
        {
            // Runs on every path, including the early return for error statuses.
            if(urlConnection != null)
                urlConnection.disconnect();
        }
        return completeResponse;
    }


    /**
     * Inner class, so each task needs an enclosing RESTTasks instance that supplies
     * sendRequestToServer.
     */
    public class RESTTask extends AsyncTask<Request, String, Response>
    {
        private RestTaskCallback mCallback;
        private Request mRequest;

        public RESTTask(Request request, RestTaskCallback callback)
        {
            mRequest = request;
            mCallback = callback;
        }

        @Override
        protected Response doInBackground(Request... request)
        {
            // Uses the request given to the constructor and ignores execute's arguments, which is
            // why execute() is called with none.
            return sendRequestToServer(mRequest);
        }

        @Override
        protected void onPostExecute(Response response)
        {
            // Runs on the UI thread after doInBackground returns, passing the Response on
            // unchanged.
            mCallback.onTaskComplete(response);
            super.onPostExecute(response);
        }
    }

    /**
     * Non-static inner class, so anonymous subclasses must also be created from a RESTTasks
     * instance.
     */
    public abstract class RestTaskCallback
    {
        public abstract void onTaskComplete(Response response);
    }
}
