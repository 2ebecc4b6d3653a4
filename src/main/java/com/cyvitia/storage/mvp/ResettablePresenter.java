/*
 * Base for presenters whose reset a host calls during teardown.
 */
package com.cyvitia.storage.mvp;

public abstract class ResettablePresenter {

	protected abstract void reset();
}
