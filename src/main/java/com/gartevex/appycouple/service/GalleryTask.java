/*
 * Fetches the gallery JSON in the background, sending along the cookies that the WebView
 * CookieManager holds for the URL, then stores its parts on the application. doInBackground copies
 * each name=value cookie into an Apache cookie store scoped to the request host, adds a flag
 * cookie, runs the GET and returns the body as a string; it also saves the session-token cookie on
 * the application. onPostExecute parses the body on the UI thread, sets wedding, sorted gallery,
 * guest and both spouses, and broadcasts "GalleryLoaded", or "GalleryErrorLoading" if any step
 * throws.
 */
package com.gartevex.appycouple.service;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.helpers.Log;

import edu.emory.mathcs.backport.java.util.Collections;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryTask
    extends AsyncTask<String, Void, String>
{
    private static final String LOG_TAG = "GalleryTask";

    /**
     * Static, so every instance uses the activity of the most recently constructed task.
     */
    private static Activity _activity;

    public GalleryTask(Activity activity)
    {
        Log.d(LOG_TAG, "GalleryTask:[" + activity + "]");
        _activity = activity;
    }

    @Override
    protected String doInBackground(String... urls)
    {
        String result = null;

        Log.d(LOG_TAG, "doInBackground:[" + urls + "]");

        CookieManager cm = CookieManager.getInstance();
        // Only the first URL is used; further arguments are ignored.
        String cookieString = cm.getCookie(urls[0]);

        BasicCookieStore cookieStore = new BasicCookieStore();
        DefaultHttpClient httpClient = new DefaultHttpClient();

        try
        {
            URI requestUri = new URI(urls[0]);
            HttpGet getRequest = new HttpGet(urls[0]);

            if (cookieString != null && !cookieString.equals(""))
            {
                // A pair whose value contains "=" splits into more than two parts and is skipped.
                // Names after the first keep a leading space, so "a=1; b=2" yields the names "a"
                // and " b".
                String[] cookieList = cookieString.split(";");

                for (int i = 0; i < cookieList.length; i++)
                {
                    String[] cookiePair = cookieList[i].split("=");
                    if (cookiePair.length == 2)
                    {
                        BasicClientCookie cookie = new BasicClientCookie(cookiePair[0], cookiePair[1]);
                        cookie.setDomain(requestUri.getHost());
                        cookieStore.addCookie(cookie);

                        // Spaces are stripped only for this comparison; the stored cookie keeps
                        // the name as split.
                        if (cookiePair[0].replaceAll(" ", "").equals("_weddingapp_session_token"))
                        {
                            ((MainApplication) _activity.getApplicationContext()).setToken(cookiePair[1]);
                        }
                    }
                }
            }

            // Added on every request, whether or not the WebView had cookies.
            BasicClientCookie cookie = new BasicClientCookie("_weddingapp_native_thumbnail_gallery", "true");
            cookie.setDomain(requestUri.getHost());
            cookieStore.addCookie(cookie);

            httpClient.setCookieStore(cookieStore);

            HttpResponse httpResponse = httpClient.execute(getRequest);
            HttpEntity responseEntity = httpResponse.getEntity();
            // With no entity, result stays null and is passed on to onPostExecute.
            if (responseEntity != null)
            {
                result = IOUtils.toString(responseEntity.getContent());
                Log.d(LOG_TAG, "doInBackground:[" + urls + "]=[" + result + "]");
                return (result);
            }
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "doInBackground", ex);
            // The method still returns null afterwards, so onPostExecute runs with it.
            _activity.sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("action", "GalleryErrorLoading"));
        }

        Log.d(LOG_TAG, "doInBackground:[" + urls + "]=[" + result + "]");
        return (result);
    }

    @Override
    protected void onCancelled()
    {
        Log.d(LOG_TAG, "onCancelled:[]");
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result)
    {
        Log.d(LOG_TAG, "onPostExecute:[" + result + "]");

        MainApplication app = (MainApplication) _activity.getApplicationContext();
        try
        {
            // If any of wedding, photos, guest, spouse1 or spouse2 is missing, the error action is
            // broadcast, but the parts set before the missing key stay stored on the application.
            JSONObject jsonObject = new JSONObject(result);
            app.setWedding(jsonObject.getJSONObject("wedding"));
            app.setGallery(getGalleryFromWeddingData(jsonObject));
            app.setGuest(jsonObject.getJSONObject("guest"));
            app.setSpouse(0, jsonObject.getJSONObject("spouse1"));
            app.setSpouse(1, jsonObject.getJSONObject("spouse2"));

            _activity.sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("action", "GalleryLoaded"));
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "onPostExecute", ex);
            _activity.sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("action", "GalleryErrorLoading"));
        }
    }

    @Override
    protected void onPreExecute()
    {
        Log.d(LOG_TAG, "onPreExecute:[]");
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void... values)
    {
        Log.d(LOG_TAG, "onProgressUpdate:[" + values + "]");
        super.onProgressUpdate(values);
    }

    /**
     * Copies "photos" into a list, sorts it and builds a new JSONArray, so the gallery order does
     * not depend on the server's order.
     */
    private JSONArray getGalleryFromWeddingData(JSONObject weddingData)
        throws JSONException
    {
        JSONArray galleryData = weddingData.getJSONArray("photos");
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();

        for (int i = 0; i < galleryData.length(); i++)
        {
            jsonValues.add(galleryData.getJSONObject(i));
        }

        // Order by position, then by photo id
        Collections.sort(jsonValues, new Comparator<JSONObject>()
            {
                public int compare(JSONObject a, JSONObject b)
                {
                    int diff = 0;

                    int aId = 0;
                    int bId = 0;
                    int aPosition = 0;
                    int bPosition = 0;

                    // Reads stop at the first missing key, leaving it and every later value at 0;
                    // for example, a missing pid on a keeps both positions at 0, so the pair
                    // compares equal.
                    try
                    {
                        aId = a.getInt("pid");
                        bId = b.getInt("pid");
                        aPosition = a.getInt("position");
                        bPosition = b.getInt("position");
                    }
                    catch (JSONException x)
                    {
                        Log.e(LOG_TAG, "JSONException in combineJSONArrays sort section", x);
                    }

                    // Positions 1 and 2 order by position whatever the pids; positions 2 and 2
                    // with pids 7 and 5 return +1, so pid 5 comes first.
                    if (aPosition < bPosition)
                    {
                        diff = -1;
                    }
                    else if (aPosition > bPosition)
                    {
                        diff = +1;
                    }
                    else
                    {
                        if (aId < bId)
                        {
                            diff = -1;
                        }
                        else if (aId > bId)
                        {
                            diff = +1;
                        }
                    }

                    return (diff);
                }
            });

        galleryData = new JSONArray(jsonValues);

        return (galleryData);
    }
}
