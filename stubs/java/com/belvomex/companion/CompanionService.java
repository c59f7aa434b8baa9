package com.belvomex.companion;

import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the companion scanner service (the app com.belvomex.companion), which runs on the
 * phone and can't be had here. A JSON-RPC server over HTTP on the endpoint that HttpRpcTransport
 * names, serving openclient, waitforcaptureevent, opendevice, close, getproperty and setproperty,
 * with one simulated scanner. The scanner arrives in every session that opens, and is owned by the
 * client that opens it; its caller feeds
 * it scans, battery levels, buttons, power states and its removal. It keeps the properties set
 * on it and answers only from what it was sent and fed.
 */
public class CompanionService implements HttpHandler {

    public static final int PORT = 18481;
    public static final int PROPERTY_TRIGGER = 1179653;
    public static final int PROPERTY_FEEDBACK = 1245450;
    public static final int PROPERTY_NOTIFICATIONS = 196883;
    public static final int PROPERTY_DATA_SOURCE = 7798788;

    private static final RpcError INVALID_HANDLE = new RpcError(-19, "Invalid handle");
    private static final RpcError INVALID_APPKEY = new RpcError(-93, "Invalid appkey");
    private static final RpcError NOT_FOUND = new RpcError(-15, "Not found");

    private final Device scanner;
    private final long waitMillis;
    private final AtomicInteger lastHandle = new AtomicInteger();
    /** Each open session's pending notifications, by client handle. */
    private final Map<Integer, BlockingQueue<Notification>> sessions = new ConcurrentHashMap<>();
    /** Each open device handle, with the client handle that opened it. */
    private final Map<Integer, Integer> openDevices = new ConcurrentHashMap<>();
    private final Map<Integer, Property> properties = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> dataSourceStatus = new ConcurrentHashMap<>();
    private volatile boolean present = true;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param waitMillis how long a waitforcaptureevent request waits before the wait-timeout error
     */
    public CompanionService(Device scanner, long waitMillis) {
        this.scanner = scanner;
        this.waitMillis = waitMillis;
    }

    public CompanionService start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/capture/v1/api", this);
        // Long polls hold their threads, so each request gets one.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last value set on the scanner for this property id, or null. */
    public Property getProperty(int id) {
        return properties.get(id);
    }

    /** A decoded barcode, unless its data source was disabled. */
    public void scan(int dataSourceId, String text) {
        if (status(dataSourceId) != DataSource.STATUS_DISABLED) {
            notifyOpenDevices(Event.create(5, DecodedData.create(dataSourceId, text.getBytes(StandardCharsets.UTF_8))));
        }
    }

    public void battery(int level) {
        if ((notifications() & 32) != 0) {
            notifyOpenDevices(Event.create(8, level));
        }
    }

    public void power(int state) {
        if ((notifications() & 0x10) != 0) {
            notifyOpenDevices(Event.create(6, state));
        }
    }

    public void buttons(int mask) {
        if ((notifications() & 0x0F) != 0) {
            notifyOpenDevices(Event.create(7, (byte) mask));
        }
    }

    /** The scanner leaves every session; its device handles close. */
    public void remove() {
        present = false;
        openDevices.clear();
        for (Map.Entry<Integer, BlockingQueue<Notification>> session : sessions.entrySet()) {
            session.getValue().add(Notification.create(session.getKey(), Event.create(2, scanner)));
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        RpcResponse.Builder response = new RpcResponse.Builder();
        Event ownership = null;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            response.setId(request.opt("id"));
            JSONObject params = request.optJSONObject("params");
            JSONObject result = call(request.getString("method"), params == null ? new JSONObject() : params);
            response.setResult(result);
            if ("opendevice".equals(request.getString("method"))) {
                ownership = Event.create(10, UUID.nameUUIDFromBytes(
                        ("client " + params.getInt("handle")).getBytes(StandardCharsets.UTF_8)).toString());
            }
        } catch (ServiceError e) {
            response.setError(e.error);
        } catch (JSONException e) {
            response.setError(new RpcError(-32700, "Parse error"));
        } catch (InterruptedException e) {
            return;
        }
        byte[] body = response.build().toJsonString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        // The opening client owns the scanner, and the scanner says so a little after the open
        // reply, once the client knows the device's handle.
        if (ownership != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            notifyOpenDevices(ownership);
        }
    }

