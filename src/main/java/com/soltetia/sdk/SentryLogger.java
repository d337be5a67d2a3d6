/*
 * Sends diagnostics to Sentry: debug, info and warning messages become breadcrumbs on the shared
 * client's context, and reportException sends a wrapped exception. init must run first to create
 * the static client; before that, the breadcrumb and tag methods fail inside their try blocks and
 * are silently dropped. Each method returns at once when disabled is set, and each catches
 * Exception and NoClassDefFoundError, so neither a missing Sentry library nor a missing client
 * reaches the caller.
 */
package com.soltetia.sdk;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.Breadcrumb;
import io.sentry.event.BreadcrumbBuilder;

public final class SentryLogger {

    private static String token = "";
    private static char[] chars = "SENTRY_PUBLIC_KEY:SENTRY_SECRET_KEY".toCharArray();
    
    private static final String dsnCredentials = new String(chars);
    private static final String dsnUrl = "https://" + dsnCredentials + "@sentry.io/SENTRY_PROJECT_ID?uncaught.handler.enabled=false";
    /**
     * Created once by init and shared by every logging method; it stays null if init was never
     * called or failed.
     */
    private static SentryClient client;
    static boolean disabled = false;

    private final static class WrappedException extends Exception {
        WrappedException(Throwable e) {
            // The cause's message is copied so the report shows it directly, with the original
            // kept as the cause.
            super(e.getMessage(), e);

        }
    }


    static void init(Context c) {
        if ( disabled) return;
        try {
            // Repeated init calls keep the first client and its tags.
            if(client == null) {
                client = Sentry.init(dsnUrl, new AndroidSentryClientFactory(c));
                String packageName = c.getPackageName();
                client.addTag("app", packageName);
                client.addTag("version", "2.8.1");
            }
        } catch (Exception | NoClassDefFoundError e) {
            // Never crash client apps
        }
    }
    
    static void setToken(String tkn) {
        if ( disabled) return;
        try {
            // If client is null, addTag throws before the assignment, so the token is not stored
            // either.
            client.addTag("token", tkn);
            token = tkn;
        } catch (Exception | NoClassDefFoundError e) {
            // Never crash client apps
        } 
    }

    static void setUrl(String url) {
        if ( disabled) return;
        try {
            client.addTag("url", url);
        } catch (Exception | NoClassDefFoundError e) {
            // Never crash client apps
        }
    }


    static void verbose() {

    }

    static void warnDeprecated() {

    }

    public static void logDebug(String message) {
        if ( disabled) return;
        try {
            Breadcrumb b = new BreadcrumbBuilder()
                    .setLevel(Breadcrumb.Level.DEBUG)
                    .setMessage(message)
                    .build();

            client.getContext().recordBreadcrumb(b);
        } catch (Exception | NoClassDefFoundError e) {
            // Never crash client apps
        }
    }

    public static void logInfo(String message) {
        if ( disabled) return;
        try {
            Breadcrumb b = new BreadcrumbBuilder()
                    .setLevel(Breadcrumb.Level.INFO)
                    .setMessage(message)
                    .build();

            client.getContext().recordBreadcrumb(b);
        } catch (Exception | NoClassDefFoundError e) {
            // Never crash client apps
        }
    }

    static void
    logWarning(String message) {
        if ( disabled) return;
        try {
            Breadcrumb b = new BreadcrumbBuilder()
                    .setLevel(Breadcrumb.Level.WARNING)
                    .setMessage(message)
                    .build();

            client.getContext().recordBreadcrumb(b);
        } catch (Exception | NoClassDefFoundError e) {
            // Never crash client apps
        }
    }

    public static void
    reportException(Throwable e) {
        if ( disabled) return;
        // Unlike the other methods, a missing client is checked here instead of being left to the
        // catch.
        if (client == null) return;
        try {
            client.sendException(new WrappedException(e));
        } catch (Exception | NoClassDefFoundError e2) {
            // Never crash client apps
        }
    }


}
