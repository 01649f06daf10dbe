/*
 * Handles one received UDP packet of comma-separated fields, type then code, plus data for
 * transmits, on the shared thread pool. A type 1 heartbeat records the sender's IP, replies with
 * the stored result, and then flushes cached messages for that code. A type 2 packet relays its
 * data to the code's receiver and replies receiveOK or ERROR to the sender.
 */
package server;

import dao.ServerDao;
import dao.ServerIdao;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadPoolExecutor;

public class ServerThread extends Thread{
	private DatagramSocket socket;
	private ThreadPoolExecutor executor;
	private DatagramPacket packet;

	//数据包发送方号码长度
	public static final int length = 10;
	//数据包发送方IP地址长度
	public static final int len_ip = 16;

	//接收方向服务器发心跳包业务
	public static final int HEART_BEAT = 1;
	//发送方发送数据包服务
	public static final int TRANSMIT_DATA = 2;
	
	ServerIdao dao = new ServerDao();

	public ServerThread(DatagramSocket socket,ThreadPoolExecutor executor,DatagramPacket packet ){
		this.socket = socket;
		this.executor = executor;
		this.packet = packet;
	};

	@Override
	public void run(){
		//交给线程池处理数据包
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String s = new String(packet.getData(), 0, packet.getLength());
					System.out.println(s);
					StringTokenizer st = new StringTokenizer(s,",");
					// For "1,abc" the type is 1 and the code is abc; a non-numeric type throws
					// NumberFormatException, which the IOException handler does not catch.
					int type = Integer.parseInt(st.nextToken());
					InetAddress address = packet.getAddress();
					//保存目标用户的端口号
					int port = packet.getPort();
					System.out.println("port:"+port);
					String code = st.nextToken();
					System.out.println("code:"+code);
					//返回给发包方的处理结果
					String result = "";
					// Types other than 1 and 2 get no reply.
					switch(type){
					//心跳包
					case HEART_BEAT:											
						//接收方上线（插入数据库）
						result = dao.receiveBeat(socket,code, address.toString().substring(1));
						byte[] pack = result.getBytes();
						//发送确认包
						DatagramPacket rPacket = new DatagramPacket(pack,0,pack.length,address,port);
						socket.send(rPacket);
						System.out.println(result);
						//查找数据缓冲是否有数据需要发送
						dao.checkCache(socket, code,port);
						break;	
						//数据包
					case TRANSMIT_DATA:
						System.out.println("send");
						String data = st.nextToken();
						//发送到接收方
						if(dao.transmitData(socket,data, code,port)){
							//发送方发送成功
							result = "receiveOK";
						}else{
							//发送方发送失败
							result = "ERROR";
						}
						byte[] pack2 = result.getBytes();
						//发送确认包
						DatagramPacket rPacket2 = new DatagramPacket(pack2,0,pack2.length,address,port);
						socket.send(rPacket2);
						break;
					}
					socket = null;
					ServerThread.this.interrupt();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
