/*
 * Holds the SharedPreferences file name under which GameActivity keeps the sound switches, the
 * saved score and the saved board.
 */
package com.belsatro.matching.jewels;

////////////////////////////////////////////////////////////////////////////////////////////////
//                                    文 件 常 量 定 义                                             //
////////////////////////////////////////////////////////////////////////////////////////////////

public interface ConstInfo
{
	final static String PREFS_NAME = "com.newstudios.matching.jewels";	
}
