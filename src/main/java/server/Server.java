package server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Server {
	//服务器监听的UDP端口，可由第一个参数指定
	public static final int PORT = 1994;

	public static void main(String[] args) throws IOException{
		DatagramSocket socket = new DatagramSocket(args.length>0 ? Integer.parseInt(args[0]) : PORT);
		ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		System.out.println("listening on port "+socket.getLocalPort());
		byte[] data = new byte[1024];
		while(true){
			DatagramPacket packet = new DatagramPacket(data, data.length);
			socket.receive(packet);
			//只交出收到的字节
			byte[] received = Arrays.copyOf(data, packet.getLength());
			new ServerThread(socket, executor, new DatagramPacket(received, received.length, packet.getSocketAddress())).start();
		}
	}
}
