package com.lorvomex.client.model;

/**
 * Holds a typed byte payload. setData keeps the caller's array itself rather than a copy.
 */
public class DataBlock {

    private int type;

    private byte[] data;

    public DataBlock() {
        // -1 marks a block whose type has not been set yet.
        this.type = -1;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    public void clearData() {
        this.data = null;
    }
}
