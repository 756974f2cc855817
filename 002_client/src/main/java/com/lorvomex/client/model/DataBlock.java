package com.lorvomex.client.model;

/**
 * Holds a byte payload and the position reached in parsing it. setData keeps the caller's array
 * itself rather than a copy.
 */
public class DataBlock {

    private int position;

    private byte[] data;

    public DataBlock() {
        // -1 marks a block whose parsing has not started yet.
        this.position = -1;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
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
