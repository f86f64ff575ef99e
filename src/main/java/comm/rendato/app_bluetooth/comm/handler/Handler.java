package comm.rendato.app_bluetooth.comm.handler;

/**
 * The receiver a Message is addressed to.
 */
public interface Handler {
}
