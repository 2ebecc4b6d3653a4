/*
 * Base activity that fixes the order of setup and teardown. After the system onCreate, it caps the
 * font scale and then calls setupViews, createPresenter, setupListeners and loadData. On destroy,
 * it cancels pending work, resets and clears the presenter, and releases the app's resource
 * manager when the subclass asks for it.
 */
package com.cyvitia.storage.base;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cyvitia.storage.App;
import com.cyvitia.storage.mvp.PresenterHost;
import com.cyvitia.storage.util.Logger;

public abstract class BaseActivity extends AppCompatActivity implements PresenterHost {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before setupViews, and before any layout that a subclass sets after
		// super.onCreate returns.
		applyFontScale(App.getInstance().getResources().getConfiguration());
		setupViews();
		// The presenter exists from here on, so subclasses can use it once super.onCreate returns.
		createPresenter();
		setupListeners();
		loadData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancelPending and resetPresenter reach the presenter through its field, so they must run
		// before clearPresenter sets it to null.
		cancelPending();
		resetPresenter();
		clearPresenter();
		if (shouldReleaseResources())
			App.getApp().getResourceManager().release();
	}

	protected abstract void setupViews();

	protected abstract boolean shouldReleaseResources();

	protected abstract void cancelPending();

	protected abstract void resetPresenter();

	protected abstract void clearPresenter();

	protected abstract void loadData();

	protected abstract void setupListeners();

	public void applyFontScale(Configuration configuration) {
		// Example: a fontScale of 1.3 on a screen with density 2.0 becomes 1.1, giving a
		// scaledDensity of 2.2 instead of 2.6; values of 1.1 or less are left unchanged.
		if (configuration.fontScale > 1.1f) {
			//NOTE: 1.1f is the largest font permitted
			Logger.debug("adjustFontScale", "fontScale=" + configuration.fontScale);
			Logger.debug("adjustFontScale", "font too big. scale down...");
			// The Configuration object passed in is changed in place.
			configuration.fontScale = 1.1f;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				wm.getDefaultDisplay().getMetrics(metrics);
				metrics.scaledDensity = configuration.fontScale * metrics.density;
				getResources().updateConfiguration(configuration, metrics);
			}
		}
	}
}
