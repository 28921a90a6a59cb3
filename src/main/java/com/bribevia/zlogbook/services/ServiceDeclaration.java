/*
 * Keeps one declaration per service class. Each declaration binds its service, waits until its
 * declared dependencies are bound, and then runs queued initialized listeners once. connect binds
 * with BIND_AUTO_CREATE. onServiceConnected pulls the service out of a ZSosServiceBinder, binds
 * every dependency, and fires the listeners now or when the last dependency finishes. Initialized
 * listeners are one-shot, while disconnected listeners stay registered and run on every
 * disconnect.
 */
package com.bribevia.zlogbook.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceDeclaration<T extends ZSosService> {

	/**
	 * Registry holding one declaration per class, filled lazily by getInstance.
	 */
	private static final Map<Class<? extends ZSosService>, ServiceDeclaration<?>> initializedServices = new HashMap<>();

	private final List<OnServiceInitialized<T>> onServiceInitializedListeners = new ArrayList<>();
	private final List<OnServiceDisconnected> onServiceDisconnectedListeners = new ArrayList<>();
	public Class<T> clazz;

	public ServiceConnection connection;

	public boolean initialized;
	public boolean connected;
	Context context;

	List<Class<? extends ZSosService>> dependencies;

	public T service;

	private ServiceDeclaration(Class<T> clazz) {
		this.clazz = clazz;
		this.initialized = false;
		this.connected = false;

		this.connection = new ServiceConnection() {
			@Override
			public void onBindingDied(ComponentName componentName) {
				initialized = false;
			}

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				// Repeated connection callbacks are ignored while already connected.
				if (!connected) {
					connect: {

						connected = true;
						// Only a ZSosServiceBinder carries the service instance; any other binder
						// leaves service null.
						if (ZSosServiceBinder.class.isAssignableFrom(iBinder.getClass())) {
							service = clazz
									.cast(ZSosServiceBinder.class.cast(iBinder).getService());
						}

						// Each dependency is bound and told to re-check this declaration once it
						// initializes, so readiness doesn't depend on which binding completes
						// first.
						for (Class<? extends ZSosService> dependencyClazz :
								dependencies) {
							ServiceDeclaration dependency = getInstance(dependencyClazz);
							dependency.connect(context);
							dependency.addOnServiceInitializedListener(this::initializeIfDependenciesConnected);
						}
						// Leaves listeners queued when a dependency is still unbound;
						// initializeIfDependenciesConnected fires them later.
						if (!areDependenciesConnected()) {
							break connect;
						}
						triggerServiceInitializedListeners();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				connected = false;

				service = null;
				triggerServiceDisconnectedListeners();
			}

			// The dependency's service argument is unused; the listeners fired here receive this
			// declaration's own service.
			private void initializeIfDependenciesConnected(ZSosService service)
			{
				if(areDependenciesConnected()) {
					triggerServiceInitializedListeners();
				}
			}
		};

		this.dependencies = new ArrayList<>();
	}

	/**
	 * Returns true when there are no dependencies.
	 */
	final boolean areDependenciesConnected() {
		for (Class<? extends ZSosService> dependencyClazz :
				dependencies) {
			if (!getInstance(dependencyClazz).connected) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates the declaration on first request, so each class maps to one shared instance.
	 */
	public static synchronized <T extends ZSosService> ServiceDeclaration<T> getInstance(Class<T> clazz) {
		if (!initializedServices.containsKey(clazz)) {
			initializedServices.put(
					clazz,
					new ServiceDeclaration<>(clazz));
		}

		return ServiceDeclaration
				.class
				.cast(initializedServices.get(clazz));
	}

	final void triggerServiceDisconnectedListeners() {
		for (OnServiceDisconnected listener :
				onServiceDisconnectedListeners) {
			listener.execute();
		}
	}

	/**
	 * Drains the queue, so each listener runs at most once; listeners added during execution are
	 * drained too.
	 */
	final void triggerServiceInitializedListeners() {
		while (onServiceInitializedListeners.size() > 0) {
			onServiceInitializedListeners.remove(0).execute(service);
		}
	}

	public void addOnServiceDisconnectedListener(OnServiceDisconnected onServiceDisconnectedListener) {
		onServiceDisconnectedListeners.add(onServiceDisconnectedListener);
	}

	/**
	 * If the service and its dependencies are already connected, the listener is taken out of the
	 * queue and runs immediately with the current service.
	 */
	public void addOnServiceInitializedListener(OnServiceInitialized<T> listener) {
		onServiceInitializedListeners.add(listener);

		// When the service is already ready, the listener leaves the queue and runs now, once.
		if (connected && areDependenciesConnected()) {
			onServiceInitializedListeners.remove(listener);
			listener.execute(service);
		}
	}

	public <T2 extends ZSosService> void addServiceDependency(Class<T2> clazz) {
		if (!this.dependencies.contains(clazz)) {
			dependencies.add(clazz);
		}
	}

	/**
	 * A null context reuses the previous one. Freezing the dependency list means
	 * addServiceDependency must run before the first connect. initialized becomes true only if
	 * bindService accepts the binding.
	 */
	public synchronized void connect(Context context) {
		this.context = context == null ? this.context : context;
		this.dependencies = Collections.unmodifiableList(dependencies);
		Intent serviceIntent = new Intent(this.context, clazz);

		if(this.context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			this.initialized = true;
		}
	}

	public interface OnServiceInitialized<T extends ZSosService> {
		void execute(T service);
	}

	public interface OnServiceDisconnected {
		void execute();
	}
}
