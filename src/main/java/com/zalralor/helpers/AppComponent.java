package com.zalralor.helpers;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component
public interface AppComponent {
}
