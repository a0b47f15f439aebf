// Stand-in for Google Analytics' ExceptionParser: turns an exception into a hit's description.
package com.google.android.gms.analytics;

public interface ExceptionParser {
	String getDescription(String threadName, Throwable t);
}
