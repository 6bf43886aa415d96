/*
 * Encodes Message and MessageRes and decodes their own output, checking that every field comes
 * back unchanged, including a non-ASCII head and both values of each boolean flag.
 */
package util.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageTest {

	@Test
	public void messageDecodesWhatItEncodes() throws Exception {
		Message msg = new Message(Message.TYPE_SUBSCRIBE_MESSAGE, "to", "from", "id", "头", "body".getBytes())
				.setIsreceipt(true);
		Message got = new Message(msg.Encode());
		assertEquals(Message.TYPE_SUBSCRIBE_MESSAGE, got.type);
		assertTrue(got.isReceipt());
		assertEquals("to", got.to);
		assertEquals("from", got.from);
		assertEquals("id", got.msgid);
		assertEquals("头", got.head);
		assertArrayEquals("body".getBytes(), got.body);
		// Re-encoding after clearing the flag shows that false also survives the round trip, not
		// only true.
		assertFalse(new Message(msg.setIsreceipt(false).Encode()).isReceipt());
	}

	@Test
	public void messageResDecodesWhatItEncodes() {
		MessageRes got = new MessageRes(new MessageRes("id", "node", false).Encode());
		assertEquals("id", got.msgid);
		assertEquals("node", got.to);
		assertFalse(got.isrecv);
		assertTrue(new MessageRes(new MessageRes("id", "node", true).Encode()).isrecv);
	}
}
