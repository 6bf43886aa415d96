package util.socket.common;

import util.socket.client.Client;

/**
 * 回调接口<br>
 */
public abstract class ClientCallback {
    /**
     * 当接收到服务器发送过来的消息
     * 
     * @param sc
     *            客户端实例
     * @param msg
     *            接收到的消息内容
     */
    public void onMessageRecv(Client sc, byte[] msg) {

    }

    /**
     * 当消息被发出去以后, 会将发送的结果返回回来
     * 
     * @param sc
     *            客户端实例
     * @param isok
     *            消息是否被正确的发送出去了
     * @param msg
     *            消息内容
     */
    public void onSendt(Client sc, boolean isok, byte[] msg) {

    }

    /**
     * 当连接/client 被关闭以后, 会触发此回调
     * 
     * @param sc
     *            client 实例
     */
    public void onClose(Client sc) {

    }
}
