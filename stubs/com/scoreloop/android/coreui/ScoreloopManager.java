/*
 * Stand-in for the Scoreloop SDK's ScoreloopManager, the client of an online leaderboard server
 * that no registry serves. It keeps the scores in memory and answers later on the main thread, as
 * the network would.
 */
package com.scoreloop.android.coreui;

import android.os.Handler;
import android.os.Looper;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScoreloopManager {
	/** The scores the board received, each {score, mode}. */
	public static final List<int[]> scores = new ArrayList<int[]>();
	/** Set by tests only: the server is then out of reach and each submission fails. */
	public static boolean failing;

	public static void submitScore(final int score, final int mode, final RequestControllerObserver observer) {
		final RequestController controller = new RequestController();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (failing) {
					observer.requestControllerDidFail(controller, new IOException("leaderboard server unreachable"));
				} else {
					scores.add(new int[] { score, mode });
					observer.requestControllerDidReceiveResponse(controller);
				}
			}
		});
	}
}
