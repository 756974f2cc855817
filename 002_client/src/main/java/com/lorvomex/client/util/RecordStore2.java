package com.lorvomex.client.util;

/**
 * Indexed record storage; write and update take the record index first and report success as a
 * boolean.
 */
public interface RecordStore2
{
  public abstract boolean exists(String ps);
  
  public abstract boolean delete(String ps);

  public abstract boolean write(int p,byte[] bytes);
  
  public abstract int size();

  public abstract int count();
  
  public abstract int capacity();

  public abstract boolean update(int in,byte[] byteArray);
  
  public abstract byte[] read(int currentPos);

  public abstract int recordSize(int curr);

  public abstract byte[] readData(int curr);

  public abstract void flush();
}
