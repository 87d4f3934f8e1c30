/*
 * Queues HTTP requests whose responses are parsed as JSON arrays and runs them one at a time on a
 * background thread. Each result is reported through a DownloadHelperInterface callback together
 * with its request ID. Callers add requests with addReadDatabaseRequest and then call doRequests,
 * which copies the queue into a new RequestPool thread, starts it and clears the queue;
 * synchronize does both for the ranking exchange. Request IDs come from a static counter shared by
 * all instances. Callbacks run on the worker thread and receive null when no network is up or the
 * response could not be parsed.
 */
package de.lantator.reactmath;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {
	
	/**
	 * Connection requirements for the two-argument isNetworkAvailable; ENoConnection matches none
	 * of its cases there and so yields false.
	 */
	public enum ENetworkInfo {
		ENoConnection,
		EMobileEnabled,
		EWIFIEnabled,
		EMobileAndWIFIEnabled,
		EMobileOrWIFIEnabled
	}
	
	/**
	 * Called once per processed request, on the RequestPool thread, with the request's ID and the
	 * parsed array, or with null on failure.
	 */
	public interface DownloadHelperInterface {
		public void onReadDatabaseCompleted(long ID, JSONArray result);		
	}
		
	private static int mDoRequestsCount = 0;
	/**
	 * Incremented before each use, so the first ID handed out is 1.
	 */
	private static long mRequestIDCounter = 0;
	private Context mContext = null; 
	/**
	 * Pending requests collected until doRequests hands them to a RequestPool.
	 */
	private final ArrayList<Request> mRequests = new ArrayList<Request>();
	
	/**
	 * Leaves mContext null, but network checks and the worker thread both dereference it, so
	 * running requests needs the Context constructor.
	 */
	public DownloadHelper() { }

	public DownloadHelper(Context _context) { 
		mContext = _context;
		mRequests.clear();
	}
	 
	// returns true if a mobile data or a wifi connection is available
	public static boolean isNetworkAvailable(Context _context) { 
		boolean mobile_enabled = false;
		boolean wifi_enabled = false;
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo[] netInfo = cm.getAllNetworkInfo(); 
		// CONNECTING or CONNECTED sets a type's flag and DISCONNECTED clears it; other states
		// leave it as it was, so when several entries share a type, the last decisive one wins.
		for (NetworkInfo ni : netInfo) { 
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) 
				if (ni.getState() == NetworkInfo.State.CONNECTING || ni.getState() == NetworkInfo.State.CONNECTED) { 
					mobile_enabled = true;
				} else {
					if (ni.getState() == NetworkInfo.State.DISCONNECTED) { 
						mobile_enabled = false;
					}
				}
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) 
				if (ni.getState() == NetworkInfo.State.CONNECTING || ni.getState() == NetworkInfo.State.CONNECTED) { 
					wifi_enabled = true;
				} else {
					if (ni.getState() == NetworkInfo.State.DISCONNECTED) { 
						wifi_enabled = false;
					}
				}
		} 
		if (mobile_enabled == true || wifi_enabled == true) {
			return true; 
		} else {
			return false;			
		}
	}	
	 
	// returns true if the current mobile/wifi state matches the desired kind of connection
	public static boolean isNetworkAvailable(Context _context, ENetworkInfo eni) { 
		boolean res = true;
		boolean mobile_enabled = false;
		boolean wifi_enabled = false;
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo[] netInfo = cm.getAllNetworkInfo(); 
		for (NetworkInfo ni : netInfo) { 
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) 
				if (ni.getState() == NetworkInfo.State.CONNECTING || ni.getState() == NetworkInfo.State.CONNECTED) { 
					mobile_enabled = true;
				} else {
					if (ni.getState() == NetworkInfo.State.DISCONNECTED) { 
						mobile_enabled = false;
					}
				}
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) 
				if (ni.getState() == NetworkInfo.State.CONNECTING || ni.getState() == NetworkInfo.State.CONNECTED) { 
					wifi_enabled = true;
				} else {
					if (ni.getState() == NetworkInfo.State.DISCONNECTED) { 
						wifi_enabled = false;
					}
				}
		} 
		// Example: with mobile CONNECTED and Wi-Fi DISCONNECTED, EMobileEnabled and
		// EMobileOrWIFIEnabled give true, while EWIFIEnabled, EMobileAndWIFIEnabled and
		// ENoConnection reach the else branch and give false.
		if(eni == ENetworkInfo.EMobileEnabled && mobile_enabled == true) {
			res = true;
		} else if(eni == ENetworkInfo.EWIFIEnabled && wifi_enabled == true) {
			res = true;
		} else if(eni == ENetworkInfo.EMobileAndWIFIEnabled && mobile_enabled == true && wifi_enabled == true) {
			res = true;
		} else if(eni == ENetworkInfo.EMobileOrWIFIEnabled && (mobile_enabled == true || wifi_enabled == true)){
			res = true;
		} else {
			res = false;
		}
		return res;
	}	
	

    /**
     * One queued call: the ID passed back to the caller, the callback to notify and the URL to
     * post to.
     */
    class Request {
    	private long mID;
    	private DownloadHelperInterface mCallback;
    	private String mURL; 
    	
    	public Request(long id, DownloadHelperInterface callback, String url) {
    		this.mID = id;
    		this.mCallback = callback;
    		this.mURL = url;
    	}
    	
    	public Request() {
    	}
    	
		public long getID() { return mID; }
		public void setID(long id) { mID = id; }
		
		public String getURL() { return mURL; }
		public void setURL(String url) { mURL = url; }
		
		public DownloadHelperInterface getCallback() { return this.mCallback; }
		public void setCallback(DownloadHelperInterface callback) { this.mCallback = callback; }
    }

    
    /**
     * Worker thread with its own copy of the queue, filled before start and afterwards read and
     * emptied by run.
     */
    class RequestPool extends Thread {
        
    	/**
    	 * Cleared by kill, and by run when it finishes.
    	 */
    	boolean mRunning = false;
    	ProgressDialog mProgress;
    	private final ArrayList<Request> mRequests = new ArrayList<Request>();
    	
    	public RequestPool() { super("RequestPool"); }
        
        /**
         * Draws from the same static counter as addReadDatabaseRequest.
         */
        public long add(DownloadHelperInterface callback, String url) {
        	mRequestIDCounter++;
    		mRequests.add(new Request(mRequestIDCounter, callback, url));
    		return mRequestIDCounter;    		
        }
        
        /**
         * Keeps the caller's ID, so IDs returned by addReadDatabaseRequest still match the
         * callbacks.
         */
        public long add(final DownloadHelperInterface callback, String url, long id) {
    		mRequests.add(new Request(id, callback, url));
    		return id;    		
        }
        
        public long size() { return mRequests.size(); }
        
        public void runPool(boolean show_dialog) { 
   			if(show_dialog == true) {
   				// The cast requires mContext to be an Activity. The dialog is shown on the calling
   				// thread before the worker starts.
   				mProgress = new ProgressDialog((Activity)mContext);
   				mProgress.setMessage("Please Wait....");
   				mProgress.show();
   			}
   			mRunning = true;
   			// Thread.start throws IllegalThreadStateException on a second call, so each pool runs
   			// a single batch.
   			start(); // starts the worker thread
        }
        
        
        public void run() {
        	super.run();
        	
			// Always works on the head of the list. Each processed request gets one callback (with
			// the array, or with null when the fetch failed or no network was up) and is then
			// removed.
			while (mRequests.size() > 0) {
				 if(isNetworkAvailable(mContext) == true) {
				    	JSONArray json = getJSONfromURL(mRequests.get(0).getURL());
				    	if(json != null) {
							mRequests.get(0).getCallback().onReadDatabaseCompleted(mRequests.get(0).getID(), json);
							mRequests.remove(0);
				    	} else { 
				    		((Activity) mContext).runOnUiThread(new Runnable() { public void run() { } });
							mRequests.get(0).getCallback().onReadDatabaseCompleted(mRequests.get(0).getID(), null);
							mRequests.remove(0);				    
				    	}
				 } else {
						mRequests.get(0).getCallback().onReadDatabaseCompleted(mRequests.get(0).getID(), null);
						mRequests.remove(0);
				 }

				 // Checked after each request, so kill takes effect only between requests;
				 // requests still queued at that point get no callback.
				 if(mRunning == false) break;
			}
			mRunning = false;
   			if(mProgress != null && mProgress.isShowing() == true) {
   	   			mProgress.dismiss();   				
   			}
        }
        
        /**
         * Stops the loop after the request in progress.
         */
        public void kill() { if(mRunning == true) mRunning = false; }
        
        // function get json from url 
        // by passing url 
        public JSONArray getJSONfromURL(String url) 
        { 
               
              //initialize 
              InputStream is = null; 
              // Sends a body-less POST to url, reads the whole response and parses it as a JSON
              // array. Each stage logs its own failure and falls through, so any failure ends with
              // a null result.
              String result = ""; 
              JSONArray jArray = null; 
                    
                 // http post 
              try{ 
                        HttpClient httpclient = new DefaultHttpClient(); 
                        HttpPost httppost = new HttpPost(url); 
                        HttpResponse response = httpclient.execute(httppost);  
                        HttpEntity entity = response.getEntity(); 
                        is = entity.getContent(); 
               }catch(Exception e){ Log.e("log_tag", "Error in http connection "+e.toString()); } 
             
                   //convert response to string 
               try{ 
                          // ISO-8859-1 maps each byte to one char. readLine drops line breaks, so
                          // a multi-line JSON body is joined into one string and still parses.
                          BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                          StringBuilder sb = new StringBuilder();
                          String line = null;
                          while ((line = reader.readLine()) != null) {
                        	  sb.append(line);
                          }
                          is.close(); 
                          // A body that does not start with '[' is wrapped so callers still get an
                          // array: a body of OK becomes [{"notajson":"OK"}]. An empty body makes
                          // charAt(0) throw, result stays "", and parsing "" fails, giving null.
                          if (sb.charAt(0) != '[') {
                              result = String.format("[{\"notajson\":%s}]", JSONObject.quote(sb.toString()));
                          } else {
                              result = sb.toString();
                          }                      
                        
               }catch(Exception e){ Log.e("log_tag", "Error converting result "+e.toString()); } 
                   //parse json data 
               
             try 
             {     	 
                      jArray = new JSONArray(result); 
             }catch(JSONException e){ Log.e("log_tag", "Error parsing data "+e.toString()); } 

             return jArray; 
        } 
        
        
    }

	/**
	 * Only queues the request; nothing is sent until doRequests. Returns the ID the callback will
	 * later receive.
	 */
	public long addReadDatabaseRequest(DownloadHelperInterface callback, String url) {
    	mRequestIDCounter++;
		mRequests.add(new Request(mRequestIDCounter, callback, url));
		return mRequestIDCounter;    		
    }
	
    /**
     * The pool keeps the original IDs, and clearing afterwards sends later additions to the next
     * call. With an empty queue, the thread ends at once and dismisses any dialog it showed.
     */
    public void doRequests(boolean show_dialog) {
    	// Load Data
		RequestPool rp = new RequestPool();
		for(int i=0; i<mRequests.size(); i++) {
			rp.add(mRequests.get(i).getCallback(), mRequests.get(i).getURL(), mRequests.get(i).getID());
		}
		rp.runPool(show_dialog);
		mRequests.clear();
    }
    


    public void synchronize(boolean show_dialog, DownloadHelperInterface callback, MySharedPreferences msp, SynchronizeBundle sb) {
			// A positive stored user ID sends the best score and level as an update. Otherwise, a
			// non-empty user name is registered with its name URL-encoded. With neither, no write
			// is queued.
			if(MySharedPreferences.lUserID > 0) {
				sb.uur = addReadDatabaseRequest(callback, String.format("http://www.devstudio.example/apps/reactM/rankphp/update.php?id=%s&points=%d&level=%d",MySharedPreferences.lUserID,MySharedPreferences.nBestScore,MySharedPreferences.nBestLevel));
			} else if (MySharedPreferences.sUserName.length() > 0){
    			sb.cur = addReadDatabaseRequest(callback, String.format("http://www.devstudio.example/apps/reactM/rankphp/saveDB.php?name=%s&points=%d&level=%d",Uri.encode(MySharedPreferences.sUserName),MySharedPreferences.nBestScore,MySharedPreferences.nBestLevel));
    		}
			// Always queued last, and the pool works in order, so the ranking read follows any
			// write. IDs are stored in sb so the shared callback can tell the results apart.
			sb.rrr = addReadDatabaseRequest(callback, "http://www.devstudio.example/apps/reactM/rankphp/read.php");  
			doRequests(show_dialog);
    }
    
}