    private JSONObject call(String method, JSONObject params) throws JSONException, ServiceError, InterruptedException {
        int handle = params.optInt("handle");
        switch (method) {
            case "openclient":
                for (String key : new String[]{"appKey", "appId", "developerId"}) {
                    if (params.optString(key).isEmpty()) throw new ServiceError(INVALID_APPKEY);
                }
                int clientHandle = lastHandle.incrementAndGet();
                BlockingQueue<Notification> queue = new LinkedBlockingQueue<>();
                if (present) {
                    queue.add(Notification.create(clientHandle, Event.create(1, scanner)));
                }
                sessions.put(clientHandle, queue);
                return new JSONObject().put("handle", clientHandle);
            case "waitforcaptureevent":
                BlockingQueue<Notification> events = sessions.get(handle);
                if (events == null) throw new ServiceError(INVALID_HANDLE);
                Notification notification = events.poll(waitMillis, TimeUnit.MILLISECONDS);
                if (notification == null) throw new ServiceError(RpcError.WAIT_TIMEOUT);
                return new JSONObject().put("handle", notification.handle)
                        .put("event", notification.event.toJsonObject());
            case "opendevice":
                if (!sessions.containsKey(handle)) throw new ServiceError(INVALID_HANDLE);
                if (!present || !scanner.guid.equals(params.optString("guid"))) throw new ServiceError(NOT_FOUND);
                int deviceHandle = lastHandle.incrementAndGet();
                openDevices.put(deviceHandle, handle);
                return new JSONObject().put("handle", deviceHandle);
            case "close":
                if (sessions.remove(handle) != null) {
                    openDevices.values().removeIf(h -> h == handle);
                } else if (openDevices.remove(handle) == null) {
                    throw new ServiceError(INVALID_HANDLE);
                }
                return new JSONObject();
            case "getproperty":
            case "setproperty":
                if (!sessions.containsKey(handle) && !openDevices.containsKey(handle)) {
                    throw new ServiceError(INVALID_HANDLE);
                }
                Property property = Property.valueOf(params.getJSONObject("property"));
                Property answer = method.equals("setproperty") ? set(property) : get(property);
                return new JSONObject().put("property", answer.toJsonObject());
            default:
                throw new ServiceError(new RpcError(-32601, "Method not found"));
        }
    }

    private Property set(Property property) {
        if (property.getId() == PROPERTY_DATA_SOURCE) {
            DataSource dataSource = (DataSource) property.getValue();
            dataSourceStatus.put(dataSource.id, dataSource.getStatus());
        } else {
            properties.put(property.getId(), property);
        }
        return property;
    }

    private Property get(Property property) throws ServiceError {
        if (property.getId() == PROPERTY_DATA_SOURCE) {
            int id = ((DataSource) property.getValue()).id;
            return Property.create(PROPERTY_DATA_SOURCE, DataSource.create(id, status(id)));
        }
        Property stored = properties.get(property.getId());
        if (stored == null) throw new ServiceError(NOT_FOUND);
        return stored;
    }

    /** A data source is enabled until a client disables it. */
    private int status(int dataSourceId) {
        Integer status = dataSourceStatus.get(dataSourceId);
        return status == null ? DataSource.STATUS_ENABLED : status;
    }

    private int notifications() {
        Property mask = properties.get(PROPERTY_NOTIFICATIONS);
        return mask == null ? 0 : (Integer) mask.getValue();
    }

    private void notifyOpenDevices(Event event) {
        for (Map.Entry<Integer, Integer> device : openDevices.entrySet()) {
            BlockingQueue<Notification> queue = sessions.get(device.getValue());
            if (queue != null) {
                queue.add(Notification.create(device.getKey(), event));
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static class ServiceError extends Exception {
        final RpcError error;

        ServiceError(RpcError error) {
            this.error = error;
        }
    }
}
