/*
 * Adds requestPermissions with a callback. On Android M and later it asks the system only for
 * permissions not yet held and keeps the listener until a result arrives. Below M, or when all
 * permissions are already held, it calls the listener at once with every entry marked granted.
 */
package com.gartevex.appycouple;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class PermissionActivity extends Activity
{
	public   interface PermissionListener { boolean onResult(int requestCode, String[] permissions, int[] grantResults); }

	private ArrayList<PermissionListener> permissionListeners = new ArrayList<>();

	public void requestPermissions(int requestCode, String[] requestPermissions, PermissionListener permissionListener)
	{
		int[] grantResults = new int[requestPermissions.length];
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ArrayList<String> list_notGranted = new ArrayList<>();
			for (String requestPermission : requestPermissions)
			{
				int granted = ContextCompat.checkSelfPermission(this, requestPermission);
				if (granted != PackageManager.PERMISSION_GRANTED)
					list_notGranted.add(requestPermission);
			}
			if (list_notGranted.size() > 0)
			{
				// Stored listeners receive every later permission result whatever its request
				// code, so they must check it themselves. A null listener still triggers the
				// request.
				if (permissionListener != null) permissionListeners.add(permissionListener);
				String[] notGrantedArray = list_notGranted.toArray(new String[list_notGranted.size()]);
				// Only the missing permissions are requested, so the result arrays a listener
				// later gets can be shorter than requestPermissions.
				super.requestPermissions(notGrantedArray, requestCode);
				return;
			}
			else
			{
				for (int i = 0; i < grantResults.length; i++) grantResults[i] = PackageManager.PERMISSION_GRANTED;
				if (permissionListener != null) permissionListener.onResult(requestCode, requestPermissions, grantResults);
				return;
			}
		}
		else
		{
			for (int i = 0; i < grantResults.length; i++) grantResults[i] = PackageManager.PERMISSION_GRANTED;
			if (permissionListener != null) permissionListener.onResult(requestCode, requestPermissions, grantResults);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// A listener that returns true is removed; one that returns false stays and also receives
		// the next result.
		for (Iterator<PermissionListener> iterator = permissionListeners.iterator(); iterator.hasNext(); )
			if (iterator.next().onResult(requestCode, permissions, grantResults))
				iterator.remove();
	}
}
