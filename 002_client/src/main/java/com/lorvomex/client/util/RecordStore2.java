/*
 * Declares a store of byte-array records addressed by int keys, with an identifier check, size,
 * count and capacity queries, and flush; only signatures are given.
 */
package com.lorvomex.client.util;

public interface RecordStore2
{
  public abstract boolean format(String id);
  
  public abstract boolean matchesId(String id);

  public abstract boolean write(int key,byte[] data);
  
  public abstract int size();

  public abstract int count();
  
  public abstract int capacity();

  public abstract boolean update(int key,byte[] data);
  
  public abstract byte[] read(int key);

  public abstract int remove(int key);

  public abstract byte[] readData(int key);

  public abstract void flush();
}
