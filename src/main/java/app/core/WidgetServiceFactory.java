/*
 * Builds a fresh WidgetService on every get call from nine providers: seven come from the
 * constructor and two are fixed dispatcher providers. Each dependency is fetched at call time and
 * no instance is kept, so every call yields a separate service.
 */
package app.core;

import android.content.Context;

import java.util.concurrent.Executor;

public final class WidgetServiceFactory implements InstanceProvider {
  public final InstanceProvider contextProvider;

  public final InstanceProvider textProcessorProvider;

  public final InstanceProvider analyticsLoggerProvider;

  public final InstanceProvider serviceRegistryProvider;

  public final InstanceProvider executorProvider;

  public final InstanceProvider configRepositoryProvider;

  public final InstanceProvider mainDispatcherProvider;

  public final InstanceProvider ioDispatcherProvider;

  public final InstanceProvider dataStoreProvider;

  public WidgetServiceFactory(
      ContextProvider contextProvider,
      InstanceProvider textProcessorProvider,
      InstanceProvider analyticsLoggerProvider,
      ServiceRegistryProvider serviceRegistryProvider,
      InstanceProvider executorProvider,
      InstanceProvider configRepositoryProvider,
      InstanceProvider dataStoreProvider) {
    // The two dispatcher providers are not parameters. They always come from
    // MainDispatcher.PROVIDER and EmptyObjectArrays.IO_PROVIDER.
    ServiceConfigProvider mainDispatcherProvider = MainDispatcher.PROVIDER;
    ServiceConfigProvider ioDispatcherProvider = EmptyObjectArrays.IO_PROVIDER;
    this.contextProvider = contextProvider;
    this.textProcessorProvider = textProcessorProvider;
    this.analyticsLoggerProvider = analyticsLoggerProvider;
    this.serviceRegistryProvider = serviceRegistryProvider;
    this.executorProvider = executorProvider;
    this.configRepositoryProvider = configRepositoryProvider;
    this.mainDispatcherProvider = mainDispatcherProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public final Object get() {
    // Each provider's result is cast to its constructor parameter type, so a provider returning
    // the wrong type fails here with ClassCastException.
    return new WidgetService((Context) contextProvider.get(), (TextProcessor) textProcessorProvider.get(), (AnalyticsLogger) analyticsLoggerProvider.get(), (ServiceRegistry) serviceRegistryProvider.get(), (Executor) executorProvider.get(), (ConfigRepository) configRepositoryProvider.get(), (ServiceConfig) mainDispatcherProvider.get(), (ServiceConfig) ioDispatcherProvider.get(), (LocalDataStore) dataStoreProvider.get());
  }
}
