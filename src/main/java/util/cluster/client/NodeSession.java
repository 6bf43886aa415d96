/*
 * Client for the cluster server, built on util.socket Client. Call order: construct, optionally
 * set the handler, encryption and charset, then call init. init connects, sends a type-1 packet
 * asking for a node id, and blocks until the ccb callback gets the reply or the timeout ends.
 * Packet types are 1 id assignment, 2 message, 3 receipt, 4 keepalive, 5 subscribe and 6
 * unsubscribe. The receive callback wakes waiting callers through notifyAll on this, lock_sub or
 * lock_unsub. Messages that want a receipt stay in msgqueue until a type-3 reply arrives or
 * tcallback reports a timeout.
 */
package util.cluster.client;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import util.cluster.Message;
import util.cluster.MessageRes;
import util.cluster.NetPack;
import util.cluster.exception.ClusterException;
import util.mq.IMQBase;
import util.mq.MessageQueue;
import util.socket.client.Client;
import util.socket.common.ClientCallback;
import util.util.Util;

/**
 * 单机集群系统 客户端
 * 
 */
public class NodeSession {

	private String ip;

	private int port;

	private String nodeid;

	private Client client = null;

	private EventHandler handler;

	private String def_key = "util_v2-cluster-message";

	private boolean isInit = false;

	private String msg_charsetName = Message.def_charsetName;

	private boolean enableencryption = false;

	/**
	 * Current encryption key. It is def_key before the id is assigned and after a close, and the
	 * node id after assignment.
	 */
	private String cppwd = "";

	private int keepalive = 180;

	/**
	 * In milliseconds. Used by pushMessage when no timeout is given.
	 */
	private long msgtimeout = 60 * 1000;

	private MessageQueue msgqueue = null;

	private Object lock_sub = new Object(), lock_unsub = new Object(),
			lock_types = new Object();

	private ArrayList<String> types = null;

	/**
	 * 构造方法
	 * 
	 * @param _ip
	 *            server ip
	 * @param _port
	 *            server port
	 */
	public NodeSession(String _ip, int _port) {
		this(_ip, _port, null);
	}

	/**
	 * 构造方法
	 * 
	 * @param _ip
	 *            server ip
	 * @param _port
	 *            server port
	 * @param _nodeid
	 *            私有ID 用于多次连接使用统一的ID
	 */
	public NodeSession(String _ip, int _port, String _nodeid) {
		ip = _ip;
		port = _port;
		nodeid = _nodeid;
		cppwd = def_key;
		handler = new EventHandler() {
		};
		// Field initializers run before the constructor body, so tcallback is already set here.
		msgqueue = new MessageQueue(tcallback, 10000);
		types = new ArrayList<String>();
	}

	/**
	 * 连接服务器 必须先连接服务器, 再进行相关操作
	 * 
	 * @param timeout
	 *            毫秒
	 * @return true成功连接 false连接失败
	 */
	public boolean init(int timeout) {
		client = new Client(ip, port, timeout, ccb);
		if (!client.connection()) {
			return false;
		}
		cppwd = def_key;// 登录使用当前的默认密钥
		// The type-1 request is sent while holding this, so the callback's notifyAll on this has
		// to wait until wait releases the monitor. That way the reply cannot be lost before the
		// wait begins.
		synchronized (this) {// 回复要在开始等待之后才能通知
			// 请求分配节点ID
			sendpack(new NetPack((byte) 1,
					nodeid == null ? null : nodeid.getBytes()));
			_wait(this, timeout);// 等待初始化完成
		}
		// If the timeout ends with no id assigned, isInit is still false and init reports failure.
		return isInit;
	}

	/**
	 * 是否连接完成
	 * 
	 * @return
	 */
	public boolean isInit() {
		return isInit;
	}

	/**
	 * 启用加密传送
	 * 
	 * @param isenable
	 */
	public void setEnableEncryption(boolean isenable) {
		enableencryption = isenable;
	}

