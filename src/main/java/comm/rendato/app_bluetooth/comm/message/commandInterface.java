/*
 * Callback that receives a message type, its bytes and a count.
 */
package comm.rendato.app_bluetooth.comm.message;

/**
 * Receives what the transport layer reads from the robot.
 */
public interface commandInterface {
    void recv_callback(int type, byte[] data, int count);
}
