/*
 * Server-side record of one connected client. It holds the node id, the current IoSession and
 * remote address, the broadcast types the client subscribed to, and a bounded store of NetPacks
 * kept for it while offline. The store drops the oldest pack when full and is emptied when read.
 * Synchronized methods guard the type list and the offline store.
 */
package util.cluster;

import java.net.SocketAddress;
import java.util.ArrayList;

import org.apache.mina.core.session.IoSession;

public class Node {

	private String nodeid;

	private IoSession session;

	private FixedLengthArray<NetPack> offlinemsg;

	private ArrayList<String> broadcasttypes;

	private SocketAddress remoteaddr;

	public Node(String _nodeid, IoSession _session, int offlinemsglength) {
		nodeid = _nodeid;
		session = _session;
		offlinemsg = new FixedLengthArray<NetPack>(offlinemsglength);
		broadcasttypes = new ArrayList<String>();
		// The constructor reads the remote address right away, so it needs a non-null session.
		remoteaddr = session.getRemoteAddress();
	}

	/**
	 * 注册广播类型
	 * 
	 * @param type
	 */
	public synchronized void Regbroadcast(String type) {
		broadcasttypes.add(type);
	}

	/**
	 * 注销广播类型
	 * 
	 * @param type
	 */
	public synchronized void unRegbroadcast(String type) {
		broadcasttypes.remove(type);
	}

	/**
	 * 获取所有的注册的广播类型
	 * 
	 * @return 广播类型的数组的拷贝
	 */
	public synchronized ArrayList<String> getRegRbType() {
		// Returns a copy, so callers can iterate while the node's own list keeps changing.
		return (ArrayList<String>) broadcasttypes.clone();
	}

	public synchronized void addOfflineMessage(NetPack pack) {
		offlinemsg.put(pack);
	}

	public synchronized NetPack[] getOffLineMsg() {
		return offlinemsg.getMessages();
	}

	public String getNodeid() {
		return nodeid;
	}

	public void UpdeteSession(IoSession session) {
		this.session = session;
		// If the session is set to null, the last known remote address is kept.
		if (this.session != null) {
			remoteaddr = session.getRemoteAddress();
		}
	}

	public IoSession getSession() {
		return session;
	}

	public SocketAddress getRemoteaddr() {
		return remoteaddr;
	}

	@Override
	public String toString() {
		return String.format("{\"nodeid\":\"%s\",\"remoteaddr\":\"%s\"}",
				nodeid, remoteaddr);
	}
}
