/*
 * A cluster message with its own binary layout. Byte 0 holds the type in its low 7 bits and the
 * receipt flag in its high bit. Then come four strings, to, from, msgid and head, each with a
 * one-byte length prefix. The body fills the rest of the packet. The byte-array constructor
 * decodes this layout with destr and the shared cursor bound, and Encode writes the same layout
 * back. Instances are sent as NetPack bodies and, when a receipt is wanted, kept in a MessageQueue
 * until a reply or a timeout arrives.
 */
package util.cluster;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import util.cluster.exception.ClusterException;
import util.mq.IMQBase;
import util.util.Util;

public class Message extends IMQBase {

	public static final String def_charsetName = "utf-8";

	public static final byte TYPE_GEN_MESSAGE = 0x01;

	public static final byte TYPE_BROADCAST = 0x02;

	public static final byte TYPE_SUBSCRIBE_MESSAGE = 0x04;

	/**
	 * This high bit is set in the type byte by Encode and masked off by the decoding constructor,
	 * so type only ever keeps values 0x00 to 0x7F.
	 */
	private static final byte TYPE_NEED_RECEIPT = (byte) 0x80;

	private boolean isreceipt = false;

	/**
	 * 消息类型
	 * <p>
	 * {@link #TYPE_GEN_MESSAGE} 普通消息
	 * </p>
	 * <p>
	 * {@link #TYPE_BROADCAST} 广播消息
	 * </p>
	 * <p>
	 * {@link #TYPE_SUBSCRIBE_MESSAGE} 订阅类型消息
	 * </p>
	 */
	public byte type;

	/**
	 * 消息接受者
	 * </p>
	 * <p>
	 * 可以为null, 如果type为订阅或者广播类型 此项可以指定NODEID
	 * </p>
	 */
	public String to;

	/**
	 * 消息发送者 可以简单的认为此字段为NODEID
	 * </p>
	 * <p>
	 * 传值为任意值将会被框架默认设置为当前系统分配的NODEID
	 * </p>
	 */
	public String from;

	/**
	 * 消息ID 客户端消息必须唯一
	 */
	public String msgid;

	/**
	 * 消息的头部分
	 */
	public String head;

	/**
	 * 消息的正体部分
	 */
	public byte[] body;

	/**
	 * Read cursor, used only while decoding. Each destr call reads at bound and moves it forward,
	 * so the fields must be decoded in the same order Encode writes them.
	 */
	private int bound = 0;

	public Message(byte[] data) throws ClusterException,
			UnsupportedEncodingException {
		this(data, def_charsetName);
	}

	public Message(byte[] data, String charsetName) throws ClusterException,
			UnsupportedEncodingException {
		// Five bytes is the smallest valid packet: the type byte plus four zero length bytes for
		// empty strings.
		if (data == null || data.length < 5) {
			throw new ClusterException("不能识别的数据包");
		} else {
			bound = 0;
			type = data[bound];
			// For example, a first byte of 0x81 gives isreceipt true and type 0x01.
			isreceipt = (byte) (type & TYPE_NEED_RECEIPT) == TYPE_NEED_RECEIPT;
			type = (byte) (type & 0x7F);
			bound++;
			to = destr(data, charsetName);
			from = destr(data, charsetName);
			msgid = destr(data, charsetName);
			head = destr(data, charsetName);
			// If no bytes remain after head, body stays null.
			if (data.length > bound) {
				int bodylen = data.length - bound;
				body = new byte[bodylen];
				System.arraycopy(data, bound, body, 0, bodylen);
			}
		}
	}

	/**
	 * Reads a one-byte length at bound and skips past it. If the length is zero, or too few bytes
	 * remain, it returns an empty string and leaves bound just after the length byte. Otherwise it
	 * consumes that many bytes and decodes them.
	 */
	private String destr(byte[] tdata, String charsetName)
			throws UnsupportedEncodingException {
		String res = "";
		int len = Util.byte2charA(tdata[bound]);
		bound++;
		if (len > 0 && tdata.length >= len + bound) {
			byte[] tmp = new byte[len];
			System.arraycopy(tdata, bound, tmp, 0, len);
			bound += len;
			res = new String(tmp, charsetName);
		}
		return res;
	}

