/*
 * Binds a UDP socket on the port given as the first argument, or on PORT. It then loops forever,
 * handing each received packet, together with the shared socket and a pool of ten threads, to a
 * new ServerThread.
 */
package server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Server {
	//服务器监听的UDP端口，可由第一个参数指定
	public static final int PORT = 1994;

	public static void main(String[] args) throws IOException{
		DatagramSocket socket = new DatagramSocket(args.length>0 ? Integer.parseInt(args[0]) : PORT);
		// Core and maximum sizes are both 10, so the pool never grows. The LinkedBlockingQueue is
		// unbounded, so extra tasks wait instead of being rejected.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		System.out.println("listening on port "+socket.getLocalPort());
		while(true){
			//每个包用新的缓冲区，线程池还没处理的包不会被下一个覆盖
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			socket.receive(packet);
			new ServerThread(socket, executor, packet).start();
		}
	}
}
