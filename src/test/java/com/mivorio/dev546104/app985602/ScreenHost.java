/*
 * Helpers that let a Robolectric test do the host's work for a screen. redirectStubPort swaps the
 * process-wide ProxySelector so that traffic aimed at the stub server's default port reaches
 * another port. bindable builds one service and registers its binder for each given intent. handle
 * runs an intent-service request synchronously on the calling thread.
 */
package com.mivorio.dev546104.app985602;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/**
 * The host's part for the Audio screen tests and the start example: the services a screen binds,
 * the requests it starts on intent services, and the stub server standing at the port that the
 * track data names.
 */
final class ScreenHost {

    private ScreenHost() {
    }

    /** Sends requests for the stub server's default port to the given port; returns the selector it replaces. */
    static ProxySelector redirectStubPort(final int port) {
        // The new selector stays in force for the whole JVM until the caller passes the returned
        // selector back to ProxySelector.setDefault.
        ProxySelector replaced = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() != StubServer.DEFAULT_PORT ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port)));
            }

            // Failures are not reported anywhere else; the connection that failed sees its own
            // exception.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return replaced;
    }

    /** Binding the service with any of the intents creates it once and hands over its binder. */
    static <T extends Service> ServiceController<T> bindable(Class<T> type, Intent... intents) {
        // The service is created once, before any binding, so every intent below maps to this one
        // instance and onBind is called once per intent.
        ServiceController<T> built = Robolectric.buildService(type).create();
        for (Intent intent : intents) {
            // After this, a bindService call with an equal intent is answered with this component
            // and binder instead of starting a real service.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), built.get().onBind(intent));
        }
        return built;
    }

    /** Runs a request started on an intent service as the system would, on this thread. */
    static void handle(Intent intent) throws ClassNotFoundException {
        // The intent must name its component explicitly. A component that is not an IntentService
        // subclass makes asSubclass throw ClassCastException.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(IntentService.class);
        // Only create() runs, not onStartCommand, so the IntentService worker thread is never
        // used.
        IntentService service = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected, so it is reached by reflection, and it runs on the test
        // thread.
        ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }
}
