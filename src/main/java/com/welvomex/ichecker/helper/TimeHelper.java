/*
 * Returns the current epoch time either as a millisecond string or as whole seconds in an int.
 */
package com.welvomex.ichecker.helper;

public class TimeHelper {

	public static String getCurrentTimeStamp(){
		return String.valueOf(System.currentTimeMillis());
	}

    public static int getCurrentTimeStampSeconds() {
        return (int)(System.currentTimeMillis() / 1000L);
    }
}
