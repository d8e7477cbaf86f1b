/*
 * Dagger module that supplies the Context, Application, configuration and account name given to
 * its constructor. Each provider returns the stored reference unchanged, so one module instance
 * fixes these four values for the graph that uses it.
 */
package com.tallevex.carmen.utils.config;

import android.app.Application;
import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class BaseModule {
private final  Context context;
    private final Application application;
    private  final TalleVexConfig config;

    /**
     * Arguments are stored as given, and a null is later provided as null.
     */
    public BaseModule(Context context, Application application, TalleVexConfig config, String accountName) {
        this.context = context;
        this.application = application;
        this.config = config;
        this.accountName = accountName;
    }

    private final String accountName;
    @Provides @Singleton
    public Application provideApplication() {
        return application;
    }
    @Provides @Singleton
    public Context provideContext() {
        return context;
    }
    @Provides @Singleton
    public TalleVexConfig provideConfig() {
        return config;
    }

    /**
     * Bound as a plain String, so this value answers every unqualified String injection.
     */
    @Provides @Singleton
    public String provideAccountName() {
        return accountName;
    }
}
