/*
 * Starts a cluster service on port 5000 of all interfaces with encryption, counts received and
 * sent messages in its listener, and logs both counts each second.
 */
package util.test;

import java.util.Timer;
import java.util.TimerTask;

import util.cluster.IMessageListenner;
import util.cluster.Message;
import util.cluster.Node;
import util.cluster.server.ClusterService;
import util.log.Log;

public class Test_ClusterService {
	static ClusterService service;
	static int c  = 0;
	static int d  = 0;
	/**
	 * Each counter has its own lock, shared by the listener callbacks and by the timer that reads
	 * and resets it.
	 */
	static Object lock_d = new Object();
	static Object lock = new Object();
	public static void main(String[] args) throws Exception {
		service = new ClusterService( "0.0.0.0" ,5000 );
		Log.getInstance().log("已监听端口 5000...");
		service.setEnableEncryption(true);
		service.setMessageLisnner(new IMessageListenner() {

		

			@Override
			public void onRecvMessage(ClusterService service, Message msg) {
				synchronized (lock_d) {
					d++;
				}
				
				
			}

			

		

			@Override
			public void onMessageSent(ClusterService service, Object msg) {
				synchronized (lock) {
				c ++;
			}
				
			}

			@Override
			public void onClientOnline(ClusterService service, Node node) {
				
			}
		});
		service.setOffLineMessageTotal(1000);
		service.start();
		
		Timer t = new Timer();
		t.schedule(new TimerTask() {
		
			@Override
			public void run() {
				// Each count is copied and zeroed under its lock, so each log line covers only the
				// last second.
				int total  = 0;
				int recv = 0;
				synchronized (lock) {
					total = c;
					c=0;
				}
				synchronized (lock_d) {
					recv = d;
					d=0;
				}
				Log.getInstance().debug("当前 1 秒钟收到 %d 条, 发送 %d 条",recv,total);
			}
		}, 1000, 1000);
	}
	
	
}
