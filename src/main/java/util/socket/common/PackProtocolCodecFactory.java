/*
 * Gives MINA's codec filter the encoder and decoder for the pack framing. Every session receives
 * the same two instances.
 */
package util.socket.common;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 数据包编解码 see {@link PackEncoder} {@link PackDecoder}
 */
public class PackProtocolCodecFactory implements ProtocolCodecFactory {

	/**
	 * Created once per factory and returned for every session, so any per-connection state has to
	 * live in the session, not in these objects.
	 */
	private PackEncoder encoder = new PackEncoder();

	private PackDecoder decoder = new PackDecoder();

	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
}