	/**
	 * 获取当前是否启用数据传送加密
	 * 
	 * @return
	 */
	public boolean getEnableEncryption() {
		return enableencryption;
	}

	/**
	 * 设置默认的加密密钥
	 * 
	 * @param key
	 */
	public void setEncryptiondefaultPassword(String key) {
		def_key = key;
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		try {
			if (client != null && client.isconn()) {
				isInit = false;
				client.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 设置message handler 不设置的话默认不处理数据接受
	 * 
	 * @param handler
	 */
	public void setHandler(EventHandler handler) {
		this.handler = handler;
	}

	/**
	 * 设置消息传送字符编码, 默认UTF-8
	 * 
	 * @param charsetname
	 */
	public void setMessageCharsetName(String charsetname) {
		msg_charsetName = charsetname;
	}

	/**
	 * 发送消息 此方法需要指定消息接受人 如果需要广播消息 请使用{@link #SubscribeMessag(String)}来订阅
	 * 
	 * @param msg
	 *            发送的消息
	 * 
	 * @return 是否放入发送队列成功
	 * @throws UnsupportedEncodingException
	 * @throws ClusterException
	 */
	public boolean pushMessage(Message msg) throws UnsupportedEncodingException,
			ClusterException {
		return pushMessage(msg, msgtimeout);
	}

	/**
	 * 发送消息 此方法需要指定消息接受人 如果需要广播消息 请使用{@link #SubscribeMessag(String)}来订阅
	 * 
	 * @param msg
	 *            发送的消息
	 * @param timeout
	 *            消息超时时间
	 * @return 是否放入发送队列成功
	 * @throws UnsupportedEncodingException
	 * @throws ClusterException
	 */
	public boolean pushMessage(Message msg, long timeout)
			throws UnsupportedEncodingException, ClusterException {
		if (!isInit) {
			return false;
		}
		// The sender is always overwritten with this session's node id.
		msg.from = nodeid;
		// Only messages that want a receipt are queued. A type-3 reply removes them by msgid, and
		// a timeout reports them through onMessageFailInSend.
		if (msg.isReceipt()) {
			msg.setTimeOut(timeout);
			msgqueue.addMessage(msg);
		}
		NetPack pack = new NetPack((byte) 2, msg.Encode(msg_charsetName));
		return sendpack(pack);
	}

	/**
	 * 订阅一个广播类型
	 * <p>
	 * 调用该方法返回后便完成订阅
	 * </p>
	 * <p>
	 * 如果需要取消订阅请使用{@link #unSubscribeMessag(String)}
	 * </p>
	 * 
	 * @param type
	 * @return
	 */
	public boolean SubscribeMessag(String type) {
		// Waits up to 20 seconds for the server to echo the type. The result comes from types,
		// which the type-5 callback updates before notifying.
		synchronized (lock_sub) {
			sendpack(new NetPack((byte) 5, type.getBytes()));
			_wait(lock_sub, 20 * 1000);
		}
		synchronized (lock_types) {
			if (types.contains(type)) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * 取消订阅广播类型
	 * <p>
	 * 调用该方法返回后便完成取消
	 * </p>
	 * 
	 * @param type
	 * @return
	 */
	public boolean unSubscribeMessag(String type) {
		synchronized (lock_unsub) {
			sendpack(new NetPack((byte) 6, type.getBytes()));
			_wait(lock_unsub, 20 * 1000);
		}
		synchronized (lock_types) {
			if (!types.contains(type)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 设置消息发送超时时间
	 * 
	 * @param msgtimeout
	 *            默认60s
	 */
	public void setMessageTimeOut(long msgtimeout) {
		this.msgtimeout = msgtimeout;
	}

	public String getNodeId() {
		return nodeid;
	}

	/**
	 * Returning true only means the data went to the client. It does not confirm delivery.
	 */
	private boolean sendpack(NetPack pack) {
		if (client != null && client.isconn()) {
			byte[] data = pack.Encode();
			if (enableencryption) {
				// Encryption is applied to the whole encoded NetPack, with whichever key is
				// current.
				data = Util.Encoded(data, cppwd);
			}
			client.send(data);
			return true;
		} else {
			return false;
		}
	}

	private void _wait(Object obj, long timeout) {
		synchronized (obj) {
			try {
				obj.wait(timeout);
			} catch (InterruptedException e) {
			}
		}
	}

	private void _notifyall(Object obj) {
		synchronized (obj) {
			obj.notifyAll();
		}
	}

	private ClientCallback ccb = new ClientCallback() {

		@Override
		public void onClose(Client sc) {
			isInit = false;
			// The key goes back to the default so the next login through init uses the same key as
			// the server expects before an id exists.
			cppwd = def_key;
			handler.onConnectionClose(NodeSession.this);
		}

		@Override
		public void onMessageRecv(Client sc, byte[] msg) {
			if (enableencryption) {
				msg = Util.Decode(msg, cppwd);
			}
			NetPack pack = new NetPack(msg);
			// 1: 分配ID 2: 普通消息 3: 消息回执 5: 订阅 6: 取消订阅
			switch (pack.type) {
			case 1:
				if (pack.body != null && pack.body.length > 0) {
					nodeid = new String(pack.body);
					// From here on, packets this side sends and receives are encrypted and
					// decrypted with the node id.
					cppwd = nodeid;
					isInit = true;
					// The type-4 keepalive packet is built once and encrypted with the new key,
					// then handed to the client to resend.
					client.setKeepalive(keepalive);
					byte[] keepcontent = new NetPack(
							(byte) 4, "keep".getBytes())
							.Encode();
					if (enableencryption) {
						keepcontent = Util.Encoded(keepcontent, cppwd);
					}
					client.setKeepContent(keepcontent);
				}
				// Notifies even when the body is empty, so init wakes and returns false instead of
				// waiting out its timeout.
				_notifyall(NodeSession.this);
				break;
			case 2:
				if (pack.body != null) {
					try {
						Message _msg = new Message(pack.body, msg_charsetName);
						// The receipt is sent back to the original sender before the handler sees
						// the message. A decode failure is only printed.
						if (_msg.isReceipt()) {
							sendpack(new NetPack((byte) 3,
									new MessageRes(_msg.msgid, _msg.from, true)
											.Encode()));
						}
						handler.onRecvMessage(NodeSession.this, _msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 3:
				if (pack.body != null) {
					MessageRes mres = new MessageRes(pack.body);
					Message msg_sent = (Message) msgqueue.remove(mres.msgid);
					// The server's receipt status decides which handler event fires for the queued
					// message.
					if (mres.isrecv) {
						handler.onMessageSent(NodeSession.this, msg_sent);
					} else {
						handler.onMessageFailInSend(NodeSession.this, msg_sent);
					}
				}
				break;
			case 5:
				if (pack.body != null) {
					String type = new String(pack.body);
					synchronized (lock_types) {
						types.add(type);
					}
				}
				// Notifies even without a body, so SubscribeMessag wakes and reports whether types
				// now contains the type.
				_notifyall(lock_sub);
				break;
			case 6:
				if (pack.body != null) {
					String type = new String(pack.body);
					synchronized (lock_types) {
						types.remove(type);
					}
				}
				_notifyall(lock_unsub);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 
	 * 发送超时回调方法
	 * 
	 */
	private MessageQueue.MessageTimeOut tcallback = new MessageQueue.MessageTimeOut() {

		@Override
		public void timeisup(IMQBase msg) {
			// Called by msgqueue when a receipt-waiting message gets no type-3 reply within its
			// timeout.
			handler.onMessageFailInSend(NodeSession.this, (Message) msg);
		}
	};
}
