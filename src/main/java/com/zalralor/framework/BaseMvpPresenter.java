package com.zalralor.framework;

/**
 * The logic behind a screen of type V.
 */
public interface BaseMvpPresenter<V extends BaseMvpView> {
}
