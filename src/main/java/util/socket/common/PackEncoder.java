package util.socket.common;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**	
 * @具体消息内容自定义<br>
 * @数据包格式: <br>
 *          byte[0x02] byte[2] byte[...] byte[0x03]<br>
 *          数据包起始 <br>
 *          数据包长度 <br>
 *          消息内容 <br>
 *          数据包结束 <br>
 */
public class PackEncoder extends ProtocolEncoderAdapter {


	  /* (non-Javadoc)
	 * @see org.apache.mina.filter.codec.ProtocolEncoder#encode(org.apache.mina.core.session.IoSession, java.lang.Object, org.apache.mina.filter.codec.ProtocolEncoderOutput)
	 */
	public void encode(IoSession session, Object message,
	      ProtocolEncoderOutput out) throws Exception
	  {
	  	// The message must be a byte[] that is already framed, as Server.send builds it. Nothing
	  	// is added here.
	  	byte [] send =(byte[])message;

	    IoBuffer buffer = IoBuffer.allocate(send.length,false);
	    buffer.put(send); 
	    // Flip sets the limit to the bytes just put, so only those are written.
	    buffer.flip();
	    out.write(buffer);
	    out.flush();
	  }
}
