/*
 * Carries RPC request strings to one HTTP endpoint as JSON POST bodies, in two ways. send posts a
 * single request asynchronously on a client that does not retry failed connections, then reports
 * either the non-empty body of a successful reply or an error to the caller's callback. subscribe
 * starts a Consumer that reposts one wait request over and over on its own scheduler thread, each
 * run blocking until the server answers. Each answer reaches the subscribed listener as a
 * notification, and each failure as a connection failure. unsubscribe clears that listener,
 * cancels calls in flight and ends the schedule.
 */
package com.belvomex.capture.rpc.http;

import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.utils.LogExceptionRunnable;
import com.belvomex.utils.StringUtils;
import com.belvomex.utils.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

@SuppressWarnings("WeakerAccess")
public class HttpRpcTransport implements RpcTransport {

  /**
   * Connecting fails fast after 600 ms, but a read may take up to 60 s, so one blocking wait run
   * can hold the consumer thread for about that long.
   */
  private static final int CONNECTION_TIMEOUT_MS = 600;
  private static final int READ_TIMEOUT_MS = 60 * 1000; // 60s

  private static final Logger log = Logger.getLogger(HttpRpcTransport.class.getName());

  /**
   * Built once at class load; if makeUrl threw here, the class itself would fail to initialize.
   */
  private static final URL DEFAULT_API_ENDPOINT =
      makeUrl("http://localhost:18481/capture/v1/api");

  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  private final URL apiEndpoint;
  private final OkHttpClient okClient;
  private final Consumer consumer;

  // only exposed via the builder
  private HttpRpcTransport(URL endpoint) {
    apiEndpoint = (endpoint == null) ? DEFAULT_API_ENDPOINT : endpoint;

    // client for single requests, without retry on connection failure
    okClient = new OkHttpClient.Builder()
        .connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build();

    // dedicated client with a single-thread dispatcher for the consumer
    OkHttpClient consumerOkClient = new OkHttpClient.Builder()
        .dispatcher(new Dispatcher(Executors.newSingleThreadExecutor()))
        .connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build();
    consumer = new Consumer(apiEndpoint, consumerOkClient);
  }

  private static URL makeUrl(String urlString) {
    try {
      return new URL(urlString);
    } catch (MalformedURLException e) {
      // Only the constant default URL passes through here, hence the fixed message.
      throw new RuntimeException("Invalid DEFAULT_API_ENDPOINT");
    }
  }

