/*
 * Stores heartbeats as code, IP and time rows in Heart_Beat, and relays UDP payloads to the
 * receiver whose heartbeat is younger than five minutes. sendData starts a worker thread that
 * either caches the payload when the IP lookup fails or expires, or sends it and waits on a second
 * socket bound to port 1995 for an ack containing receiveOK. The worker and the caller share the
 * volatile flag: the caller sleeps six seconds, then reads it. transmitData and checkCache both
 * retry sendData up to three times.
 */
package dao;

import cache.Cache;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import util.DBUtils;

public class ServerDao implements ServerIdao {
	//心跳记录的有效时间为5分钟
	private static final long DURATION = 5*60*1000;
	//接收方是否接收成功的标志
	private volatile Flag flag = new Flag();
	private Thread t;
	DatagramSocket socket2; 

	//更新到数据库
	@Override
	public String receiveBeat(DatagramSocket socket,String code,String ip){
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = null;
		String insertSql = "replace into Heart_Beat values(?,?,?)";
		int count = 0;
		try{
			ps = conn.prepareStatement(insertSql);
			ps.setString(1, code.trim());
			ps.setString(2, ip); 
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			count += ps.executeUpdate();
			// A replace reports one affected row when the code is new and two when an existing row
			// is deleted and reinserted, so both mean the heartbeat is stored.
			if(count ==1||count == 2) return "receiveOK";
			else return "ERROR";
		}catch(SQLException e){
			e.printStackTrace();
			return "ERROR";
		}finally{
			DBUtils.closeAll(conn, ps, null);
		}
	}

	//查找IP地址，没有记录、查询失败或时间过期就返回一个timeOut的字符串
	private String getIP(String code){
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select IP,TIME from Heart_Beat where code=?";
		String ip = "";
		Timestamp time;
		try{
			ps = conn.prepareStatement(sql);
			ps.setString(1, code);
			rs = ps.executeQuery();
			if(rs.next()){
				ip = rs.getString(1);
				time = rs.getTimestamp(2);
				// A heartbeat 240000 ms old is under DURATION (300000), so its IP is returned; one
				// 360000 ms old falls through to timeOut.
				if(System.currentTimeMillis()-time.getTime()<DURATION) return ip;
			}
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			DBUtils.closeAll(conn, ps, rs);
		}
		// Reached when there is no row, the row is expired, or the query threw.
		return "timeOut";
	}

	//判断是否发送成功（通过用户代码从地址栏中可以得到ip地址）
	@Override
	public Boolean transmitData(DatagramSocket socket,String data, String to_code,int port) {
		int count = 0;
		// Each sendData call blocks for about six seconds, so three failed attempts take about
		// eighteen.
		while(count<3){
			if(sendData(socket,data,to_code,port)) return true;
			count++;
		}
		return false;
	}	
	//发送数据（UDP包发送）
	private boolean sendData(final DatagramSocket socket,final String data, final String to_code,final int port) {
		System.out.println("sned data");
			//每次发送都从未确认开始
			flag.setFlag(false);
			socket2 = null;
			t = new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] datas = data.getBytes();
					try{
						String ip = getIP(to_code);
						//超时则存储到缓存
						if(ip.equals("timeOut")){
							System.out.println("超时");
							// Caching counts as success because the flag is set to true;
							// checkCache delivers the data on the receiver's next heartbeat.
							Cache.addData(to_code, data); 
							flag.setFlag(true);
							System.out.println("true");
							return;
						}
						System.out.println("ip:"+ip);
						InetAddress address = InetAddress.getByName(ip);
						DatagramPacket packet = new DatagramPacket(datas, 0, datas.length, address, port);
						System.out.println("wocao arready?");
						//先绑定1995再发送，确认包才不会先于socket2到达
						socket2 = new DatagramSocket(1995); 
						//interrupt唤不醒receive，5秒收不到确认包就超时
						socket2.setSoTimeout(5*1000);
						socket.send(packet);
						byte[] data2 = new byte[1024];
						DatagramPacket packet2 = new DatagramPacket(data2, data2.length);
						//等待确认包
						System.out.println("阻塞");
						// Blocks until an ack arrives or the five-second timeout throws, which is
						// caught below and leaves the flag false.
						socket2.receive(packet2);
						System.out.println("阻塞失败");
						String s = new String(packet2.getData(), 0, packet2.getLength());
						System.out.println("ack :"+s);
						if(s.contains("receiveOK")) flag.setFlag(true);
						else flag.setFlag(false);
					}catch(Exception e){
						System.out.println(e.toString());
					}finally{
						if(socket2!=null){
							System.out.println("释放socket2");
							socket2.close();
							socket2 = null;
						}
						if(t!=null){
							t.interrupt();
							t = null;	
						} 
					}
				}
			});
			t.start();
			//起另外一个线程，5秒后中断t（receive由socket2的超时结束）
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						Thread.sleep(5*1000);
						if(t!=null){
							t.interrupt();
							t = null;	
						}
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start(); 
			try{
				// Six seconds outlasts the five-second receive timeout, so the worker has normally
				// settled the flag before it is read.
				Thread.sleep(6000);
			}catch (InterruptedException e) {
				e.printStackTrace();
			}
		return flag.getFlag();
	}
	//检查目标用户的缓存信息并尝试发送
	@Override
	public void checkCache(DatagramSocket socket,String code,int port) {
		// A null list means nothing is cached for this code.
		ArrayList<String> list = Cache.getList(code);
		if(list==null) return;
		else{
			for(int i=0; i<list.size() ; i++ ) {
				String data = list.get(i);
				//判断是否发送成功
				int count = 0;
				//尝试3次
				while(count<3){
					//发送成功，在缓存中删除记录
					if(sendData(socket,data,code,port)){
						// Only delivered entries are removed; entries that fail all three tries
						// stay cached for a later heartbeat.
						Cache.RemoveData(code, data);
						break;
					}
					//不成功
					count++;
				}
			}
		}
	}
}
