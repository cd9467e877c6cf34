/*
 * Stand-in for the Scoreloop SDK's RequestController, the handle of one request to the online
 * leaderboard server; the game only passes it on.
 */
package com.scoreloop.client.android.core.controller;

public class RequestController {
}
