/*
 * A Volley request whose raw reply is turned into a small JSONObject for the listener.
 * parseNetworkResponse sorts the body into three cases. PDF bytes are stored in
 * StartActivity.gDocPdfData and cached under the Content-Disposition value. A text reply starting
 * with OTK or PWD is split into four slash-separated fields. Any other body is read by Gson as a
 * list of Doc into StartActivity.gDocs, and only the count is returned. deliverResponse hands the
 * result to the listener, and failures are logged before Volley passes them to the error listener
 * given to the constructor.
 */
package com.dratavel.lib.restapi;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.diag.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequest extends Request<JSONObject> {
	private final String 					mClass = "NetworkRequest";
    private Response.Listener<JSONObject> 	listener;
    private Map<String, String> 			params;
    private Map<String, String> 			mHeaderParams;
    String                                  url = "";
    Context                                 context;
    private MoCache                         mCache = MoCache.getInstance();

    public NetworkRequest(Context ctx, String url, int method, Map<String, String> headers, Map<String, String> params,
     Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // Caching is off, so each call goes to the network.
        setShouldCache(false);
        
        try {
        	this.listener = responseListener;
        	this.mHeaderParams = headers;
        	this.params = params;
        	context = ctx;
        	this.url = url;
			displayParams(url);			

        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    @Override
    protected Map<String, String> getParams()
            throws AuthFailureError {
    	// An empty map means Volley encodes no body parameters.
    	if (params == null) {
        	return new HashMap<String, String>();
        }
        
        return params;
    }
    
    @Override
	public Map<String, String> getHeaders() throws AuthFailureError {
    	Logger logger = new Logger(mClass, "getHeaders");
    	// The caller's header map is returned as it was passed in.
    	return mHeaderParams;
	}

    @Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    	Logger logger = new Logger(mClass, "parseNetworkResponse");
    	logger.info("Called");
    	
        try {
        	boolean pdfReturned = false;
        	String  filename = null;
        	
        	// A PDF is recognised only when the body is longer than four bytes; a body of exactly
        	// four bytes takes the text route.
        	if (response.data != null && response.data.length > 4) {
        		byte[] pdfmsg = new byte[4];
        	
        		for (int i=0; i<4; i++)
        			pdfmsg[i] = response.data[i];
        	
        		String pdfid = new String(pdfmsg);
        		
        		// The comparison ignores case, so a body starting "%pdf" also counts.
        		if (pdfid.equalsIgnoreCase("%PDF"))
        			pdfReturned = true;
        	}
        	
        	// This is the raw header value, used unparsed both as the cache key and inside the
        	// returned JSON.
        	filename = response.headers.get("Content-Disposition");
        	            
        	if (pdfReturned) {
        		logger.info("pdflen >" + response.data.length + "<" + " filename >" + filename + "<");
        		// A copy is kept in the shared global so other code can read the document after
        		// this request ends.
        		StartActivity.gDocPdfData = Arrays.copyOf(response.data, response.data.length);
        		
        		if (filename != null)
        			mCache.saveToCache(StartActivity.gDocPdfData, filename);
        		
	        	// A missing header gives the text "null" here, so the reply is {"pdf":"null"}.
	        	String json = "{ \"pdf\" : \"" + filename + "\" } ";
            	return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        	} else {
        		// Volley's parseCharset falls back to ISO-8859-1 when the Content-Type header
        		// names no charset.
        		String jsonString = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
        	
            	logger.info("jsonString >" + jsonString + "<");
            	    
	        	// The prefixes are matched with case, so "otk/..." is parsed as a document list.
	        	if (!jsonString.startsWith("OTK") && !jsonString.startsWith("PWD")) {
	        		Gson 	gson = new Gson();
	        	
	        		logger.info("JSONSTR >" + jsonString + "<");
	        		// Gson returns null for an empty body, which leaves noofdocs at 0.
	        		StartActivity.gDocs  = gson.fromJson(jsonString, new TypeToken<ArrayList<Doc>>() {}.getType());
	        		int noofdocs = 0;
	        		
	        		if (StartActivity.gDocs != null) {
	        			noofdocs = StartActivity.gDocs.size();
	        			
	        			logger.info("Docs has " + noofdocs + " rows");
	        		} else {
	        			logger.error("Docs is null");
	        		}
	        	
	        		// For example, three documents give {"noofdocs":3}.
	        		String json = "{ \"noofdocs\" : " + noofdocs + " } ";
            		logger.info("json >" + json + "<");
            		return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
	        	} else {
	        		// Four fields are expected, e.g. "OTK/12/34/Pet?" gives status OTK,
	        		// studentid 12, householdid 34 and question "Pet?". The question keeps any '/'.
	        		String parts[] = jsonString.split("/", 4);
	        	
	        		// A reply with fewer slashes fails here; "PWD/12" splits into only 2 parts and
	        		// becomes a ParseError.
	        		if (parts.length == 4) {
		            	// studentid and householdid are inserted without quotes, so they must be
		            	// JSON numbers. "OTK/ab/34/x" makes the JSONObject constructor throw, and
		            	// that ends as a ParseError below.
		            	String json = "{ \"status\" : \"" + parts[0] + "\", \"studentid\" : " + parts[1] + ", \"householdid\" : " + parts[2] + ", \"question\" : \"" + parts[3] + "\" } ";
		            	return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
	        		} else {
	        			logger.error("Invalid response >" + jsonString + "<");
	        			return Response.error(new ParseError(response));
	        		}
	        	}
        	}
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
            return Response.error(new ParseError(e));
        } catch(JSONException e) {
        	e.printStackTrace();
        	return Response.error(new ParseError(e));
        } catch (Exception e) {
        	e.printStackTrace();
			return Response.error(new ParseError(e));
        }
    }

    @Override
	protected void deliverResponse(JSONObject response) {
    	Logger logger = new Logger(mClass, "deliverResponse");

    	try {
        	// Exceptions from the listener are caught here, so they stop before Volley's delivery
        	// code.
        	listener.onResponse(response);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    @Override
	public Response.ErrorListener getErrorListener() {
        return super.getErrorListener();
    }
           
    @Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
    	Logger logger = new Logger(mClass, "parseNetworkError");
        int statuscode = 0;
        
        // statuscode stays 0 when there is no HTTP response at all, for example after a timeout.
        if (volleyError != null && volleyError.networkResponse != null) {
        	statuscode = volleyError.networkResponse.statusCode;
        	logger.info("Headers >" + volleyError.networkResponse.allHeaders + "<");
        }

        logger.info("Status Code " + statuscode + " ");
        volleyError.printStackTrace();
        return super.parseNetworkError(volleyError);
    }
    
    @Override
    public void deliverError(VolleyError error) {
    	Logger logger = new Logger(mClass, "deliverError");
    	
    	try {
    		logger.error("Error " + error);
    		error.printStackTrace();
    		super.deliverError(error);
    	} catch (Exception e) {
    		// If logging throws, the error is still delivered to the error listener.
    		super.deliverError(error);
    	}
    }
    
    private void displayParams(String url) {
    	Logger logger = new Logger(mClass, "displayParams");
    	
    	try {
    		if (params == null) {
    			return;
    		}

			for (Map.Entry<String, String> entry : params.entrySet()) {
				String name = entry.getKey();
		        String value = entry.getValue();
		    }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
