/*
 * Plain holder with public mutable fields. The constructor keeps the array reference it is given,
 * so later changes to the caller's array show through.
 */
package com.rendato.app_bluetooth.device;

/**
 * One packet queued for the robot: its type ("SHUTDOWN" ends the writer), its bytes, their length
 * and offset.
 */
public class BMessage_BLE {
    public String type;
    public byte[] bdata;
    public int length;
    public int offset;

    public BMessage_BLE(String type, byte[] bdata, int length, int offset) {
        this.type = type;
        this.bdata = bdata;
        this.length = length;
        this.offset = offset;
    }
}
