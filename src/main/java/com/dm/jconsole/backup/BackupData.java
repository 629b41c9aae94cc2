/*
 * A mutable holder that the native backup calls fill in: a 261-byte buffer for text, a type byte,
 * an int counter, an object and a long.
 */
package com.dm.jconsole.backup;

public class BackupData {

	public byte type;

	public int value = 0;

	public Object obj;

	private long longValue = 0;

	public byte[] bytes;

	public BackupData() {
	    type = 0;
		bytes = new byte[261];
	}

	public void set(Object o) {
		obj = o;
	}

	public Object getObj() {
		return obj;
	}

	/**
	 * Returns 0 when obj is null or not an Integer.
	 */
	public int getInt() {
		if (!(obj instanceof Integer))
			return 0;
		return ((Integer) obj).intValue();
	}

	/**
	 * Also stores the byte at bytes[value] and increments value, so value counts the calls. Call
	 * 262 on the default buffer throws ArrayIndexOutOfBoundsException.
	 */
	public void setType(byte b){
		type=b;
		bytes[value++]=b;
	}
	public byte getType(){
		return type;
	}
	
	public int get_value()
	{
	    return value;
	}
	public long get_long(){
		return longValue;
	}
	public void setByteArray(byte [] o)
	{
		bytes = o;
	}
	public byte[] getByteArray()
	{
		return bytes;
	}
	
	void setLong(long value)
	{
	    longValue = value;
	}
}
