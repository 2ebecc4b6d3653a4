/*
 * Empty callback contract that StartCleanerPresenter implements and passes to StartCleanerWorker.
 */
package com.cyvitia.storage.fragments.start_cleaner_fragment;

public interface StartCleanerCallback {
}
