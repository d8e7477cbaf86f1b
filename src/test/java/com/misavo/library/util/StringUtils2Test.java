/*
 * Pins StringUtils2's helpers: join order and the empty case, number parsing that returns zero for
 * unparsable text, null-to-empty conversion and an uppercase SHA-1 hex digest.
 */
package com.misavo.library.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class StringUtils2Test {

	@Test
	public void joinsWithTheDelimiter() {
		// A LinkedHashSet keeps insertion order, so the joined string is predictable.
		assertEquals("a, b", StringUtils2.join(new LinkedHashSet<String>(Arrays.asList("a", "b")), ", "));
		assertEquals("", StringUtils2.join(new LinkedHashSet<String>(), ","));
	}

	@Test
	public void toIntTruncatesDecimalsAndGivesZeroForJunk() {
		assertEquals(42, StringUtils2.toInt("42"));
		// -2.9 gives -2, so toInt truncates toward zero rather than flooring, which would give -3.
		assertEquals(-2, StringUtils2.toInt("-2.9"));
		assertEquals(0, StringUtils2.toInt("x"));
	}

	@Test
	public void toFloatGivesZeroForJunk() {
		assertEquals(2.5f, StringUtils2.toFloat("2.5"), 0f);
		assertEquals(0f, StringUtils2.toFloat("x"), 0f);
	}

	@Test
	public void nullToEmpty() {
		assertEquals("", StringUtils2.nullToEmpty(null));
		assertEquals("a", StringUtils2.nullToEmpty("a"));
	}

	@Test
	public void sha1HexIsUppercaseHex() {
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", StringUtils2.sha1Hex("abc"));
	}
}
