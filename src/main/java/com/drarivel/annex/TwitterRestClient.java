/*
 * Static helpers that append an action name to the API base URL and send GET or POST requests
 * through one shared AsyncHttpClient, handing the results to the caller's response handler.
 */
package com.drarivel.annex;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class TwitterRestClient {
private static AsyncHttpClient client = new AsyncHttpClient(); 
public static String urlT="https://api.news.example/api.php?action=";
    public static void get(String url, AsyncHttpResponseHandler responseHandler) { 
        // For example, get("news", h) requests the base URL followed by "news", with no query
        // parameters.
        url=urlT+url;
        Log.e("GET",url);
        client.get(url, null, responseHandler);
    }
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) { 
        url=urlT+url;
        // request parameters may carry credentials, so only the URL is logged
        Log.e("POST",url);
        client.post(url, params, responseHandler);
    } 

}
