package util.cluster;

/**
 * 一个数据包的内容: 类型(1) + 包体
 * <p>
 * 1: 分配ID 2: 普通消息 3: 消息回执 4: 心跳 5: 订阅 6: 取消订阅
 * </p>
 */
public class NetPack {

	public byte type;

	public byte[] body;

	public NetPack(byte type, byte[] body) {
		this.type = type;
		this.body = body;
	}

	/**
	 * 解析数据包, 只有类型时body为null
	 */
	public NetPack(byte[] data) {
		type = data[0];
		if (data.length > 1) {
			body = new byte[data.length - 1];
			System.arraycopy(data, 1, body, 0, body.length);
		}
	}

	public byte[] Encode() {
		int len = body == null ? 0 : body.length;
		byte[] data = new byte[len + 1];
		data[0] = type;
		if (len > 0) {
			System.arraycopy(body, 0, data, 1, len);
		}
		return data;
	}
}
