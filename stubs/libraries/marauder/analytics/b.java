/*
 * Stand-in for the outside analytics library (libraries.marauder.analytics, obfuscated names kept
 * as the library calls them): one event, its category and its values.
 */
package libraries.marauder.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class b {

	final String category;
	final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public b(String category, e dictionary) {
		this.category = category;
		if (dictionary != null) {
			values.putAll(dictionary);
		}
	}

	public void a(String key, Object value) {
		values.put(key, value);
	}
}
