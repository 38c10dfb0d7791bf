package app.scan;

import java.net.HttpURLConnection;

/** Disconnects a request to the recognition service off the calling thread. */
public final class DisconnectTask implements Runnable {
  public final HttpURLConnection connection;
  public final int kind;

  public DisconnectTask(HttpURLConnection connection, int kind) {
    this.connection = connection;
    this.kind = kind;
  }

  @Override
  public final void run() {
    connection.disconnect();
  }
}
