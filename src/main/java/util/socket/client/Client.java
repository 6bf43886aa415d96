/*
 * Connects to one server through a MINA NioSocketConnector that uses the pack codec. It passes
 * each decoded payload, each completed send and the close event to a ClientCallback. connection
 * fills session, and send, setKeepalive, close and isconn all work through that session. When the
 * writer side stays idle for the configured seconds, the handler sends the keepalive content, if
 * it is set. When the session closes, the connector is disposed on a separate thread.
 */
package util.socket.client;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import util.socket.common.ClientCallback;
import util.socket.common.PackProtocolCodecFactory;
import util.socket.server.Server;

/**
 * 客户端<br>
 * 数据包格式与 {@link Server} 相同, 一个连接的数据包按顺序逐个处理
 */
public class Client {

	private String ip;
	private int port;
	private int timeout;
	private ClientCallback callback;
	private NioSocketConnector connector;
	private IoSession session;
	private byte[] keepcontent;

	/**
	 * @param timeout
	 *            连接超时 毫秒
	 */
	public Client(String ip, int port, int timeout, ClientCallback callback) {
		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
		this.callback = callback;
	}

	/**
	 * 连接服务器
	 * 
	 * @return 是否连接成功
	 */
	public boolean connection() {
		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(timeout);
		// Every inbound message reaches ClientHandler as a byte[] payload after this codec, which
		// is why the handler casts it.
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PackProtocolCodecFactory()));
		connector.setHandler(new ClientHandler());
		ConnectFuture future = connector.connect(new InetSocketAddress(ip, port));
		// Waits at most timeout milliseconds, the same value the connector uses as its own limit.
		future.awaitUninterruptibly(timeout);
		if (!future.isConnected()) {
			// On failure the connector is released here, because no sessionClosed will follow to
			// dispose it.
			connector.dispose();
			return false;
		}
		session = future.getSession();
		return true;
	}

	public boolean isconn() {
		return session != null && session.isConnected();
	}

	public void close() {
		if (session != null) {
			session.closeNow();
		}
	}

	public void send(byte[] data) {
		Server.send(session, data);
	}

	/**
	 * 多少秒没有发送数据则发送心跳内容 see {@link #setKeepContent(byte[])}
	 */
	public void setKeepalive(int seconds) {
		// Call only after a successful connection(), because session is null before that.
		session.getConfig().setIdleTime(IdleStatus.WRITER_IDLE, seconds);
	}

	public void setKeepContent(byte[] keepcontent) {
		this.keepcontent = keepcontent;
	}

	private class ClientHandler extends IoHandlerAdapter {

		@Override
		public void messageReceived(IoSession session, Object message) throws Exception {
			callback.onMessageRecv(Client.this, (byte[]) message);
		}

		@Override
		public void messageSent(IoSession session, Object message) throws Exception {
			callback.onSendt(Client.this, true, (byte[]) message);
		}

		@Override
		public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
			// Only writer idleness triggers the heartbeat. With no keepalive content set, an idle
			// connection stays silent.
			if (status == IdleStatus.WRITER_IDLE && keepcontent != null) {
				send(keepcontent);
			}
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
			// Any handler exception closes the connection, which then reaches the callback through
			// sessionClosed.
			cause.printStackTrace();
			session.closeNow();
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			callback.onClose(Client.this);
			// 不能在IO线程里释放, 释放后线程结束
			new Thread(new Runnable() {

				public void run() {
					connector.dispose();
				}
			}).start();
		}
	}
}
