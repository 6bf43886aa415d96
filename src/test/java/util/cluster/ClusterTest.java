/*
 * Runs a ClusterService and NodeSession clients over loopback with encryption on. It checks login
 * IDs, unicast with receipts, the charset, broadcast, topic subscription, receipt timeouts,
 * offline message storage and thread cleanup on stop. start gives each test a fresh service on a
 * free port, and stop closes every session that login opened before stopping the service. Recorder
 * turns the client callbacks into blocking queues and a latch, so tests can wait a bounded time
 * for asynchronous events.
 */
package util.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import util.cluster.client.EventHandler;
import util.cluster.client.NodeSession;
import util.cluster.server.ClusterService;
import util.util.Util;

/**
 * 服务端与客户端在本机回环上, 加密开启, 与示例程序相同
 */
public class ClusterTest {

	private static final String HOST = "127.0.0.1";

	private ClusterService service;

	private int port;

	/**
	 * Sessions are recorded here so that stop closes them even when an assertion fails partway
	 * through a test.
	 */
	private ArrayList<NodeSession> sessions = new ArrayList<NodeSession>();

	static class Recorder extends EventHandler {
		BlockingQueue<Message> recv = new LinkedBlockingQueue<Message>();
		BlockingQueue<Message> sent = new LinkedBlockingQueue<Message>();
		BlockingQueue<Message> failed = new LinkedBlockingQueue<Message>();
		/**
		 * Count of one: the latch opens on the first close notification.
		 */
		CountDownLatch closed = new CountDownLatch(1);

		@Override
		public void onRecvMessage(NodeSession session, Message msg) {
			recv.add(msg);
		}

		@Override
		public void onMessageSent(NodeSession session, Message msg) {
			sent.add(msg);
		}

		@Override
		public void onMessageFailInSend(NodeSession session, Message msg) {
			failed.add(msg);
		}

		@Override
		public void onConnectionClose(NodeSession session) {
			closed.countDown();
		}
	}

	@Before
	public void start() throws Exception {
		// Port 0 makes the OS pick a free port. The socket is closed straight away so the service
		// can bind the same number.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		service = new ClusterService(HOST, port);
		service.setEnableEncryption(true);
		service.start();
	}

	@After
	public void stop() {
		for (NodeSession session : sessions) {
			session.close();
		}
		service.stop();
	}

	private NodeSession login(String nodeid, Recorder recorder) {
		NodeSession session = new NodeSession(HOST, port, nodeid);
		session.setHandler(recorder);
		session.setEnableEncryption(true);
		// Fails the test at once if the session could not log in, instead of later on a null ID.
		assertTrue(session.init(5000));
		sessions.add(session);
		return session;
	}

	private static Message message(byte type, String to, String msgid) {
		// The msgid is reused as the body, so tests can compare the received body bytes with the
		// id.
		return new Message(type, to, null, msgid, "head", msgid.getBytes());
	}

	private static Message poll(BlockingQueue<Message> queue) throws InterruptedException {
		// Returns null after five seconds with no event, so a missing delivery fails the test
		// instead of blocking it.
		return queue.poll(5, TimeUnit.SECONDS);
	}

	/** 等待服务端把节点置为离线 */
	private void waitOffline(String nodeid) {
		// Up to 100 tries 50 ms apart, which is about five seconds, because the server notices the
		// disconnect asynchronously.
		for (int i = 0; i < 100; i++) {
			Iterator<Map.Entry<String, Node>> nodes = service.getNodes();
			while (nodes.hasNext()) {
				Node node = nodes.next().getValue();
				// An offline node stays in the service's map with its session cleared, which is
				// the state this loop looks for.
				if (node.getNodeid().equals(nodeid) && node.getSession() == null) {
					return;
				}
			}
			Util.SLEEP(50);
		}
		fail(nodeid + " never went offline");
	}

	@Test
	public void loginGivesNewIdOrKeepsGivenOne() {
		NodeSession a = login(null, new Recorder());
		NodeSession b = login(null, new Recorder());
		assertFalse(Util.CheckNull(a.getNodeId()));
		assertNotEquals(a.getNodeId(), b.getNodeId());
		// A node that supplies its own ID at login keeps that ID, while a null ID gets a new one
		// from the server.
		assertEquals("node-given", login("node-given", new Recorder()).getNodeId());
	}

	@Test
	public void loginWithOwnDefaultKey() {
		// The server and client both switch to the same non-default key. A mismatch would make
		// init fail.
		service.setEncryptiondefaultPassword("own-key");
		NodeSession session = new NodeSession(HOST, port);
		session.setEnableEncryption(true);
		session.setEncryptiondefaultPassword("own-key");
		sessions.add(session);
		assertTrue(session.init(5000));
	}

	@Test
	public void unicastWithReceiptReachesReceiverAndSender() throws Exception {
		Recorder ra = new Recorder(), rb = new Recorder();
		NodeSession a = login(null, ra);
		NodeSession b = login(null, rb);
		// With a receipt requested, the sender's onMessageSent later receives the same Message
		// object, which assertSame checks.
		Message msg = message(Message.TYPE_GEN_MESSAGE, b.getNodeId(), "m1").setIsreceipt(true);
		assertTrue(a.pushMessage(msg));
		Message got = poll(rb.recv);
		assertEquals("m1", got.msgid);
		assertEquals(a.getNodeId(), got.from);
		assertArrayEquals("m1".getBytes(), got.body);
		assertSame(msg, poll(ra.sent));
		assertTrue(ra.failed.isEmpty());
	}

