// Stand-in for Google Analytics' StandardExceptionParser: describes an exception by its class,
// message and the frame that threw it.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser implements ExceptionParser {

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	@Override
	public String getDescription(String threadName, Throwable t) {
		StackTraceElement[] l_trace = t.getStackTrace();
		String l_where = l_trace.length > 0 ? " at " + l_trace[0] : "";
		return t.getClass().getSimpleName() + " (@" + threadName + "): " + t.getMessage() + l_where;
	}
}
