package com.soltetia.sdk;

import android.webkit.ValueCallback;

final class FlagCallback implements ValueCallback<String> {
    final ResourceFactory router;

    FlagCallback(ResourceFactory router) {
        this.router = router;
    }

    @Override
    public final void onReceiveValue(String s) {
        // evaluateJavascript yields JSON text. "undefined" and "null" mean the flag is unset, so
        // useFallbackResponses keeps its value. Any other text except "true", in any case, sets
        // false.
        if (s.equals("undefined") || s.equals("null"))
            return;
        try {
            router.useFallbackResponses = Boolean.parseBoolean(s);
        } catch (Exception e) {
            SentryLogger.reportException(e);
        }
    }
}
