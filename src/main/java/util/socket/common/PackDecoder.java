/*
 * Splits the accumulated input into frames of start byte 0x02, two length bytes, content and end
 * byte 0x03, and writes each frame's content out as one byte array; a wrong start, length or end
 * byte closes the session.
 */
package util.socket.common;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

import util.util.Util;

/**	
 * @具体消息内容自定义<br>
 * @数据包格式: <br>
 *          byte[0x02] byte[2] byte[...] byte[0x03]<br>
 *          数据包起始 <br>
 *          数据包长度 <br>
 *          消息内容 <br>
 *          数据包结束 <br>
 */
public class PackDecoder extends CumulativeProtocolDecoder {
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		int _count = in.remaining();
		if (_count > 3) { // 起始符(1) + 长度符(2)
			in.mark();
			if (in.get() != 0x02) {
				session.closeOnFlush();
				return true;
			}

			byte[] _head_len = new byte[2];
			in.get(_head_len);
			int _packlength = Util.byte2short(_head_len);

			if (_packlength > 65535 || _packlength <= 3) {
				session.closeOnFlush();
				return true;
			}

			// The length counts the whole frame: for 5 content bytes it is 9, which leaves 6 bytes
			// (content plus end byte) to wait for, and 5 of them are read as content.
			_packlength -= 3; // 减去 开始符(1) + 长度符(2)
			int _remaining = in.remaining();
			if (_packlength > _remaining) {
				// Rewinds to the mark so the start and length bytes are read again once the rest
				// of the frame has arrived.
				in.reset();
				return false;
			} else {
				byte[] _pack_ = new byte[_packlength - 1];
				in.get(_pack_, 0, _pack_.length);

				if (in.get() == 0x03) {
					out.write(_pack_);
				} else {
					session.closeOnFlush();
				}

				return true;
			}
		} else {
			return false;
		}
	}
}
