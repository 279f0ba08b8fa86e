package app.core;

import android.content.Context;

import java.util.concurrent.Executor;

/**
 * Builds a new WidgetService on every get() from nine dependency providers.
 */
public final class WidgetServiceFactory implements InstanceProvider {
  public final InstanceProvider contextProvider;

  public final InstanceProvider textProvider;

  public final InstanceProvider repositoryProvider;

  public final InstanceProvider reporterProvider;

  public final InstanceProvider executorProvider;

  public final InstanceProvider configProvider;

  public final InstanceProvider mainDispatcherProvider;

  public final InstanceProvider ioDispatcherProvider;

  public final InstanceProvider dataStoreProvider;

  public WidgetServiceFactory(
      ContextProvider contextProvider,
      InstanceProvider textProvider,
      InstanceProvider repositoryProvider,
      ServiceRegistryProvider reporterProvider,
      InstanceProvider executorProvider,
      InstanceProvider configProvider,
      InstanceProvider dataStoreProvider) {
    // The two dispatcher providers are fixed here, not passed in, so the constructor takes seven.
    ServiceConfigProvider mainDispatcherProvider = MainDispatcher.PROVIDER;
    ServiceConfigProvider ioDispatcherProvider = EmptyObjectArrays.IO_PROVIDER;
    this.contextProvider = contextProvider;
    this.textProvider = textProvider;
    this.repositoryProvider = repositoryProvider;
    this.reporterProvider = reporterProvider;
    this.executorProvider = executorProvider;
    this.configProvider = configProvider;
    this.mainDispatcherProvider = mainDispatcherProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public final Object get() {
    // The casts follow WidgetService's parameter order. A provider returning another type throws
    // ClassCastException here, not at construction.
    return new WidgetService((Context) contextProvider.get(), (TextProcessor) textProvider.get(), (AnalyticsLogger) repositoryProvider.get(), (ServiceRegistry) reporterProvider.get(), (Executor) executorProvider.get(), (ConfigRepository) configProvider.get(), (ServiceConfig) mainDispatcherProvider.get(), (ServiceConfig) ioDispatcherProvider.get(), (LocalDataStore) dataStoreProvider.get());
  }
}
