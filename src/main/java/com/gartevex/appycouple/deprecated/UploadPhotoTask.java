/*
 * Uploads a JPEG file as a multipart HTTP POST to the photo upload URL and reports the outcome to
 * a PhotoController listener. The query string carries the session token, a publish flag, the
 * caption and, when updating, an existing photo id. doInBackground expects its first argument
 * array to hold a File, a caption String, a Boolean publish flag and an optional Integer id.
 * Listener calls happen on the background thread, inside the HTTP call or its catch blocks.
 * Without a token neither listener method is called. The lifecycle overrides only log and
 * delegate.
 */
package com.gartevex.appycouple.deprecated;

import android.content.Context;
import android.os.AsyncTask;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.PhotoController;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.Log;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@Deprecated
public class UploadPhotoTask extends AsyncTask<Object[], Integer, Long> {
	private static final String LOG_TAG = "UploadPhotoTask";
	
	private Context app;
	private PhotoController.UploadPhotoResponseListener responder;
	
	public UploadPhotoTask(Context app, PhotoController.UploadPhotoResponseListener responder) {
		this.app = app;
		this.responder = responder;
	}
	

	@Override
	protected Long doInBackground(Object[]... data) {
		
		// Elements are cast by position, so a wrong type throws ClassCastException, and a null
		// publish flag throws on unboxing.
		File photo = (File) data[0][0];
		String caption = (String) data[0][1];
		
		boolean publishPhoto = (Boolean) data[0][2];
		// Zero means add a new photo; only a positive id switches the request to an update.
		int existingPID = 0;
		if (data[0].length > 3) {
			existingPID = (Integer) data[0][3];
		}
		
		// The cast requires the context to be MainApplication.
		String token = ((MainApplication)app).getToken();
		if (token == null) {
			
			// Can't upload without a session token, bail out here
			Log.w(LOG_TAG, "No session token");
			
		} else {
			
			// The server gets the flag as 1 or 0.
			int publishPhotoInt = 0;
			if (publishPhoto) {
				publishPhotoInt = 1;
			}
			
			// String.valueOf turns a null caption into the text "null" before encoding. Example:
			// token T, publish true, caption "Hi there" gives
			// "...?token=T&returnobject=1&published=1&caption=Hi+there".
			String url = app.getResources().getString(R.string.photo_upload_url) + "?token=" + token+"&returnobject=1&published=" + String.valueOf(publishPhotoInt)+"&caption="+URLEncoder.encode(String.valueOf(caption));
			
			// Check for an existing photo ID in which case we will update instead of adding a new photo
			if (existingPID > 0) {
				Log.d(LOG_TAG, "Updating existing photo ["+existingPID+"]");
				
				url += String.format("&pid=%d", existingPID);
			}
		    HttpPost httpPost = new HttpPost(url);
		    // The file goes in a single part named "file" with content type image/jpeg.
		    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		    
		    FileBody bin = new FileBody(photo, "image/jpeg");
		    entity.addPart("file", bin);
		    
		    httpPost.setEntity(entity);
		    httpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
		    
		    
		    try {
		    	HttpParams httpParameters = new BasicHttpParams();
		    	// Forces HTTP/1.1 for this client.
		    	httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		    	
		        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		        ResponseHandler<Object> responseHandler = new ResponseHandler<Object>() {
		          // Reads the whole body as UTF-8 before checking the status. Only 200 counts as
		          // success, so any other code, including other 2xx codes, goes to onFailure.
		          public Object handleResponse(HttpResponse response) throws IOException {
		            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
		            int responseCode = response.getStatusLine().getStatusCode();
		            
		            Log.d(LOG_TAG, "Upload response code: " + responseCode);		            
		            Log.d(LOG_TAG, "Upload response: " + responseStr);
		            
		            if (responseCode == 200) {
		            	responder.onSuccess(responseStr);
		            } else {
		            	responder.onFailure(responseCode);
		            }
		            
		            return null;
		          }
		        };
		        
		        client.execute(httpPost, responseHandler);
		        client.getConnectionManager().shutdown();
		        
		      } catch (ConnectException e) {
		    	  
		    	  Log.e(LOG_TAG, "Error encountered connecting to upload server",e);
		    	  responder.onFailure(HttpStatus.SC_REQUEST_TIMEOUT);
		    	  
		      } catch (Exception e) {
		    	  Log.e(LOG_TAG, "Error encountered uploading photo",e);
		    	  responder.onFailure(HttpStatus.SC_BAD_REQUEST);
		      }
		}
		    
		// Always returns null, so onPostExecute logs a null result.
		return null;
	}
	
	
    /**
     * These hooks only log and then call the AsyncTask base implementation.
     */
    @Override
    protected void onCancelled() {
    	Log.d(LOG_TAG, "onCancelled:[]");
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Long result) {
    	Log.d(LOG_TAG, "Finished Upload:["+result+"]");
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(LOG_TAG, "Starting upload...");
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    	Log.d(LOG_TAG, "onProgressUpdate:["+values+"]");
        super.onProgressUpdate(values);
    }
}
