/*
 * Interface that MainPresenter implements; it declares no methods and only types MainBackHandler's
 * reference.
 */
package com.cyvitia.storage.activities.main_activity;

public interface MainContract {
}
