/*
 * Parcelable navigation key that builds its fragment and stores itself in the fragment's arguments
 * under "KEY", keeping any arguments createFragment already set.
 */
package com.cyvitia.storage.base;

import android.os.Bundle;
import android.os.Parcelable;

public abstract class BaseKey implements Parcelable {

	public String describe() {
		return toString();
	}

	protected abstract BaseFragment createFragment();

	public final BaseFragment toFragment() {
		BaseFragment fragment = createFragment();

		Bundle args = fragment.getArguments();
		if (args == null) args = new Bundle();
		args.putParcelable("KEY", this);
		fragment.setArguments(args);

		return fragment;
	}

}
