/*
 * Stand-in for the maker's analytics service, which is not rebuilt here: events go nowhere.
 */
package com.st.stm32cube.ide.mcu.analytics.core;

public class MCUAnalytics {

	public static void registerEvent(final String category, final String event) {
	}
}
