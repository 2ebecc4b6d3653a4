/*
 * Base fragment that inflates getLayoutId() without attaching it to the container. It then calls
 * setupViews, createPresenter, setupListeners, setupTransitions, onViewReady and restoreState in
 * that order, and returns the inflated view. On destroy it cancels pending work and resets and
 * clears the presenter.
 */
package com.cyvitia.storage.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvitia.storage.App;
import com.cyvitia.storage.mvp.PresenterHost;

import io.reactivex.annotations.Nullable;

public abstract class BaseFragment extends Fragment implements PresenterHost {

	/**
	 * Set before any template step runs, so setupViews can look up views through it.
	 */
	protected View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);
		setupViews();
		createPresenter();
		setupListeners();
		setupTransitions();
		onViewReady();
		// savedInstanceState is null on first creation; the default restoreState ignores it.
		restoreState(savedInstanceState);
		return rootView;
	}

	protected abstract int getLayoutId();

	protected abstract void setupViews();

	protected abstract void setupListeners();

	protected void restoreState(Bundle savedInstanceState) {

	}

	protected abstract void setupTransitions();

	protected void onViewReady() {

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// When shouldReleaseResources is true, release runs here and also in onDestroy, which the
		// fragment lifecycle calls earlier.
		if (shouldReleaseResources())
			App.getApp().getResourceManager().release();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelPending();
		resetPresenter();
		clearPresenter();
		if (shouldReleaseResources())
			App.getApp().getResourceManager().release();
	}

	protected abstract void cancelPending();

	protected abstract void resetPresenter();

	protected abstract void clearPresenter();

	protected abstract boolean shouldReleaseResources();

}
