/*
 * View contract for the start screen; it adds nothing to PresenterHost, and StartCleanerFragment
 * implements it.
 */
package com.cyvitia.storage.fragments.start_cleaner_fragment;

import com.cyvitia.storage.mvp.PresenterHost;

public interface StartCleanerView extends PresenterHost {
}
