/*
 * Decorates a Response so that a plain IOException from getHeaders or openBody is reported and the
 * load is retried once as a NativeRequest for the same URL. The replacement is stored in the
 * field, so it serves all later calls, and a failure in it propagates unchanged.
 */
package com.soltetia.sdk;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Wrapper that falls back to a native request when the underlying response fails.
 *
 */
final class FallbackResponse implements Response {
  private Response response;
  private final CookieStore cookieJar;

  FallbackResponse(Response response, CookieStore cookieJar) {
    this.response = response;
    this.cookieJar = cookieJar;
  }

  @NonNull
  @Override
  public Map<String, String> getHeaders() {
    try {
      return response.getHeaders();
    } catch (Exception e) {
      // Responses may throw IOException without declaring it.
      if (!(e instanceof IOException) || e instanceof ResponseBridge.HttpStatusException) {
        throw e;
      }

      SentryLogger.reportException(e);

      // getUrl is read from the failed response before it is replaced; after a failed getHeaders,
      // openBody uses the new native request too.
      response = new NativeRequest(response.getUrl(), cookieJar);
      return response.getHeaders();
    }
  }

  @NonNull
  @Override
  public InputStream openBody() {
    try {
      return response.openBody();
    } catch (Exception e) {
      // Responses may throw IOException without declaring it.
      if (!(e instanceof IOException) || e instanceof ResponseBridge.HttpStatusException) {
        throw e;
      }

      SentryLogger.reportException(e);

      response = new NativeRequest(response.getUrl(), cookieJar);
      return response.openBody();
    }
  }

  @NonNull
  @Override
  public String getUrl() {
    return response.getUrl();
  }

  @NonNull
  @Override
  public String describe() {
    return "FallbackResponse(" + response.describe() + ")";
  }
}
