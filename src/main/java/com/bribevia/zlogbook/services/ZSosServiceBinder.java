/*
 * Binder that carries the service instance, letting an in-process binding fetch it through
 * getService.
 */
package com.bribevia.zlogbook.services;

import android.os.Binder;

public class ZSosServiceBinder<T extends ZSosService> extends Binder {

	private final T instance;

	public ZSosServiceBinder(T instance) {
		super();
		this.instance = instance;
	}

	public T getService() {
		return instance;
	}
}
