/*
 * Keeps pending messages per receiver code in one static map. Every method is synchronized on the
 * class, so server threads can add, read and remove messages at the same time.
 */
package cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//接收方不在线时暂存的数据，按接收方号码保存
public class Cache {
	private static final Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();

	public static synchronized void addData(String code,String data){
		ArrayList<String> list = map.get(code);
		if(list==null) map.put(code, list = new ArrayList<String>());
		list.add(data);
	}

	//返回副本，没有数据时返回null
	public static synchronized ArrayList<String> getList(String code){
		ArrayList<String> list = map.get(code);
		if(list==null||list.isEmpty()) return null;
		return new ArrayList<String>(list);
	}

	public static synchronized void RemoveData(String code,String data){
		ArrayList<String> list = map.get(code);
		// ArrayList.remove(Object) drops only the first equal entry. A list emptied this way stays
		// in the map, and getList then returns null for it.
		if(list!=null) list.remove(data);
	}
}
