package util.cluster.client;

import util.cluster.Message;

public abstract class EventHandler {

	/**
	 * 
	 * @param session
	 *            客户端session
	 * @param msg
	 *            消息
	 */
	public void onRecvMessage(NodeSession session, Message msg) {
	}

	/**
	 * 连接关闭时间
	 * 
	 * @param session
	 *            当前对话
	 */
	public void onConnectionClose(NodeSession session) {
	}

	public void onMessageFailInSend(NodeSession session, Message msg) {
	}
	
	public void onMessageSent(NodeSession session, Message msg){
		
	}
}
