package com.veldadex.anal;

import com.google.android.gms.analytics.ExceptionParser;

/**
 * Describes an exception for an analytics exception hit: the caller's text, the exception's class
 * and message, and where its root cause was thrown.
 */
public class AnalyticsExceptionParser implements ExceptionParser {

	public String getDescription(Throwable t) {
		return getDescription(null, t);
	}

	@Override
	public String getDescription(String l_info, Throwable t) {
		Throwable l_root = t;
		while (l_root.getCause() != null && l_root.getCause() != l_root)
			l_root = l_root.getCause();
		StackTraceElement[] l_trace = l_root.getStackTrace();
		String l_where = l_trace.length > 0 ? " at " + l_trace[0] : "";
		String l_prefix = (l_info == null || l_info.equals("")) ? "" : l_info + " | ";
		return l_prefix + t.getClass().getName() + ": " + t.getMessage() + l_where;
	}
}
