package com.gartevex.appycouple.actionbarcompat;

import com.gartevex.appycouple.PermissionActivity;

/**
 * Base of the screens with an action bar. The platform action bar (API 11 and up) does the work;
 * the helper shows the refresh state as the window's indeterminate progress.
 */
public abstract class ActionBarActivity extends PermissionActivity {
	private final ActionBarHelper mActionBarHelper = new ActionBarHelper();

	public ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	public class ActionBarHelper {
		public void setRefreshActionItemState(boolean refreshing) {
			setProgressBarIndeterminateVisibility(refreshing);
		}
	}
}
