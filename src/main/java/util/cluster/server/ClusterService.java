/*
 * Runs a MINA-based TCP hub where client nodes log in, send heartbeats, subscribe to topics and
 * exchange broadcast, direct and topic messages. Each received frame is optionally decrypted,
 * parsed into a NetPack and dispatched on its type byte in MsgHander. Every reply goes out through
 * sendpack, which encrypts with the session's current key. The nodes and subarr maps are shared by
 * all sessions, and each subscriber list is locked on itself while it is changed or walked. A node
 * stays registered with a null session after its connection drops, so pushMessage queues packets
 * for it until that node id logs in again.
 */
package util.cluster.server;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

import util.cluster.IMessageListenner;
import util.cluster.Message;
import util.cluster.MessageRes;
import util.cluster.NetPack;
import util.cluster.Node;
import util.cluster.exception.ClusterException;
import util.socket.server.Server;
import util.util.Util;

public class ClusterService{
	
	private IMessageListenner listenner;
	private Server server;
	private final static int tcount = 100;// 服务线程池大小
	private final static int readbuffersize = 1024 * 4;// read缓存大小

	/**
	 * Milliseconds without a heartbeat before sessionIdle closes a session: 180000 ms is 180
	 * seconds; also handed to Server.
	 */
	private final static int ideatime = 180000;// 客户端多少分钟没有访问则主动关闭
	/**
	 * Session attribute keys: the logged-in node id, the time of the last heartbeat, and the key
	 * used to encrypt and decrypt that session's traffic.
	 */
	private final static String NODE_ID = "node-id",KEEP_TIME = "last-keep-time",CP_PWD = "encryption-password";
	
	private ConcurrentHashMap<String, ArrayList<String>> 	subarr;//主题订阅集合  key->主题	val->集合下都是NODE_ID
	private ConcurrentHashMap<String, Node>	nodes;//注册存活节点的集合 key->nodeid	 val->node
	
	/**
	 * Key for sessions that have not logged in yet; after login each session switches to its node
	 * id as key.
	 */
	private String def_key = "util_v2-cluster-message";//默认加密key
	/**
	 * Capacity given to each new Node for its offline queue, so changing it affects only nodes
	 * created afterwards.
	 */
	private int offlineMessageCount = 1000;//离线缓存消息条数
	private boolean enableencryption =false;
	private String host;
	private int port;
	private String msg_charsetName = Message.def_charsetName;
	
	public ClusterService(String host,int port){
		this.host = host;
		this.port = port;
		this.nodes = new ConcurrentHashMap<String, Node>();
		this.subarr = new ConcurrentHashMap<String, ArrayList<String>>();
		this.server = new Server(host, port, tcount, readbuffersize, ideatime, new MsgHander());
		// Empty anonymous listener so the handler can call it unconditionally before
		// setMessageLisnner is used.
		this.listenner = new IMessageListenner() {
		};
	}
	
	public void start() throws Exception{
		this.server.start();
	}
	
	public void stop(){
		this.server.close();
	}
	
	public void setOffLineMessageTotal(int num){
		this.offlineMessageCount = num;
	}
	
	public int getOffLineMessageTotal(){
		return this.offlineMessageCount;
	}
	
	public void setEnableEncryption(boolean isenable){
		this.enableencryption = isenable;
	}
	
	public void setMessageLisnner(IMessageListenner listenner){
		this.listenner = listenner;
	}
	
	public boolean getEnableEncryption(){
		return this.enableencryption;
	}
	
	/**
	 * Iterates the live concurrent map, not a snapshot, so concurrent logins and removals show up
	 * without an exception.
	 */
	public Iterator<Map.Entry<String, Node>> getNodes(){
		return this.nodes.entrySet().iterator();
	}
	
	public String getHost(){
		return this.host;
	}
	
	public int getPort(){
		return this.port;
	}
	
	public void setMessageCharsetName(String charsetname){
		this.msg_charsetName = charsetname;
	}
	
	public void setEncryptiondefaultPassword(String key){
		this.def_key = key;
	}
	
	/**
	 * Unlike a dropped connection, this forgets the node together with its queued offline
	 * messages, unsubscribes it from each topic it registered, and closes its connection after
	 * pending writes.
	 */
	public void removeNode(String nodeid){
		Node node = this.nodes.remove(nodeid);
		if(node!=null){//下线删除订阅号
			ArrayList<String> types = node.getRegRbType();
			for(String type:types){
				ArrayList<String> nodeids = this.subarr.get(type);
				synchronized (nodeids) {
					nodeids.remove(nodeid);
				}
			}
			IoSession session = node.getSession();
			if(session!=null){
				session.closeOnFlush();
			}
		}
	}
	