	@Test
	public void messageCharsetIsUsedOnBothSides() throws Exception {
		service.setMessageCharsetName("GBK");
		Recorder rb = new Recorder();
		NodeSession a = login(null, new Recorder());
		NodeSession b = login(null, rb);
		a.setMessageCharsetName("GBK");
		b.setMessageCharsetName("GBK");
		a.pushMessage(new Message(Message.TYPE_GEN_MESSAGE, b.getNodeId(), null, "m1", "中文", null));
		assertEquals("中文", poll(rb.recv).head);
	}

	@Test
	public void unicastToUnknownNodeFailsAtOnce() throws Exception {
		Recorder ra = new Recorder();
		NodeSession a = login(null, ra);
		// "nobody" never logged in, so the receipt request has to fail quickly, well within the
		// three-second wait.
		Message msg = message(Message.TYPE_GEN_MESSAGE, "nobody", "m1").setIsreceipt(true);
		a.pushMessage(msg);
		assertSame(msg, ra.failed.poll(3, TimeUnit.SECONDS));
		assertTrue(ra.sent.isEmpty());
	}

	@Test
	public void broadcastReachesEveryNode() throws Exception {
		Recorder[] recorders = { new Recorder(), new Recorder(), new Recorder() };
		NodeSession a = login(null, recorders[0]);
		login(null, recorders[1]);
		login(null, recorders[2]);
		// An empty target with TYPE_BROADCAST is expected to reach every logged-in node, the
		// sender recorders[0] included.
		a.pushMessage(message(Message.TYPE_BROADCAST, "", "b1"));
		for (Recorder recorder : recorders) {
			assertEquals("b1", poll(recorder.recv).msgid);
		}
	}

	@Test
	public void subscriberGetsTopicUntilUnsubscribed() throws Exception {
		Recorder ra = new Recorder(), rb = new Recorder();
		NodeSession a = login(null, ra);
		NodeSession b = login(null, rb);
		assertTrue(a.SubscribeMessag("dyxx"));
		// For topic messages the to field carries the topic name instead of a node ID.
		b.pushMessage(message(Message.TYPE_SUBSCRIBE_MESSAGE, "dyxx", "s1"));
		assertEquals("s1", poll(ra.recv).msgid);
		assertTrue(a.unSubscribeMessag("dyxx"));
		b.pushMessage(message(Message.TYPE_SUBSCRIBE_MESSAGE, "dyxx", "s2"));
		// After unsubscribing, a 500 ms quiet period stands in for "never arrives", and the
		// publisher must not get its own topic message.
		assertNull(ra.recv.poll(500, TimeUnit.MILLISECONDS));
		assertTrue(rb.recv.isEmpty());
	}

	@Test
	public void receiptThatNeverComesFails() throws Exception {
		Recorder ra = new Recorder();
		NodeSession a = login(null, ra);
		// Logging in and closing at once leaves a node the server knows but cannot reach.
		login("node-off", new Recorder()).close();
		waitOffline("node-off");
		Message msg = message(Message.TYPE_GEN_MESSAGE, "node-off", "m1").setIsreceipt(true);
		a.pushMessage(msg, 100);
		// The failure is expected to come from a receipt timeout, so this waits longer than the
		// other polls.
		assertSame(msg, ra.failed.poll(15, TimeUnit.SECONDS));
		assertTrue(ra.sent.isEmpty());
	}

	@Test
	public void offlineMessagesKeptForReloginThenLive() throws Exception {
		// With a limit of three and five messages sent, only m2, m3 and m4 are expected after
		// relogin, and in that order.
		service.setOffLineMessageTotal(3);
		NodeSession a = login(null, new Recorder());
		login("node-r", new Recorder()).close();
		waitOffline("node-r");
		for (int i = 0; i < 5; i++) {
			a.pushMessage(message(Message.TYPE_GEN_MESSAGE, "node-r", "m" + i));
			Util.SLEEP(50);// 服务端的线程池不保证顺序
		}
		Recorder rr = new Recorder();
		login("node-r", rr);
		for (int i = 2; i < 5; i++) {
			assertEquals("m" + i, poll(rr.recv).msgid);
		}
		a.pushMessage(message(Message.TYPE_GEN_MESSAGE, "node-r", "live"));
		assertEquals("live", poll(rr.recv).msgid);
		// Removing a node with a live session is expected to close that session on the client
		// side.
		service.removeNode("node-r");
		assertTrue(rr.closed.await(5, TimeUnit.SECONDS));
	}

	private static Set<Thread> liveThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Daemon threads are ignored because they do not keep the JVM from exiting.
			if (thread.isAlive() && !thread.isDaemon()) {
				threads.add(thread);
			}
		}
		return threads;
	}

	@Test
	public void stopEndsServerThreads() throws Exception {
		// Stops the service that start made, so the baseline holds no server threads. start() then
		// creates a new one.
		service.stop();
		Set<Thread> before = liveThreads();
		start();
		login(null, new Recorder()).close();
		service.stop();
		Set<Thread> left = liveThreads();
		// Retries for up to about five seconds, because threads may still be finishing after stop
		// returns.
		for (int i = 0; i < 100 && !before.containsAll(left); i++) {
			Util.SLEEP(50);
			left = liveThreads();
		}
		// What remains are the threads created after the baseline that are still running. The
		// message lists them if any exist.
		left.removeAll(before);
		assertTrue(left.toString(), left.isEmpty());
	}
}
