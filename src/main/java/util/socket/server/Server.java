/*
 * Runs a TCP server whose accepted sessions pass first through a codec filter and then through an
 * executor filter backed by a fixed pool of tcount threads, so the given handler's events run on
 * that pool. start must come before close, which unbinds and disposes the acceptor and stops the
 * pool. The static send methods frame a payload and write it to one session.
 */
package util.socket.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import util.socket.common.PackProtocolCodecFactory;
import util.util.Util;

/**	
 * 线程池服务器<br>
 */
public class Server {
	private int	port;
	private int	tcount;
	private IoAcceptor acceptor;
	private ExecutorService pool;
	private IoHandler serviceHandler;
	private String	host;
	private int	readbuffsize;
	private int	ideatime;

	public Server(String host, int port, int tcount, int readbuffersize,int ideatime,IoHandler handler) {
		this.host = host;
		this.port = port;
		this.tcount = tcount;
		this.serviceHandler = handler;
		this.readbuffsize  = readbuffersize;
		this.ideatime = ideatime;
	}

	/**
	 * Both filters are added before bind, so every accepted session gets the whole chain.
	 */
	public void start() throws IOException {
		acceptor = new NioSocketAcceptor();
//		初始化协议处理器
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PackProtocolCodecFactory()));
//		增加线程池
		acceptor.getFilterChain().addLast("threadPool", new ExecutorFilter(pool = Executors.newFixedThreadPool(tcount)));
		
//		设置读取缓冲区大小
		acceptor.getSessionConfig().setReadBufferSize(readbuffsize);
//		设置空闲状态
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, ideatime);

		acceptor.setHandler(serviceHandler);
		acceptor.bind(new InetSocketAddress(host, port));
	}

	public void close() {
		// acceptor and pool are only set in start, so calling close before start does nothing.
		if (acceptor != null) {
			acceptor.unbind();
			acceptor.dispose(true);
			pool.shutdown();
		}
		acceptor = null;
	}

	public int getPort() {
		return port;
	}

	public static void send(IoSession session, byte[] content) {
		send(session, content, false);
	}

	/**
	 * 发送消息给客户端<br>
	 */
	public static void send(IoSession session, byte[] content, boolean isclose) {
		// Frame: 0x02, two length bytes, content, 0x03. For 5 content bytes the array is 9 long,
		// the length field holds 9, the content fills indexes 3 to 7 and 0x03 sits at 8.
		byte[] send = new byte[content.length + 2 + 2];
		send[0] = 0x02;
		send[send.length - 1] = 0x03;
		byte[] len = Util.short2byte(send.length);
		send[1] =len[0];
		send[2] = len[1];
		System.arraycopy(content, 0, send, 3, content.length);
		WriteFuture future = session.write(send);

		if (isclose) {
			// The CLOSE listener closes the session once this write has completed.
			future.addListener(IoFutureListener.CLOSE);
		}
	}
}
