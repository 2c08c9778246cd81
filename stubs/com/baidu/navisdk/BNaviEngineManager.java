/*
 * Stand-in for the Baidu navigation SDK: the navigation engine's start-up callbacks.
 */
package com.baidu.navisdk;

public class BNaviEngineManager {

	public interface NaviEngineInitListener {
		void engineInitStart();

		void engineInitSuccess();

		void engineInitFail();
	}

	private BNaviEngineManager() {
	}
}
