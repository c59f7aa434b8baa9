package com.belvomex.capture.client;

/**
 * Immutable. The values are not in lifecycle order (DISCONNECTING is 1, CONNECTING is 2), so
 * compare with the constants or the predicates, not with < or >.
 */
public final class ConnectionState {

    /**
     * The DISCONNECTED state indicates about a connection not yet establish or a disconnection
     */
    public  static final int DISCONNECTED = 0;

    /**
     * The CONNECTING state means an attempt to connect is going on
     */
    public static final int CONNECTING = 2;

    /**
     * The CONNECTED state means a connection is established with the server
     */
    public static final int CONNECTED = 3;

    /**
     * The DISCONNECTING state means the connection is voluntaly closing
     */
    public  static final int DISCONNECTING = 1;

    private final int state;
    private final boolean error;

    ConnectionState(int state) {
        this(state, false);
    }

    /**
     * Only disconnectedByError() sets the error flag, and only together with DISCONNECTED.
     */
    private ConnectionState(int state, boolean closedByError) {
        this.state = state;
        this.error = closedByError;
    }

    static ConnectionState disconnectedByError() {
        return new ConnectionState(DISCONNECTED, true);
    }

    public int get() {
        return state;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isDisconnecting() {
        return state == DISCONNECTING;
    }

    public boolean isDisconnected() {
        return state == DISCONNECTED;
    }

    /**
     * @return true if the explicit disconnection is caused by an error
     */
    public boolean disconnectCausedByError() {
        return error;
    }
}
