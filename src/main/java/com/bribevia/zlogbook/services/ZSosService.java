/*
 * Base for services that return a binder exposing their own instance, so ServiceDeclaration can
 * recover it on connection.
 */
package com.bribevia.zlogbook.services;

import android.app.Service;
import android.os.Binder;
import android.os.IBinder;

public abstract class ZSosService extends Service {

	protected final IBinder mBinder = createBinderInstance();

	public Binder createBinderInstance() {
		return new ZSosServiceBinder<>(this);
	}

}
