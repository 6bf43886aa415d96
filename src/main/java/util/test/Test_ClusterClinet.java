package util.test;

import java.io.UnsupportedEncodingException;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import util.cluster.Message;
import util.cluster.client.EventHandler;
import util.cluster.client.NodeSession;
import util.cluster.exception.ClusterException;
import util.log.Log;
import util.util.Util;

public class Test_ClusterClinet {
	static NodeSession session;
	static Log log;
	
	/**
	 * Incremented by the receive callback and swapped to zero by the timer, both under lock, so no
	 * count is lost between the read and the reset.
	 */
	static int msgtotal = 0;
	static Object lock = new Object();
	/**
	 * Passed with every push; a message reported as failed is logged by onMessageFailInSend.
	 */
	final static int msgtimeout = 600000;
	public static void main(String[] args) throws UnsupportedEncodingException,
			ClusterException {
		String ip="127.0.0.1";
		int port =5000;
		if(args!=null &&args.length>1){
			ip = args[0];
			port = Util.StrtoInt(args[1]);
		}
		log = Log.getInstance();
		log.debug("server (%s, %d)", ip,port);
		session = new NodeSession(ip, port);
		session.setHandler(handler);
		session.setEnableEncryption(true);
		session.init(10000);
		
		if (!session.isInit()) {
			log.error("初始化失败...");
			Util.SLEEP(3000);
			System.exit(0);
		}
		log.info("nodeid: %s", session.getNodeId());
		log.info("请选择模式: 1 发送广播, 2 发送订阅消息, 3 发送普通消息, 4 接收");
		Scanner in = new Scanner(System.in);
		// Bad input or a total of zero (1000/total) throws. The error is logged and the program
		// exits, as the timer and the connection would keep it running.
		try {
			int mode = in.nextInt();
			log.info("请输入1秒钟发送的消息条数:");
		    int total = in.nextInt();
		    
		    // The range check keeps mstr[mode-1] within the four labels.
		    if(mode >0 && mode <5){
		    String[] mstr = new String[]{
		    	"广播",
		    	"订阅",
		    	"普通",
		    	"接收"
		    };
		    log.debug("1秒钟将发送 %d 条 %s 消息",total,mstr[mode-1] );
		    }
		    // A Timer made this way runs on a non-daemon thread, so after modes 3 and 4 the
		    // process keeps running and logging counts.
		    Timer timer = new Timer();
		    timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					int tmp =0;
					synchronized (lock) {
						tmp = msgtotal;
						msgtotal=0;
					}
					
					log.info(	"1 秒钟收到消息 %d 条", tmp );
				}
			}, 1000, 1000);
		    
		    
		    if(mode==1){ //广播
		    // Spreads the batch over one second: total 50 gives 20 ms between pushes and total 3
		    // gives 333 ms; above 1000 the integer division gives 0, so there is no pause.
		    long tsleep = 1000/total;
		    long t1=0;
		    long t2=0;
		    	while(true){
		    	t1 = System.currentTimeMillis();
		    	Message msg = null;
		    	for (int i = 0; i < total; i++) {
		       		msg = new Message(Message.TYPE_BROADCAST,  "", "",  Util.getUUID(),"head",  new String(Util.RandomChars(255)).getBytes());
		       		session.pushMessage(  msg,msgtimeout);
		       		Util.SLEEP(tsleep);
						
					}
		    	log.info("已push %d 条消息", total);
		    	t2 = System.currentTimeMillis();
		    	// Pads the batch out to one second; if sending took longer, s is negative and the
		    	// next batch starts at once.
		    	long s =1000 -(t2-t1);
		    	if(s >0){
		    		Util.SLEEP(s);
		    	}
		    	}
		    } else if(mode==2){
		    long tsleep = 1000/total;
		    	long t1=0;
			    long t2=0;
			    	while(true){
			    	t1 = System.currentTimeMillis();
			    	Message msg = null;
			    	for (int i = 0; i < total; i++) {
			       		msg = new Message(Message.TYPE_SUBSCRIBE_MESSAGE,  "dyxx", "",  Util.getUUID(),"head",  new String(Util.RandomChars(255)).getBytes());
			       		session.pushMessage(  msg,msgtimeout);
			       		Util.SLEEP(tsleep);
							
						}
			    	log.info("已push %d 条消息", total);
			    	t2 = System.currentTimeMillis();
			    	long s =1000 -(t2-t1);
			    	if(s >0){
			    		Util.SLEEP(s);
			    	}
			    	}
		    } else if(mode==3){
		    	log.info("这个不测了, 其他的测试下就好了.");
			}else if(mode ==4){
		    	log.info("订阅消息: " + session.SubscribeMessag("dyxx"));
		    }
		} catch (Exception e) {
			log.error("出错退出: %s", e.toString());
			System.exit(0);
		} finally {
			in.close();
		}
	}

	private static EventHandler handler = new EventHandler() {

		@Override
		public void onConnectionClose(NodeSession session) {
			log.info("连接被关闭了");
		}

		

		@Override
		public void onRecvMessage(NodeSession session, Message msg) {
			synchronized (lock) {
				msgtotal++;
			}
				
		}

		@Override
		public void onMessageFailInSend(NodeSession session,
				Message msg) {
			log.error("消息发送超时:" + msg.toString());
		}

	};
}
