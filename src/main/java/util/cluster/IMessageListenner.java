package util.cluster;

import util.cluster.server.ClusterService;

public abstract class IMessageListenner {

	/**
	 * 客户端上线时间
	 * 
	 * @param service
	 * @param node
	 */
	public void onClientOnline(ClusterService service, Node node) {
	}

	/**
	 * 接受客户端消息时间
	 * 
	 * @param msg
	 */
	public void onRecvMessage(ClusterService service, Message msg) {
	}

	/**
	 * 发送完成事件
	 * 
	 * @param service
	 * @param msg
	 */
	public void onMessageSent(ClusterService service, Object msg) {
	}
}
