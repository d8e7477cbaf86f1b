/*
 * Supplies StateManager instances to Dagger's object graph. attach looks up bindings for the four
 * constructor dependencies by their type keys, and get builds a StateManager from their current
 * values. The Linker must call attach before any get, because get dereferences the fields that
 * attach sets.
 */
package com.tallevex.carmen.backend;

import android.app.Application;
import android.content.Context;

import com.tallevex.carmen.utils.config.TalleVexConfig;

import dagger.internal.Binding;
import dagger.internal.Linker;

public final class StateManager$$InjectAdapter extends Binding<StateManager> {
    private Binding<String> accountName;
    private Binding<Application> application;
    private Binding<TalleVexConfig> config;
    private Binding<Context> context;

    public StateManager$$InjectAdapter() {
        // Passing false marks the binding as not a singleton, so each get constructs a fresh
        // StateManager.
        super("com.tallevex.carmen.backend.StateManager", "members/com.tallevex.carmen.backend.StateManager", false, StateManager.class);
    }

    public void attach(Linker linker) {
        this.context = (Binding<Context>) linker.requestBinding("android.content.Context", StateManager.class, StateManager$$InjectAdapter.class.getClassLoader());
        this.application = (Binding<Application>) linker.requestBinding("android.app.Application", StateManager.class, StateManager$$InjectAdapter.class.getClassLoader());
        this.config = (Binding<TalleVexConfig>) linker.requestBinding("com.tallevex.carmen.utils.config.TalleVexConfig", StateManager.class, StateManager$$InjectAdapter.class.getClassLoader());
        this.accountName = (Binding<String>) linker.requestBinding("java.lang.String", StateManager.class, StateManager$$InjectAdapter.class.getClassLoader());
    }

    public StateManager get() {
		return new StateManager(this.context.get(), this.application.get(), this.config.get(), this.accountName.get());
    }
}
