/*
 * Listens on loopback at an OS-chosen port, publishes that port through PeerConfig.setLocalPort,
 * and hands each accepted socket to a ConnectionHandler on a six-thread pool until the thread is
 * interrupted.
 */
package com.soltetia.sdk;

import android.annotation.SuppressLint;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local HTTP server handing each connection to a ConnectionHandler.
 *
 */
final class HttpServer extends Thread {
  private final int poolSize = 6;
  private final ExecutorService pool = Executors.newScheduledThreadPool(poolSize);
  private final ResourceFactory router;

  HttpServer(ResourceFactory router) {
    this.router = router;
  }

  @SuppressLint("NewApi")
  @Override
  public void run() {
    SentryLogger.logDebug("HttpServer Start");

    try {
      // Port 0 lets the OS choose a free port, the backlog is 50, and binding to loopback means
      // only on-device clients can connect.
      ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      SentryLogger
          .logInfo("Server thread listening on port " + serverSocket.getLocalPort());
      PeerConfig.setLocalPort(serverSocket.getLocalPort());

      while (!isInterrupted()) {
        try {
          Socket s = serverSocket.accept();
          // A client read that blocks for more than 20 seconds throws, ending that handler and
          // freeing its pool thread.
          s.setSoTimeout(20000);
          ConnectionHandler session = new ConnectionHandler(s, router);
          pool.submit(session);
        } catch (Exception e) {
          SentryLogger.reportException(e);
          if (serverSocket.isClosed()) {
            // Calls run again on the same thread, which opens a new server socket on a new port
            // and publishes it.
            run();
          }
        }
      }
      // Reached only after interruption; shutdown stops new submissions but lets queued handlers
      // finish.
      serverSocket.close();
      pool.shutdown();

      if (isInterrupted()) {
        SentryLogger.logWarning("Interrupted HttpServer");
      }
    } catch (Exception e) {
      SentryLogger.logInfo("In exception handler of run on the http server");
      SentryLogger.reportException(e);
    }
  }
}
