// Stand-in for Google Analytics' ExceptionReporter: an uncaught-exception handler whose parser
// the app can replace.
package com.google.android.gms.analytics;

/**
 * Logs the parsed description under Tracker.TAG rather than sending an exception hit, then passes
 * the exception to the wrapped handler.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler original;
	private ExceptionParser parser;

	public ExceptionReporter(Thread.UncaughtExceptionHandler original, ExceptionParser parser) {
		this.original = original;
		this.parser = parser;
	}

	public void setExceptionParser(ExceptionParser parser) {
		this.parser = parser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable t) {
		android.util.Log.e(Tracker.TAG, "uncaught " + parser.getDescription(thread.getName(), t));
		if (original != null)
			original.uncaughtException(thread, t);
	}
}
