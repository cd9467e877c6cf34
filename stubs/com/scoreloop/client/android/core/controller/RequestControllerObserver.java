/*
 * Stand-in for the Scoreloop SDK's RequestControllerObserver: told whether a request to the
 * online leaderboard server failed or was answered.
 */
package com.scoreloop.client.android.core.controller;

public interface RequestControllerObserver {
	void requestControllerDidFail(RequestController aRequestController, Exception anException);

	void requestControllerDidReceiveResponse(RequestController aRequestController);
}
