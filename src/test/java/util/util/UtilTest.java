/*
 * Checks that Util's encryption round-trips only with the same key, that length bytes convert as
 * unsigned values, and that lenient parsing and null checks return the expected defaults.
 */
package util.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

	@Test
	public void decodeReversesEncodedOnlyWithTheSameKey() {
		byte[] data = "集群消息".getBytes();
		byte[] enc = Util.Encoded(data, "key");
		assertFalse(java.util.Arrays.equals(data, enc));
		assertArrayEquals(data, Util.Decode(enc, "key"));
		// With CTR, a wrong key still decrypts to bytes of the right length, only different ones,
		// so the test compares contents rather than expecting an exception.
		assertFalse(java.util.Arrays.equals(data, Util.Decode(enc, "other")));
	}

	@Test
	public void lengthBytesRoundTripUnsigned() {
		// 65535 is the largest value two bytes can hold, and it comes back positive, not as -1.
		assertEquals(65535, Util.byte2short(Util.short2byte(65535)));
		assertEquals(300, Util.byte2short(Util.short2byte(300)));
		// (byte) 200 is -56 as a signed byte. The mask brings it back to 200.
		assertEquals(200, Util.byte2charA((byte) 200));
	}

	@Test
	public void parseAndNullRules() {
		assertEquals(0, Util.StrtoInt("abc"));
		assertEquals(0L, Util.StrtoLong("null"));
		assertEquals(5000, Util.StrtoInt("5000"));
		assertTrue(Util.CheckNull("null"));
		assertTrue(Util.CheckNull(null));
		assertFalse(Util.CheckNull("id"));
	}
}
