/*
 * Feeds hand-built frames into PackDecoder through a MINA ProtocolCodecSession and reads the
 * decoded payloads from its output queue. frame builds the layout: a 0x02 start byte, a two-byte
 * big-endian total length, the content, and a 0x03 end byte. The tests cover one frame split over
 * two reads, two frames in one read, and a length field too small to be valid.
 */
package util.socket.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.SocketAddress;
import java.util.Queue;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Before;
import org.junit.Test;

import util.util.Util;

public class PackDecoderTest {

	private ProtocolCodecSession session = new ProtocolCodecSession();

	private PackDecoder decoder = new PackDecoder();

	@Before
	public void tcp() {
		// 与TCP一样数据可以分片到达
		session.setTransportMetadata(new DefaultTransportMetadata("mina", "dummy", false, true,
				SocketAddress.class, IoSessionConfig.class, Object.class));
	}

	/** 与 Server.send 相同的数据包 */
	private static byte[] frame(byte[] content) {
		// Four extra bytes: the start marker, the two length bytes and the end marker.
		byte[] frame = new byte[content.length + 4];
		frame[0] = 0x02;
		// The length counts the whole frame with its markers: 300 content bytes give 304, written
		// as 0x01, 0x30.
		byte[] len = Util.short2byte(frame.length);
		frame[1] = len[0];
		frame[2] = len[1];
		System.arraycopy(content, 0, frame, 3, content.length);
		frame[frame.length - 1] = 0x03;
		return frame;
	}

	private void read(byte[] data, int from, int to) throws Exception {
		IoBuffer in = IoBuffer.allocate(to - from);
		// flip sets the limit to the bytes just written and rewinds to zero, so the decoder reads
		// exactly this slice.
		in.put(data, from, to - from).flip();
		decoder.decode(session, in, session.getDecoderOutput());
	}

	@Test
	public void frameSplitAcrossTwoReads() throws Exception {
		byte[] content = new byte[300];
		// A non-zero last byte makes a truncated or shifted payload fail the array comparison.
		content[299] = 7;
		byte[] data = frame(content);
		Queue<Object> out = session.getDecoderOutputQueue();
		// The first 100 of 304 bytes hold only part of the frame, so nothing may be emitted yet.
		read(data, 0, 100);
		assertTrue(out.isEmpty());
		read(data, 100, data.length);
		assertArrayEquals(content, (byte[]) out.poll());
		assertTrue(out.isEmpty());
	}

	@Test
	public void twoFramesInOneRead() throws Exception {
		byte[] one = frame("one".getBytes()), two = frame("two".getBytes());
		byte[] data = new byte[one.length + two.length];
		System.arraycopy(one, 0, data, 0, one.length);
		System.arraycopy(two, 0, data, one.length, two.length);
		read(data, 0, data.length);
		Queue<Object> out = session.getDecoderOutputQueue();
		assertEquals(2, out.size());
		assertArrayEquals("one".getBytes(), (byte[]) out.poll());
		assertArrayEquals("two".getBytes(), (byte[]) out.poll());
	}

	@Test
	public void lengthTooShortClosesSession() throws Exception {
		// The declared total length is 3, shorter than the four marker and length bytes alone.
		byte[] data = { 0x02, 0x00, 0x03, 0x03 };
		read(data, 0, data.length);
		assertTrue(session.isClosing());
	}
}
