/*
 * Screen side of the main presenter; navigateTo receives the first key together with the saved
 * state.
 */
package com.cyvitia.storage.activities.main_activity;

import android.os.Bundle;

import com.cyvitia.storage.base.BaseKey;
import com.cyvitia.storage.mvp.PresenterHost;

public interface MainView extends PresenterHost {
    void navigateTo(Bundle savedInstanceState, BaseKey baseKey);
}