	/**
	 * 消息构造方法
	 * 
	 * @param type
	 *            消息类型 see {@link #type}
	 * @param to
	 *            消息接受者ID
	 * @param from
	 *            消息发送者ID 可以简单的认为此字段为NODEID
	 * @param msgid
	 *            消息ID
	 * @param head
	 *            消息头内容
	 * @param body
	 *            消息主体内容
	 */
	public Message(byte type, String _to, String _from, String _msgid,
			String _head, byte[] _body) {
		this.type = type;
		// Null strings become empty so that Encode can call getBytes on every field.
		to = _to == null ? "" : _to;
		from = _from == null ? "" : _from;
		msgid = _msgid == null ? "" : _msgid;
		head = _head == null ? "" : _head;
		body = _body;
	}

	public byte[] Encode() throws UnsupportedEncodingException, ClusterException {
		return Encode(def_charsetName);
	}

	public byte[] Encode(String charsetName)
			throws UnsupportedEncodingException, ClusterException {
		int count = 1;// data[bound].type
		int t_bound = 0;
		byte[] t_to = to.getBytes(charsetName);
		byte[] t_from = from.getBytes(charsetName);
		byte[] t_msgid = msgid.getBytes(charsetName);
		byte[] t_head = head.getBytes(charsetName);
		// Each string gets one length byte and is cut to at most 255 encoded bytes. A 300-byte
		// head is written as its first 255 bytes.
		count += (t_to.length > 0xFF ? 0xFF : t_to.length) + 1;
		count += (t_from.length > 0xFF ? 0xFF : t_from.length) + 1;
		count += (t_msgid.length > 0xFF ? 0xFF : t_msgid.length) + 1;
		count += (t_head.length > 0xFF ? 0xFF : t_head.length) + 1;
		count += body == null ? 0 : body.length;
		// For example, with all four strings empty the count is 1 + 4 = 5, so a 65531-byte body
		// gives 65536 and throws.
		if (count > 0xFFFF) {
			throw new ClusterException("body过长, 总长度超过65535字节");
		}
		byte[] ret = new byte[count];
		int t_len = 0;
		// The receipt flag is merged into the type byte here, mirroring the mask applied when
		// decoding.
		ret[t_bound] = (byte) (isreceipt ? (type | TYPE_NEED_RECEIPT) : type);
		t_bound++;
		t_len = t_to.length > 0xFF ? 0xFF : t_to.length;
		ret[t_bound] = (byte) t_len;
		t_bound++;
		System.arraycopy(t_to, 0, ret, t_bound, t_len);
		t_bound += t_len;
		t_len = t_from.length > 0xFF ? 0xFF : t_from.length;
		ret[t_bound] = (byte) t_len;
		t_bound++;
		System.arraycopy(t_from, 0, ret, t_bound, t_len);
		t_bound += t_len;
		t_len = t_msgid.length > 0xFF ? 0xFF : t_msgid.length;
		ret[t_bound] = (byte) t_len;
		t_bound++;
		System.arraycopy(t_msgid, 0, ret, t_bound, t_len);
		t_bound += t_len;
		t_len = t_head.length > 0xFF ? 0xFF : t_head.length;
		ret[t_bound] = (byte) t_len;
		t_bound++;
		System.arraycopy(t_head, 0, ret, t_bound, t_len);
		t_bound += t_len;
		if (body != null && body.length > 0) {
			System.arraycopy(body, 0, ret, t_bound, body.length);
		}
		return ret;
	}

	public boolean isReceipt() {
		return isreceipt;
	}

	public Message setIsreceipt(boolean isreceipt) {
		this.isreceipt = isreceipt;
		return this;
	}

	@Override
	public String toString() {
		return new StringBuilder("Message [type=").append(type)
				.append(", to=").append(to).append(", from=").append(from)
				.append(", msgid=").append(msgid).append(", head=")
				.append(head).append(", body=").append(Arrays.toString(body))
				.append("]").toString();
	}

	@Override
	public boolean equals(Object obj) {
		return msgid.equals(obj);
	}
}
