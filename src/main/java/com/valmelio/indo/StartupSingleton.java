/*
 * Holder's class initialization builds the only instance exactly once and thread-safely; the
 * private constructor prevents creating more.
 */
package com.valmelio.indo;

/**
 * An app-wide singleton, created on first use through the lazy holder idiom.
 */
public final class StartupSingleton {

	public static final class Holder {
		public static final StartupSingleton INSTANCE = new StartupSingleton();
	}

	private StartupSingleton() {
	}
}
