package com.zalralor.framework;

/**
 * A screen as its presenter sees it.
 */
public interface BaseMvpView {
}
