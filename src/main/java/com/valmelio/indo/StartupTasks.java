/*
 * run does nothing; the private constructor keeps the class from being instantiated.
 */
package com.valmelio.indo;

/**
 * Work that runs once while the application starts. The app has none to do yet.
 */
public final class StartupTasks {

	private StartupTasks() {
	}

	public static void run() {
	}
}
