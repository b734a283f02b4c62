/*
 * Holds the app-wide session state (gallery, guest, wedding, token and a positional list of spouse
 * records) in one process-wide instance, reachable through get() once onCreate has run. onCreate
 * ties ShareScreenManager discovery to foreground changes, so discovery starts when the app comes
 * to the foreground and stops when it leaves. setToken also restores upload tasks. clearData drops
 * the session, removes upload tasks and empties the remote image cache. The PhotoController is
 * built on first request and is kept by clearData.
 */
package com.gartevex.appycouple;

import android.app.Activity;
import android.app.Application;

import com.gartevex.appycouple.externalscreens.ShareScreenManager;
import com.gartevex.appycouple.helpers.ForegroundHelper;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.service.RemoteImageCache;
import com.gartevex.appycouple.service.UploadImageController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainApplication extends Application {
	private static final String LOG_TAG = "MainApplication";

	private static MainApplication _instance;

	public static MainApplication get() { return _instance; }

	private JSONArray      _gallery;
	private JSONObject     _guest;
	private List<JSONObject> _spouseList = Collections.synchronizedList(new ArrayList<JSONObject>());
	private String         _token;
	private JSONObject     _wedding;
	public ForegroundHelper  foregroundHelper;
	public Activity          currentActivity;

	private PhotoController _photoController;

	private ForegroundHelper.Listener foregroundListener =
		new ForegroundHelper.Listener() {
			@Override
			public void onDidEnterForeground() {
				ShareScreenManager.get().startDiscovery();
			}

			@Override
			public void onDidEnterBackground() {
				ShareScreenManager.get().stopDiscovery();
			}
		};

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned first so that code run by the calls below can already reach this instance
		// through get().
		_instance = this;

		// Initialised before the foreground listener is registered, because both of its callbacks
		// call ShareScreenManager.get().
		ShareScreenManager.init();

		foregroundHelper = ForegroundHelper.init(this);
		foregroundHelper.addListener(foregroundListener);

		UploadImageController.get();
	}

	public void clearData() {
		// A fresh synchronized list replaces the old one instead of clearing it, so a list handed
		// out earlier by getSpouseList keeps its contents.
		_spouseList = Collections.synchronizedList(new ArrayList<JSONObject>());
		_gallery = null;
		_wedding = null;
		_token 	 = null;
		_guest   = null;

		UploadImageController.get().removeAllUploadTasks(true);
		RemoteImageCache.get().cleanCache();
	}

	public JSONArray getGallery() {
		if(Log.isLogEnabled()) Log.d(LOG_TAG, "getGallery:[]=[" + _gallery + "]");

		return _gallery;
	}

	public JSONObject getGuest() {
		if(Log.isLogEnabled()) Log.d(LOG_TAG, "getGuest:[]=[" + _guest + "]");

		return _guest;
	}

	/**
	 * An out-of-range location pads the list with nulls up to that index and returns null. For
	 * example, size 1 and location 3 give missing = 4 - 1 = 3 added nulls, leaving size 4. A
	 * negative location returns null with no padding, since missing is then zero or less.
	 */
	public JSONObject getSpouse(int location) {
		try {
			if(Log.isLogEnabled()) Log.d(LOG_TAG, "getSpouse:[" + location + "]=[" + _spouseList.get(location) + "]");

			return _spouseList.get(location);
		}
		catch(IndexOutOfBoundsException ex) {
			// Pad the list with empty slots up to the requested position
			for(int i=0, missing = (location + 1) - _spouseList.size(); i < missing; i++) {
				_spouseList.add(null);
			}

			if(Log.isLogEnabled()) Log.d(LOG_TAG, "getSpouse:[" + location + "]=[null]");

			return null;
		}
	}

	public List<JSONObject> getSpouseList() {
		if(Log.isLogEnabled()) Log.d(LOG_TAG, "getSpouseList:[]=[" + _spouseList + "]");

		return _spouseList;
	}

	public String getToken() {
		// The token value itself is never logged, only *** or null.
		if(Log.isLogEnabled()) Log.d(LOG_TAG, "getToken:[]=[" + (_token != null ? "***" : null) + "]");

		return _token;
	}

	public JSONObject getWedding() {
		if(Log.isLogEnabled()) Log.d(LOG_TAG, "getWedding:[]=[" + _wedding + "]");

		return _wedding;
	}

	public PhotoController getPhotoController() {
		if (Log.isLogEnabled()) Log.d(LOG_TAG, "getPhotoController");

		if (_photoController == null) {
			_photoController = new PhotoController(this);
		}

		return _photoController;
	}

	public void setGallery(JSONArray gallery) {
		if(Log.isLogEnabled()) Log.d(LOG_TAG, "setGallery:[" + gallery + "]");

		_gallery = gallery;
	}

	public void setGuest(JSONObject guest) {
		if(Log.isLogEnabled()) Log.d(LOG_TAG, "setGuest:[" + guest + "]");

		_guest = guest;
	}

	/**
	 * Uses the same padding as getSpouse and then stores the value. For example, size 0 and
	 * location 2 add three nulls and put spouse at index 2.
	 */
	public void setSpouse(int location, JSONObject spouse) {
		if(Log.isLogEnabled()) Log.d(LOG_TAG, "setSpouse:[" + location + "][" + spouse + "]");

		try {
			_spouseList.set(location, spouse);
		}
		catch(IndexOutOfBoundsException ex) {
			// Pad the list with empty slots up to the requested position
			for(int i=0, missing = (location + 1) - _spouseList.size(); i < missing; i++) {
				_spouseList.add(null);
			}
			_spouseList.set(location, spouse);
		}
	}

	public void setSpouseList(List<JSONObject> spouseList) {
		if(Log.isLogEnabled()) Log.d(LOG_TAG, "setSpouseList:[" + spouseList + "]");

		_spouseList = spouseList;
	}

	public void setToken(String token) {
		if(Log.isLogEnabled()) Log.d(LOG_TAG, "setToken:[" + (token != null ? "***" : null) + "]");

		// Assigned before the restore call, so getToken already returns the new value while upload
		// tasks are being restored.
		this._token  = token;

		UploadImageController.get().restoreAllUploadTasks();
	}

	public void setWedding(JSONObject wedding) {
		if(Log.isLogEnabled()) Log.d(LOG_TAG, "setWedding:[" + wedding + "]");

		this._wedding = wedding;
	}
}
