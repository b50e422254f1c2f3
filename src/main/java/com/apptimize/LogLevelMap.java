/*
 * Maps each log level's ordinal to a fixed case number from 1 to 5, VERBOSE through ERROR, and any
 * ordinal not set stays 0. Each store is wrapped so that a level missing at runtime, which raises
 * NoSuchFieldError, is skipped instead of failing class loading.
 */
package com.apptimize;

class LogLevelMap {

	// Maps each log level ordinal to its switch case index
	static final int[] levelCodes = new int[ApptimizeOptions.LogLevel.values().length];

	static {
		try {
			levelCodes[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			levelCodes[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			levelCodes[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			levelCodes[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			levelCodes[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}
	}


}
