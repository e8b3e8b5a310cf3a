package com.music.banyuwangigood;

import android.os.Binder;

/**
 * Hands a bound client in the same process the service itself.
 */
public class LocalBinder<T> extends Binder
{
	/**
	 * Held for the binder's life, so every client gets this same object back.
	 */
	private final T service;
	public LocalBinder(T service)
	{this.service = service;}
	public T getService()
	{return service;}
}
