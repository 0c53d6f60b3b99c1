/*
 * Answers both of the base activity's questions with false: there is no parent to navigate up to,
 * and this is not a detail screen.
 */
package com.valmelio.indo;

/**
 * The dashboard: the root screen, which lists the top screens; nothing sits above it.
 */
public abstract class DashboardActivity extends AndromoActivity {

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
}