	/**
	 * 广播发送信息
	 * @param msg
	 * @throws UnsupportedEncodingException 
	 * @throws ClusterException 
	 */
	public void sendBroadcast(Message msg) throws UnsupportedEncodingException, ClusterException{
		// Every registered node gets the message, including the sender and offline nodes, whose
		// copy is queued.
		Iterator<Map.Entry<String, Node>> iterator = this.nodes.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, Node> entry = iterator.next();
			pushMessage(entry.getValue(), msg);
		}
	}
	
	/**
	 * 推送数据，数据封装在msg里，若目标不在线则缓存至离线消息中去
	 * @param node
	 * @param msg
	 * @throws ClusterException 
	 * @throws UnsupportedEncodingException 
	 */
	public boolean pushMessage(Node node,Message msg) throws UnsupportedEncodingException, ClusterException{
		// A null node means the target id never logged in or was removed; this is the only false
		// result, and the unicast path turns it into a failure receipt.
		if(node==null) return false;
		IoSession session = node.getSession();
		// Type 2 is the message frame; it is encoded once, so the same bytes are sent now or
		// replayed at the next login.
		NetPack p = new NetPack((byte)2, msg.Encode(this.msg_charsetName));
		if(session!=null){//在线
			sendpack(session, p.Encode());
		}else{//离线则缓存至离线消息中去
			node.addOfflineMessage(p);
		}
		return true;
	}
	
	private class MsgHander implements IoHandler{

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
			String msg = cause.getMessage();
			session.closeOnFlush();
			// Every error closes the session, but the stack trace is printed only when the message
			// has neither of two known connection-abort texts, keeping routine client disconnects
			// out of the output.
			if(msg==null||(msg.indexOf("远程主机强迫关闭了一个现有的连接")==-1&&msg.indexOf("你的主机中的软件中止了一个已建立的连接")==-1)){
				cause.printStackTrace();
			}
		}

		@Override
		public void inputClosed(IoSession session) throws Exception {
			session.closeOnFlush();//在没有数据发送、全接收完成之后 进行关闭
		}

		@Override
		public void messageReceived(IoSession session, Object message) throws Exception {
			byte[] _data = (byte[])message;
			// Before login the session key is def_key, set in sessionOpened; after login it is the
			// node id.
			if(enableencryption) _data = Util.Decode(_data, String.valueOf(session.getAttribute(CP_PWD,def_key)));//解密
			NetPack pack = new NetPack(_data);//正确的协议接收 如果是恶意的发送则会引起异常
			switch (pack.type) {
			case 1:{//登录
				// A login frame without a body gets a fresh UUID as node id; with a body, that
				// text is the id, so a client can reclaim its earlier node and queue.
				String nodeid = pack.body==null?Util.getUUID():new String(pack.body);
				//先校验数据
				Node node = nodes.get(nodeid);
				if(node==null){//直接登录
					node = new Node(nodeid, session, offlineMessageCount);
					nodes.put(nodeid, node);
				}else{//重新登录 使用新的session
					// Re-login keeps the existing Node with its subscriptions and offline queue
					// and only points it at the new session.
					node.UpdeteSession(session);
				}
				listenner.onClientOnline(ClusterService.this, node);
				pack.body = nodeid.getBytes();
				session.setAttribute(NODE_ID,nodeid);//客户端标识
				// The reply carrying the node id must go out before the key switch below, so it is
				// still encrypted with the default key the client knows; everything after,
				// including the queued messages, uses the node id as key.
				sendpack(session, pack.Encode());
				session.setAttribute(CP_PWD, nodeid);//此处替换默认加密KEY
				NetPack[] packs = node.getOffLineMsg();//检查离线消息,一条一条的推
				if(packs!=null&&packs.length>0){
					for(NetPack p:packs){
						sendpack(session, p.Encode());
						Util.SLEEP(1);//延迟1ms 追求速度可不延迟
					}
				}
				break;
			}
			case 2://消息
				if(pack.body==null) break;
				Message msg = new Message(pack.body, msg_charsetName);
				switch (msg.type) {
				case Message.TYPE_BROADCAST://广播
					listenner.onRecvMessage(ClusterService.this, msg);
					// The sender also receives its own broadcast.
					sendBroadcast(msg);//群发消息
					break;
				case Message.TYPE_GEN_MESSAGE://单播
					Node node = nodes.get(msg.to);
					// pushMessage is false only for an unknown target; a known but offline target
					// counts as success because the message is queued.
					boolean isok = pushMessage(node, msg);//单播
					if(!isok&&msg.isReceipt()){//发送至发送端 告知其发送失败
						MessageRes res = new MessageRes(msg.msgid,msg.to,false);//消息不送达
						// A type 3 frame tells the sender that the message was not delivered.
						sendpack(session, new NetPack((byte)3, res.Encode()).Encode());
					}
					break;
				case Message.TYPE_SUBSCRIBE_MESSAGE://订阅主题
					listenner.onRecvMessage(ClusterService.this, msg);
					// Here msg.to names a topic; a topic nobody ever subscribed to has no list,
					// and the message is dropped without notice.
					ArrayList<String> nodeids = subarr.get(msg.to);
					if(nodeids!=null){
						synchronized (nodeids) {
							for(String nodeid_:nodeids){
								Node node_ = nodes.get(nodeid_);
								pushMessage(node_, msg);//分发给订阅者 主题作为目标地址标识
							}
						}
					}
					break;
				default:
					break;
				}
				break;
			case 3://确认收到信息
				if(pack.body==null) break;
				// A type 3 frame from a client is a delivery receipt, forwarded to res.to only if
				// that node is connected right now.
				MessageRes res = new MessageRes(pack.body);
				Node node = nodes.get(res.to);
				if(node==null) break;
				IoSession session_to = node.getSession();
				if(session_to!=null) sendpack(session_to, new NetPack((byte)3, res.Encode()).Encode());
				//不管任何 这种信息不缓存离线
				break;
			case 4://心跳
				UpdateKeepTime(session);
				break;
			case 5://注册订阅
				if(pack.body==null) break;
				String type = new String(pack.body);
				String nodeid_ = String.valueOf(session.getAttribute(NODE_ID));
				Node node_ = nodes.get(nodeid_);
				if(node_!=null){
					node_.Regbroadcast(type);//通知节点增加订阅号
					ArrayList<String> regs = subarr.get(type);
					if(regs==null){
						// putIfAbsent followed by get makes two sessions creating the same topic
						// at once end up sharing one list.
						subarr.putIfAbsent(type, new ArrayList<String>());
						regs = subarr.get(type);
					}
					synchronized (regs) {
						// Without this check a node could be listed twice and receive each topic
						// message twice.
						if(!regs.contains(nodeid_)){
							regs.add(nodeid_);
						}
					}
					// On success the reply echoes the topic; an empty body tells the client its
					// session is not tied to a known node.
					sendpack(session, new NetPack((byte)5, pack.body).Encode());//订阅号确认
				}else{
					sendpack(session, new NetPack((byte)5, null).Encode());//订阅号确认
				}
				break;
			case 6://取消订阅
				if(pack.body==null) break;
				String type_ = new String(pack.body);
				String nodeid__ = String.valueOf(session.getAttribute(NODE_ID));
				Node node__ = nodes.get(nodeid__);
				if(node__!=null){
					node__.unRegbroadcast(type_);//通知节点删除订阅号
					ArrayList<String> regs = subarr.get(type_);
					if(regs!=null){
						synchronized (regs) {
							regs.remove(nodeid__);
						}
					}
					sendpack(session, new NetPack((byte)6, pack.body).Encode());//取消订阅号
				}else{
					sendpack(session, new NetPack((byte)6, null).Encode());//取消订阅号
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void messageSent(IoSession session, Object message) throws Exception {
			listenner.onMessageSent(ClusterService.this, message);
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			String nodeid = String.valueOf(session.getAttribute(NODE_ID));
			if(!Util.CheckNull(nodeid)){
				Node node = nodes.get(nodeid);
				if(node!=null){//下线
					synchronized (node) {
						// Only the node's current session is cleared: if the node already logged
						// in again on a new session, the old one closing must not detach it. The
						// node stays in nodes, so later messages to it are queued.
						if(session.equals(node.getSession())){
							node.UpdeteSession(null);//置空session
						}
					}
				}
			}
			session.closeOnFlush();
		}

		@Override
		public void sessionCreated(IoSession session) throws Exception {}

		@Override
		public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
			// A missing timestamp defaults to 0 and closes the session at once; otherwise it
			// closes when more than 180000 ms passed since the last heartbeat, e.g. a heartbeat at
			// t=0 and an idle event at t=200000 ms.
			long lastkeep = Util.StrtoLong(String.valueOf(session.getAttribute(KEEP_TIME,0l)));
			if(lastkeep<=0||System.currentTimeMillis()-lastkeep>ideatime){
				session.closeOnFlush();
			}
		}

		@Override
		public void sessionOpened(IoSession session) throws Exception {
			// Each new connection starts with the default key and a fresh keep time, giving it the
			// full idle window to log in.
			session.setAttribute(CP_PWD, def_key);
			session.setAttribute(KEEP_TIME, System.currentTimeMillis());
		}
		
		private void UpdateKeepTime(IoSession session){
			String nodeid = String.valueOf(session.getAttribute(NODE_ID));
			// Sessions without a usable node id are closed instead of having their keep time
			// refreshed.
			if(Util.CheckNull(nodeid)){
				session.closeOnFlush();
			}else{
				session.setAttribute(KEEP_TIME, System.currentTimeMillis());
			}
		}
	}
	
	private void sendpack(IoSession session,byte[] data){
		// The key is read from the session at send time, so the switch to the node id during login
		// applies from the very next send.
		if(enableencryption) data = Util.Encoded(data, String.valueOf(session.getAttribute(CP_PWD,def_key)));//加密
		Server.send(session, data);
	}
	
}
