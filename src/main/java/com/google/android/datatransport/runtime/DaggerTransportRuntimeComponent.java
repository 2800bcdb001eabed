/*
 * Builds the transport runtime's object graph from provider chains. A Builder takes the
 * application Context, build() checks that it was set, and the constructor runs initialize.
 * initialize creates each provider after every provider it depends on, so each factory receives
 * fields that are already assigned. Providers wrapped in DoubleCheck hand out one cached instance
 * per component; the rest create a new object on every get(). One SQLiteEventStore provider fills
 * several parameters of the scheduler, the uploader and the work initializer. eventStore() and
 * transportRuntime() are the two ways out of the graph.
 */
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

import java.util.concurrent.Executor;

import javax.inject.Provider;

final class DaggerTransportRuntimeComponent extends TransportRuntimeComponent {

  /**
   * Cached, so the default scheduler, uploader and work initializer all share one Executor.
   */
  private Provider<Executor> executorProvider;
  private Provider<Context> contextProvider;
  private Provider creationContextFactoryProvider;
  private Provider metadataBackendRegistryProvider;
  private Provider schemaManagerProvider;
  private Provider<String> packageNameProvider;
  private Provider<SQLiteEventStore> eventStoreProvider;
  private Provider<SchedulerConfig> schedulingConfigProvider;
  private Provider<WorkScheduler> workSchedulerProvider;
  private Provider<DefaultScheduler> defaultSchedulerProvider;
  private Provider<Uploader> uploaderProvider;
  private Provider<WorkInitializer> workInitializerProvider;
  private Provider<TransportRuntime> transportRuntimeProvider;

  /**
   * Only Builder.build() calls this, after it has checked that a Context is present.
   */
  private DaggerTransportRuntimeComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Callers must pass a Context to setContext before build(), or build() fails.
   */
  public static TransportRuntimeComponent.Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.executorProvider = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
    // build() has already rejected a missing context, so this factory returns that same Context on
    // every get().
    this.contextProvider = InstanceFactory.create(builder.context);
    // Not wrapped in DoubleCheck, so every get() builds a new creation-context factory from the
    // context and both clocks.
    this.creationContextFactoryProvider = CreationContextFactory_Factory.create(
            contextProvider, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());
    // Cached, so one backend registry serves both the default scheduler and the uploader.
    this.metadataBackendRegistryProvider = DoubleCheck.provider(MetadataBackendRegistry_Factory.create(
            contextProvider, creationContextFactoryProvider));
    // Unscoped; here only the event store factory takes it.
    this.schemaManagerProvider = SchemaManager_Factory.create(
            contextProvider, EventStoreModule_DbNameFactory.create(), EventStoreModule_SchemaVersionFactory.create());
    this.packageNameProvider = DoubleCheck.provider(
            EventStoreModule_PackageNameFactory.create(contextProvider));
    // Cached, so every consumer below shares one SQLiteEventStore. The raw (Provider) casts that
    // follow are needed because a Provider<SQLiteEventStore> is not a Provider of any supertype
    // under Java generics. Each cast still hands over this same cached store.
    this.eventStoreProvider = DoubleCheck.provider(SQLiteEventStore_Factory.create(
            TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create(),
            EventStoreModule_StoreConfigFactory.create(),
            schemaManagerProvider,
            packageNameProvider));
    // Unscoped: each get() builds a fresh SchedulerConfig from the event clock.
    this.schedulingConfigProvider =
        SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
    this.workSchedulerProvider = SchedulingModule_WorkSchedulerFactory.create(
            contextProvider,
            (Provider) eventStoreProvider,
            schedulingConfigProvider,
            TimeModule_UptimeClockFactory.create());
    // Gets the event store in two slots, next to the shared executor, the registry and the work
    // scheduler.
    this.defaultSchedulerProvider = DefaultScheduler_Factory.create(
            executorProvider,
            metadataBackendRegistryProvider,
            workSchedulerProvider,
            (Provider) eventStoreProvider,
            (Provider) eventStoreProvider);
    // Gets the event store in three slots, plus both clocks.
    this.uploaderProvider = Uploader_Factory.create(
        contextProvider,
        metadataBackendRegistryProvider,
        (Provider) eventStoreProvider,
        workSchedulerProvider,
        executorProvider,
        (Provider) eventStoreProvider,
        TimeModule_EventClockFactory.create(),
        TimeModule_UptimeClockFactory.create(),
        (Provider) eventStoreProvider);
    this.workInitializerProvider =
        WorkInitializer_Factory.create(
            executorProvider,
            (Provider) eventStoreProvider,
            workSchedulerProvider,
            (Provider) eventStoreProvider);
    // Created last because it depends on the scheduler, uploader and initializer providers above.
    // DoubleCheck makes every transportRuntime() call return the same runtime.
    this.transportRuntimeProvider = DoubleCheck.provider(TransportRuntime_Factory.create(
        TimeModule_EventClockFactory.create(),
        TimeModule_UptimeClockFactory.create(),
        (Provider) defaultSchedulerProvider,
        uploaderProvider,
        workInitializerProvider));
  }

  @Override
  EventStore eventStore() {
    // The first call creates the store, and through it the schema manager and package name. Later
    // calls return the cached store.
    return eventStoreProvider.get();
  }

  @Override
  TransportRuntime transportRuntime() {
    return transportRuntimeProvider.get();
  }

  private static final class Builder implements TransportRuntimeComponent.Builder {
    private Context context;

    @Override
    public Builder setContext(Context context) {
      // checkNotNull rejects a null Context here, at the caller, instead of later inside the
      // graph.
      this.context = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public TransportRuntimeComponent build() {
      // Fails if setContext was never called, before any provider is created.
      Preconditions.checkBuilderRequirement(context, Context.class);
      return new DaggerTransportRuntimeComponent(this);
    }
  }
}