  @Override
  public void send(@Nonnull String requestBody, @Nonnull final Callback callback) {
    log.finer(StringUtils.format("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd REQ: %s", requestBody));
    // enqueue runs the request on okClient's dispatcher threads, so send returns at once and the
    // callback fires on one of those threads.
    okClient.newCall(new Request.Builder()
        .url(apiEndpoint)
        .post(RequestBody.create(JSON, requestBody))
        .build()
    ).enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        callback.onError();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
          String responseBody = Ok.readResponseBody(response);
          log.finer(StringUtils.format("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd RES: %s", responseBody));
          if (!TextUtils.isEmpty(responseBody)) {
            callback.onResponse(responseBody);
            return;
          }
        }
        // An error status or an empty body is no answer, so the caller hears of it as a failure.
        callback.onError();
      }
    });
  }

  @Override
  public void subscribe(@Nonnull String waitRequestBody, @Nonnull Listener listener) {
    log.finer("subscribe() called with: waitRequestBody = [" + waitRequestBody + "], listener = [" + listener + "]");
    // A second subscribe while the consumer runs is ignored, so the first listener and wait body
    // stay in force; call unsubscribe first to switch.
    if (!consumer.isRunning()) {
      consumer.start(waitRequestBody, listener);
    }
  }

  @Override
  public void unsubscribe() {
    log.finer("unsubscribe() called");
    // With nothing subscribed, this only clears the listener and cancels whatever is left on the
    // consumer client.
    consumer.stop();
  }

  public static class Builder {

    private URL endpoint;

    public Builder() {
    }

    public Builder setEndpoint(URL endpoint) {
      this.endpoint = endpoint;
      return this;
    }

    public HttpRpcTransport build() {
      if (endpoint == null) {
        endpoint = DEFAULT_API_ENDPOINT;
      }

      return new HttpRpcTransport(endpoint);
    }
  }

  /**
   * Both helpers turn a missing body or an IOException into an empty string, so callers test for
   * emptiness instead of catching.
   */
  private static class Ok {
    @Nonnull
    static String readResponseBody(@Nonnull Response response) {
      String result = "";
      ResponseBody body = response.body();
      if (body != null) {
        try {
          // string() reads the whole body and closes it, so a response body can be read only once.
          result = body.string();

        } catch (IOException e) {
          // ignore
        }
      }
      return result;
    }
    @Nonnull
    static String readRequestBody(@Nonnull Call call) {
      // Serializes the request body into an in-memory buffer just to get its text for logging;
      // Wait calls this once, when it is constructed.
      Buffer buffer = new Buffer();
      String result = "";
      try {
        RequestBody body = call.request().body();
        if (body != null) {
          body.writeTo(buffer);
          result = buffer.readUtf8();

        }
      } catch (IOException e) {
        // ignore
      }
      return result;
    }
  }

  /**
   * One blocking poll per run: it executes a fresh copy of the prepared call on the running thread
   * and reports the result to its listener.
   */
  private static class Wait implements Runnable {

    interface Listener {
      void onResponse(String responseBody);

      void onError();
    }

    private final Call okHttpCall;
    private final Listener listener;
    private final String requestBody;

    Wait(Call okHttpCall, Listener listener) {
      this.okHttpCall = okHttpCall;
      this.listener = listener;
      this.requestBody = Ok.readRequestBody(okHttpCall);
    }

    @Override
    public void run() {
      try {
        log.finest(StringUtils.format("\ufffd\ufffd\ufffd REQ: %s", requestBody));
        // An OkHttp Call can execute only once, so each run clones it; running the original a
        // second time would throw.
        Response response = okHttpCall.clone().execute();
        if (response.isSuccessful()) {
          String responseBody = Ok.readResponseBody(response);
          log.finest(StringUtils.format("\ufffd\ufffd\ufffd RES: %s", responseBody));
          if (!TextUtils.isEmpty(responseBody)) {
            listener.onResponse(responseBody);
            return;
          }
        }
        // An error status leaves the body unread; closed, the connection goes back to the pool.
        response.close();
      } catch (IOException e) {
        // ignore
      }
      // Reached on an error status, on an empty body, or on an IOException, including the one a
      // call cancelled by stop() raises.
      listener.onError();
    }
  }

  /**
   * Holds the polling state: the listener, the scheduled task and its scheduler, where a non-null
   * task means running. Wait reports back through onResponse and onError on the scheduler thread.
   */
  private static class Consumer implements Wait.Listener {

    private final URL endpoint;
    private final OkHttpClient okClient;
    private RpcTransport.Listener listener;
    private ScheduledFuture<?> thread;
    private ScheduledExecutorService scheduler;

    Consumer(URL endpoint, OkHttpClient okClient) {
      this.endpoint = endpoint;
      this.okClient = okClient;
    }

    @Override
    public void onResponse(String responseBody) {
      // The field is read once into a local, so a stop() that clears it between the check and the
      // call cannot lead to a call on null.
      RpcTransport.Listener listener = this.listener;
      if (listener != null) {
        listener.transportReceivedNotification(responseBody);
      }
    }

    @Override
    public void onError() {
      RpcTransport.Listener listener = this.listener;
      if (listener != null) {
        listener.transportConnectionFailure();
      }
    }

    boolean isRunning() {
      return thread != null;
    }

    void start(String waitRequestBody, RpcTransport.Listener listener) {
      if (isRunning()) {
        return;
      }

      this.listener = listener;
      // The call is built once and cloned by every Wait run, so each poll posts the same body to
      // the same endpoint.
      Call call = okClient.newCall(new Request.Builder()
          .url(endpoint)
          .post(RequestBody.create(JSON, waitRequestBody))
          .build()
      );

      scheduler = Executors.newSingleThreadScheduledExecutor();
      // Fixed delay is measured from the end of each run, so polls never overlap. The first poll
      // starts at once, and each later one starts 50 ms after the previous one returns.
      thread = scheduler.scheduleWithFixedDelay(new LogExceptionRunnable(new Wait(call, this)),
              0, 50, TimeUnit.MILLISECONDS);
    }

    void stop() {
      listener = null;
      // Cancelling the in-flight wait makes a run blocked in execute() end with an IOException
      // instead of waiting out the read timeout. Its onError then finds the listener already null
      // and reports nothing.
      okClient.dispatcher().cancelAll();
      if (isRunning()) {
        // Interrupts the worker and stops further scheduled runs; the scheduler's thread ends.
        thread.cancel(true);
        thread = null;
        scheduler.shutdown();
      }
    }
  }
}
