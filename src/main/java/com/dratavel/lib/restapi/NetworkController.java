/*
 * Sends REST calls through one shared Volley queue and reports each outcome to a listener supplied
 * by the caller. connect checks connectivity and may show a blocking progress dialog. It then
 * builds the full URL from a host and a path picked by request code, wraps the caller's listener
 * in a NetworkRequest and queues it. The single instance, its showDialog flag, its current dialog
 * and its queue are shared by every caller, so a flag set once holds for all later calls. The
 * dialog is handed back through ResultListener rather than closed here.
 */
package com.dratavel.lib.restapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkController {
	private ProgressDialog 			progressDialog;
	private static final String 	mClass = "NetworkController";
	private static NetworkController  controller = new NetworkController();
	/**
	 * Read on each connect and stays as last set.
	 */
	boolean                         showDialog = true;
	private RequestQueue            requestQueue;
	    
	public static NetworkController getInstance() {
		return controller;
	}
	
	public void showDialog (boolean show) {
		showDialog = show;
	}
	
	/**
	 * When offline, only a toast is shown and resultListener is never called. An exception while
	 * building the request is printed and also produces no callback.
	 */
	public void connect(final Context context, final int requestCode, int method, HashMap<String, String> headers, HashMap<String, String> params, final ResultListener resultListener) {
		Logger logger = new Logger(mClass, "connect");
		String 			url = "";
		
		try {
			if (CheckNetworkState.isOnline(context)) {
				if (showDialog) {
					showDialog(context);
				}
				
				if (StartActivity.gServerName.equalsIgnoreCase("app1.server.example")) {
					url = "https://api1.server.example" + getUrl(requestCode);
				} else {
					url = "https://backend.server.example:8443" + getUrl(requestCode);
				}
				// A docsapiurl setting (defaults.json) replaces the host chosen above.
				if (StartActivity.gDocsApiUrl != null && StartActivity.gDocsApiUrl.length() > 0) {
					url = StartActivity.gDocsApiUrl + getUrl(requestCode);
				}
				
				logger.info("URL >" + url + "<");
				
				NetworkRequest request = new NetworkRequest(context, url, method, headers, params, new Response.Listener<JSONObject>() {
	
					@Override
					public void onResponse(JSONObject response) {
						logger.info("onResponse() called");
						// The dialog passed is the field as it is when the response arrives. If
						// another connect has shown a new dialog in the meantime, this listener
						// receives the newer one.
						resultListener.onResult(requestCode, true, response, null, progressDialog);
					}
				},
						
				new Response.ErrorListener() {
	
					@Override
					public void onErrorResponse(VolleyError error) {
						logger.error("onErrorResponse() called");
						resultListener.onResult(requestCode, false, null, error, progressDialog);
						error.printStackTrace();
					}
				});
					
				request.setShouldCache(false);
				// Volley adds the current timeout times the multiplier (1) on each retry, so with
				// 2 retries the three attempts wait 500, 1000 and 2000 ms.
				request.setRetryPolicy(new DefaultRetryPolicy(500, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				// One request queue, built on the first call, serves every later one.
				if (requestQueue == null) {
					requestQueue = Volley.newRequestQueue(context);
				}
				requestQueue.add(request);
			} else {
				logger.error("Network not available!");
				Toast.makeText(context, "Network not available!", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An unknown code is logged and gives an empty path, so the request goes to the bare host.
	 */
	private String getUrl( int requestCode) {
		Logger logger = new Logger(mClass, "getUrl");
		String 	url = "";
		
		switch (requestCode) {
		case UrlConstants.GET_CHECK_LOGIN_ADDRESS:
			url = UrlConstants.URL_GET_CHECK_LOGIN_ADDR;
			break;
		case UrlConstants.PUT_SAVE_PASSWORD:
			url = UrlConstants.URL_SAVE_PASSWORD;
			break;
		case UrlConstants.GET_PASSWORD:
			url = UrlConstants.URL_LOGIN;
			break;
		case UrlConstants.GET_DOC:
			url = UrlConstants.URL_DOC;
			break;
		case UrlConstants.GET_ANSWER:
			url = UrlConstants.URL_CHECK_ANSWER;
			break;
		default:
			logger.error("Unexpected URL requestCode " + requestCode);
			break;
		}
		
		return url;
	}
	
	 /**
     * Show an activity spinner. Show it regardless of the current screen state
     */
    private void showDialog(Context c) {
        try {
        	// Any dialog still showing is closed first, because the field is overwritten and the
        	// old dialog could not be reached afterwards.
        	if (progressDialog != null && progressDialog.isShowing()) {
        		progressDialog.dismiss();
        	}
        	
            progressDialog = new ProgressDialog(c);
            // Back cannot dismiss it; it stays until whoever receives onResult closes it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface ResultListener {
	    /**
	     * On success, response is set and error is null; on failure it is the reverse. dialog is
	     * null if no dialog has ever been shown.
	     */
	    public void onResult(int requestCode, boolean success, JSONObject response, VolleyError error, ProgressDialog dialog);
	}
}
