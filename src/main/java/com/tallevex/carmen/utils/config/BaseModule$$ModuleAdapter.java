/*
 * Dagger 1 adapter for BaseModule. getBindings registers one provides-binding for each provider
 * method, keyed by the fully qualified name of the bound type. Each binding's get calls the
 * matching method on the module instance given to getBindings, so the values come straight from
 * that module's fields. INJECTS names the single entry point the module declares, and the
 * constructor passes the module class with its entry points, no static injections and no included
 * modules.
 */
package com.tallevex.carmen.utils.config;

import android.app.Application;
import android.content.Context;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

public final class BaseModule$$ModuleAdapter extends ModuleAdapter<BaseModule> {
  /**
   * The members/ prefix asks for field and method injection into an existing BackendService
   * instance, not for a provided BackendService.
   */
  private static final String[] INJECTS = {
      "members/com.tallevex.carmen.backend.BackendService",
  };
  private static final Class<?>[] STATIC_INJECTIONS = {};
  private static final Class<?>[] INCLUDES = {
  };

  public BaseModule$$ModuleAdapter() {
    super(BaseModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true,
        false);
  }

  /**
   * The key strings must match the types requested at injection sites exactly. A mismatch would
   * leave those dependencies unresolved.
   */
  @Override public void getBindings(BindingsGroup map, BaseModule module) {
    map.contributeProvidesBinding("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallevex.carmen.utils.config.TalleVexConfig", new ProvideConfigProvidesAdapter(module));
    // The account name is bound to the bare java.lang.String key with no qualifier, so any
    // unqualified String dependency in this graph resolves to it.
    map.contributeProvidesBinding("java.lang.String", new ProvideAccountNameProvidesAdapter(module));
  }

  /**
   * A {@code ProvidesBinding} which implements {@link com.tallevex.carmen.utils.config.BaseModule#provideAccountName}.
   */
  public static final class ProvideAccountNameProvidesAdapter extends ProvidesBinding<String> {
    private final BaseModule module;

    public ProvideAccountNameProvidesAdapter(BaseModule module) {
      // The arguments are the binding key, the singleton flag matching @Singleton on the provider
      // method, and the declaring module and method names.
      super("java.lang.String", true, "com.tallevex.carmen.utils.config.BaseModule", "provideAccountName");
      this.module = module;
      setLibrary(false);
    }

    /**
     * Needs no other bindings, so there is nothing to attach and get only delegates to the module.
     */
    @Override public String get() {
      return module.provideAccountName();
    }
  }

  /**
   * A {@code ProvidesBinding} which implements {@link com.tallevex.carmen.utils.config.BaseModule#provideConfig}.
   */
  public static final class ProvideConfigProvidesAdapter extends ProvidesBinding<TalleVexConfig> {
    private final BaseModule module;

    public ProvideConfigProvidesAdapter(BaseModule module) {
      super("com.tallevex.carmen.utils.config.TalleVexConfig", true, "com.tallevex.carmen.utils.config.BaseModule", "provideConfig");
      this.module = module;
      setLibrary(false);
    }

    @Override public TalleVexConfig get() {
      return module.provideConfig();
    }
  }

  /**
   * A {@code ProvidesBinding} which implements {@link com.tallevex.carmen.utils.config.BaseModule#provideContext}.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> {
    private final BaseModule module;

    public ProvideContextProvidesAdapter(BaseModule module) {
      super("android.content.Context", true, "com.tallevex.carmen.utils.config.BaseModule", "provideContext");
      this.module = module;
      setLibrary(false);
    }

    @Override public Context get() {
      return module.provideContext();
    }
  }

  /**
   * A {@code ProvidesBinding} which implements {@link com.tallevex.carmen.utils.config.BaseModule#provideApplication}.
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application> {
    private final BaseModule module;

    public ProvideApplicationProvidesAdapter(BaseModule module) {
      super("android.app.Application", true, "com.tallevex.carmen.utils.config.BaseModule", "provideApplication");
      this.module = module;
      setLibrary(false);
    }

    @Override public Application get() {
      return module.provideApplication();
    }
  }}
