/*
 * The JVM initializes Holder.INSTANCE once, thread-safely, on first access; the private
 * constructor blocks any other instance.
 */
package com.valmelio.indo;

/**
 * An app-wide component, created on first use through the lazy holder idiom.
 */
public final class StartupComponent {

	public static final class Holder {
		public static final StartupComponent INSTANCE = new StartupComponent();
	}

	private StartupComponent() {
	}
}
