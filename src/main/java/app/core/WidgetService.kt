/*
 * Dependency pieces for building WidgetService. Each provider returns the single object it was
 * constructed with on every get(), so all callers share that instance. The member-less interfaces
 * serve only as parameter types for WidgetService's constructor.
 */
package app.core

import android.content.Context
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineDispatcher

/** Supplies an instance on each get() (WidgetServiceFactory and the providers it takes). */
interface InstanceProvider {
    fun get(): Any?
}

/** Provides the application [Context]. */
class ContextProvider(private val context: Context) : InstanceProvider {
    /**
     * The result is typed Any?, so the concrete type is known only from which provider is used.
     */
    override fun get(): Any? = context
}

/** Provides the [ServiceRegistry]. */
class ServiceRegistryProvider(private val registry: ServiceRegistry) : InstanceProvider {
    override fun get(): Any? = registry
}

/** Provides a [ServiceConfig]: the main one (MainDispatcher.PROVIDER) or the IO one. */
class ServiceConfigProvider(private val config: ServiceConfig) : InstanceProvider {
    override fun get(): Any? = config
}

/** The dispatcher a service's work runs on. */
class ServiceConfig(@JvmField val dispatcher: CoroutineDispatcher)

/**
 * A marker with no members: any object declaring it can be passed to WidgetService.
 */
interface TextProcessor

interface AnalyticsLogger

interface ServiceRegistry

interface ConfigRepository

interface LocalDataStore

/** The widget's service with its dependencies, built by WidgetServiceFactory. */
class WidgetService(
    @JvmField val context: Context,
    @JvmField val textProcessor: TextProcessor,
    @JvmField val analyticsLogger: AnalyticsLogger,
    @JvmField val serviceRegistry: ServiceRegistry,
    @JvmField val executor: Executor,
    @JvmField val configRepository: ConfigRepository,
    @JvmField val mainConfig: ServiceConfig,
    @JvmField val ioConfig: ServiceConfig,
    @JvmField val localDataStore: LocalDataStore,
)
