/*
 * Common contract for a loaded resource: NativeRequest implements it, and LoggedResponse and
 * FallbackResponse wrap it, so the wrappers can be stacked.
 */
package com.soltetia.sdk;

import android.support.annotation.NonNull;

import java.io.InputStream;
import java.util.Map;

/**
 * Abstraction of a loaded HTTP response.
 *
 * getHeaders and openBody may throw IOException without declaring it.
 */
interface Response {
  @NonNull
  Map<String, String> getHeaders();

  @NonNull
  InputStream openBody();

  @NonNull
  String getUrl();

  @NonNull
  String describe();
}
