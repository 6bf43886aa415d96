/*
 * A delivery receipt. Byte 0 is the status (nonzero means received), followed by msgid and to,
 * each with a one-byte length prefix. It travels as the body of a type-3 NetPack.
 */
package util.cluster;

import java.io.UnsupportedEncodingException;

import util.util.Util;

public class MessageRes {

	private final static String def_charsetname = "utf-8";

	/**
	 * 消息回执ID
	 */
	public String msgid;

	/**
	 * 消息回执的参考接收者信息
	 */
	public String to;

	/**
	 * 消息回执 true表示接受 false表示消息发送失败
	 */
	public boolean isrecv;

	private int bound = 0;

	public MessageRes(byte[] data) {
		// Data of two bytes or fewer leaves msgid and to null and isrecv false.
		if (data != null && data.length > 2) {
			isrecv = data[0] != 0;
			bound = 1;
			msgid = destr(data, def_charsetname);
			to = destr(data, def_charsetname);
		}

	}

	private String destr(byte[] tdata, String charsetName) {
		String res = null;
		int len = Util.byte2charA(tdata[bound]);
		// Returns null when the length is zero or not enough bytes follow. In that case bound is
		// not moved.
		if (len > 0 && tdata.length > len + bound) {
			bound++;
			byte[] tmp = new byte[len];
			System.arraycopy(tdata, bound, tmp, 0, len);
			bound += len;
			try {
				res = new String(tmp, charsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public MessageRes(String _msgid, String _to, boolean _isrecv) {
		msgid = _msgid;
		to = _to;
		isrecv = _isrecv;
	}

	public byte[] Encode() {
		byte[] t_id = msgid.getBytes();
		byte[] t_to = to.getBytes();
		// Three extra bytes hold the status byte and the two length bytes.
		byte[] tmp = new byte[t_id.length + t_to.length + 3];
		tmp[0] = (byte) (isrecv ? 0x01 : 0x00);
		int t_len = t_id.length > 0xFF ? 0xFF : t_id.length;
		tmp[1] = (byte) t_len;
		int bound = 2;
		System.arraycopy(t_id, 0, tmp, bound, t_len);
		bound += t_len;
		t_len = t_to.length;
		tmp[bound] = (byte) t_len;
		bound++;
		System.arraycopy(t_to, 0, tmp, bound, t_len);
		return tmp;
	}

	@Override
	public String toString() {
		return new StringBuilder("MessageRes [msgid=").append(msgid)
				.append(", to=").append(to).append(", isrecv=").append(isrecv)
				.append("]").toString();
	}

}
