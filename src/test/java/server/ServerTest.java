/*
 * Runs the server inside the test JVM and talks to it over UDP from sockets on separate loopback
 * addresses. Tests run in name order and share the server, the Heart_Beat table and the static
 * Cache. The tests check that a heartbeat is stored and updated, that a send acknowledged on port
 * 1995 reaches the sender, that an unacknowledged send is repeated three times and then ends in
 * ERROR, and that data for an offline receiver is cached and delivered on its next heartbeat.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cache.Cache;
import util.DBUtils;

//按名字顺序：缓存投递排在最后，它结束时1995还在等待确认
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
	//接收方和发送方用同一个端口，数据按发送方端口转发
	private static final int CLIENT_PORT = 40000;
	private static DatagramSocket receiver;
	private static DatagramSocket sender;

	@BeforeClass
	public static void start() throws Exception{
		// Server.main never returns, so it runs on its own thread. Making that thread a daemon
		// lets the JVM exit when the tests finish.
		Thread server = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					Server.main(new String[0]);
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		});
		server.setDaemon(true);
		server.start();
		receiver = bind("127.0.0.2");
		sender = bind("127.0.0.3");
		// Gives the server time to bind before the first test; a UDP packet sent before that would
		// be lost.
		Thread.sleep(1000);
	}

	private static DatagramSocket bind(String ip) throws IOException{
		// Each socket gets a different 127.0.0.x address, so several of them can share
		// CLIENT_PORT, and the server sees a distinct IP for each one.
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, CLIENT_PORT));
		// A missing reply then throws SocketTimeoutException after 25 seconds instead of hanging
		// the run.
		socket.setSoTimeout(25*1000);
		return socket;
	}

	private static void send(DatagramSocket from,String text,int port) throws IOException{
		// text.length() is used as the byte count, which matches getBytes() only for single-byte
		// text such as these ASCII messages.
		from.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), port));
	}

	private static String receive(DatagramSocket socket) throws IOException{
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		// Only getLength() bytes are read, so the unused part of the 1024-byte buffer is not
		// turned into text.
		return new String(packet.getData(), 0, packet.getLength());
	}

	@Test
	public void test1HeartbeatIsRecordedAndUpdated() throws Exception{
		DatagramSocket other = bind("127.0.0.4");
		send(other, "1,A001", Server.PORT);
		assertEquals("receiveOK", receive(other));
		other.close();
		send(receiver, "1,A001", Server.PORT);
		assertEquals("receiveOK", receive(receiver));
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = conn.prepareStatement("select IP,TIME from Heart_Beat where code=?");
		ps.setString(1, "A001");
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("127.0.0.2", rs.getString(1));
		assertTrue(Math.abs(System.currentTimeMillis()-rs.getTimestamp(2).getTime())<5000);
		assertFalse(rs.next());
		DBUtils.closeAll(conn, ps, rs);
	}

	@Test
	public void test2AcknowledgedSend() throws Exception{
		send(receiver, "1,A001", Server.PORT);
		assertEquals("receiveOK", receive(receiver));
		send(sender, "2,A001,hello", Server.PORT);
		assertEquals("hello", receive(receiver));
		// The receiver acknowledges on port 1995, not Server.PORT, and only then does the sender
		// get receiveOK.
		send(receiver, "receiveOK", 1995);
		assertEquals("receiveOK", receive(sender));
	}

	@Test
	public void test3UnacknowledgedSendEndsInError() throws Exception{
		send(receiver, "1,A001", Server.PORT);
		assertEquals("receiveOK", receive(receiver));
		send(sender, "2,A001,again", Server.PORT);
		// With no acknowledgement, "again" arrives three times before the sender gets ERROR; the
		// 25-second timeout covers that wait.
		for(int i=0; i<3; i++) assertEquals("again", receive(receiver));
		assertEquals("ERROR", receive(sender));
		//同时的两个发送：A001确认了，占不到1995的C003仍得到ERROR
		DatagramSocket other = bind("127.0.0.4");
		send(other, "1,C003", Server.PORT);
		assertEquals("receiveOK", receive(other));
		other.close();
		DatagramSocket sender2 = bind("127.0.0.5");
		send(sender, "2,A001,first", Server.PORT);
		assertEquals("first", receive(receiver));
		send(sender2, "2,C003,second", Server.PORT);
		// The pause lets the C003 send start while A001's send still waits, so the single
		// acknowledgement that follows can end only one of them.
		Thread.sleep(1000);
		send(receiver, "receiveOK", 1995);
		assertEquals("receiveOK", receive(sender));
		assertEquals("ERROR", receive(sender2));
		sender2.close();
	}

	@Test
	public void test4OfflineReceiverGetsCachedDataOnHeartbeat() throws Exception{
		send(receiver, "1,B002", Server.PORT);
		assertEquals("receiveOK", receive(receiver));
		Connection conn = DBUtils.getConnection();
		// Moving B002's heartbeat ten minutes back makes the server treat B002 as offline, so its
		// sends are answered with receiveOK at once.
		PreparedStatement ps = conn.prepareStatement("update Heart_Beat set TIME = TIME - interval 10 minute where code=?");
		ps.setString(1, "B002");
		ps.executeUpdate();
		ps.close();
		//从未发过心跳的号码
		ps = conn.prepareStatement("delete from Heart_Beat where code=?");
		ps.setString(1, "D004");
		ps.executeUpdate();
		DBUtils.closeAll(conn, ps, null);
		send(sender, "2,B002,first", Server.PORT);
		assertEquals("receiveOK", receive(sender));
		send(sender, "2,B002,second", Server.PORT);
		assertEquals("receiveOK", receive(sender));
		send(sender, "2,D004,third", Server.PORT);
		assertEquals("receiveOK", receive(sender));
		send(receiver, "1,D004", Server.PORT);
		assertEquals("receiveOK", receive(receiver));
		assertEquals("third", receive(receiver));
		// Acknowledging "third" lets that delivery finish before B002's heartbeat.
		send(receiver, "receiveOK", 1995);
		send(receiver, "1,B002", Server.PORT);
		//心跳的回复之前没有别的包
		assertEquals("receiveOK", receive(receiver));
		assertEquals("first", receive(receiver));
		send(receiver, "receiveOK", 1995);
		//second不确认：发3次，留在缓存里
		for(int i=0; i<3; i++) assertEquals("second", receive(receiver));
		// The test JVM shares the server's static Cache. "[second]" shows that the acknowledged
		// "first" was removed and the unacknowledged "second" stayed.
		assertEquals("[second]", String.valueOf(Cache.getList("B002")));
	}
}
