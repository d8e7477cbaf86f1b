/*
 * Stand-in for the outside analytics library (libraries.marauder.analytics, obfuscated names kept
 * as the library calls them): the values given with an event.
 */
package libraries.marauder.analytics;

import java.util.HashMap;

public class e extends HashMap<String, Object> {
}
