// Stand-in for Google Analytics' HitBuilders: build() gives the hit's fields as a map.
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds hit maps under plain keys such as "category", "cd1" and "type", unlike the library's hit
 * parameters such as "&ec" and "&t", so code that reads a built map sees other keys.
 */
public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> fields = new TreeMap<String, String>();

		public EventBuilder setCategory(String category) {
			fields.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			fields.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			fields.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			fields.put("value", String.valueOf(value));
			return this;
		}

		public EventBuilder setCustomDimension(int index, String dimension) {
			fields.put("cd" + index, dimension);
			return this;
		}

		public Map<String, String> build() {
			fields.put("type", "event");
			return new TreeMap<String, String>(fields);
		}
	}

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> fields = new TreeMap<String, String>();
			fields.put("type", "screenview");
			return fields;
		}
	}

	public static class ExceptionBuilder {
		private final Map<String, String> fields = new TreeMap<String, String>();

		public ExceptionBuilder setDescription(String description) {
			fields.put("description", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			fields.put("fatal", String.valueOf(fatal));
			return this;
		}

		public ExceptionBuilder setCustomDimension(int index, String dimension) {
			fields.put("cd" + index, dimension);
			return this;
		}

		public Map<String, String> build() {
			fields.put("type", "exception");
			return new TreeMap<String, String>(fields);
		}
	}
}
