/*
 * Holds one volatile boolean, so a write by one thread is seen by the others.
 */
package dao;

public class Flag {
	private volatile boolean flag;

	public boolean getFlag(){
		return flag;
	}

	public void setFlag(boolean flag){
		this.flag = flag;
	}
}
