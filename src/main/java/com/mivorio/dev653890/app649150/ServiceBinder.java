/*
 * Lets a bound in-process client reach the service object, holding it only weakly so the binder
 * never keeps the service from being collected.
 */
package com.mivorio.dev653890.app649150;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to in-process clients, giving them the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
