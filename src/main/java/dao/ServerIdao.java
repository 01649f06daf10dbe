/*
 * Declares operations on a shared UDP socket: record a receiver's heartbeat, forward data to it,
 * and send its cached data.
 */
package dao;

import java.net.DatagramSocket;

public interface ServerIdao {
	//接收方心跳包，记录到数据库
	String receiveBeat(DatagramSocket socket,String code,String ip);
	//发送数据到接收方
	Boolean transmitData(DatagramSocket socket,String data, String to_code,int port);
	//发送接收方缓存中的数据
	void checkCache(DatagramSocket socket,String code,int port);
}
