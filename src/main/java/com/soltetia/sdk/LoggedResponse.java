/*
 * Decorator that logs when a response is created and how many milliseconds later its headers and
 * body became available, passing every call through to the wrapped response.
 */
package com.soltetia.sdk;

import android.support.annotation.NonNull;

import java.io.InputStream;
import java.util.Map;

/**
 * Wrapper to log completion times of requests.
 *
 */
final class LoggedResponse implements Response {
  /**
   * Captured at construction, so elapsed times include any delay before getHeaders or openBody is
   * called.
   */
  private final long startTime = System.currentTimeMillis();
  private final Response delegate;

  LoggedResponse(Response response) {
    delegate = response;
    SentryLogger.logInfo(delegate.describe() + " for " + response.getUrl() + " started ");
  }

  @NonNull
  @Override
  public Map<String, String> getHeaders() {
    // The finally block logs the elapsed time even when the delegate throws, and the exception
    // still propagates unchanged.
    try {
      return delegate.getHeaders();
    } finally {
      long elapsed = System.currentTimeMillis() - startTime;
      SentryLogger.logInfo(delegate.describe() + " headers available after: " + elapsed);
    }
  }

  @NonNull
  @Override
  public InputStream openBody() {
    try {
      return delegate.openBody();
    } finally {
      long elapsed = System.currentTimeMillis() - startTime;
      SentryLogger.logInfo(delegate.describe() + " body available after: " + elapsed);
    }
  }

  @NonNull
  @Override
  public String getUrl() {
    return delegate.getUrl();
  }

  @NonNull
  @Override
  public String describe() {
    return "LoggedResponse(" + delegate.describe() + ")";
  }
}
