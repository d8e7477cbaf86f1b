/*
 * Stand-in for the outside analytics library (libraries.marauder.analytics, obfuscated names kept
 * as the library calls them): holds the one event logger. No network; see l.
 */
package libraries.marauder.analytics;

public class a {

	private static l logger;

	public static l a() {
		return logger;
	}

	public static void a(l newLogger) {
		logger = newLogger;
	}
}
