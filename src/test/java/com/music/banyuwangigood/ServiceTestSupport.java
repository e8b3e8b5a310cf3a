/*
 * Starts services through Robolectric controllers and keeps a list of the local broadcasts whose
 * actions were given to the constructor. Tests then call await, nextStarted, hasReceived or
 * waitFor, and each of these idles the main looper before checking, so posted work and pending
 * local broadcasts get delivered. await consumes the intent it returns, while hasReceived only
 * looks. close must run after each test to unregister the receiver and destroy every controller
 * that start created.
 */
package com.music.banyuwangigood;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs services as Android starts them and records the local broadcasts they send.
 */
final class ServiceTestSupport {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends to this list on the main looper, and await removes whichever entry it
     * matches.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    ServiceTestSupport(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        // The controller is kept so that close can destroy it. startCommand is called with flags 0
        // and start id 1, and the running service instance is returned.
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        controllers.add(controller);
        return controller.startCommand(0, 1).get();
    }

    /** Waits for the next broadcast of this action, delivering what the main looper holds. */
    Intent await(String action) {
        // A one-element array carries the match out of the lambda, because a lambda cannot assign
        // to a local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Iterator<Intent> it = received.iterator(); it.hasNext(); ) {
                Intent intent = it.next();
                if (action.equals(intent.getAction())) {
                    // Removing the match means a second await for the same action waits for a new
                    // broadcast instead of returning this one again.
                    it.remove();
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the app to start this service and gives its intent; other starts are passed over. */
    Intent nextStarted(Class<? extends Service> serviceClass) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedService consumes each recorded start, so a start of another class is
            // dropped here and cannot be fetched later.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    boolean hasReceived(String action) {
        // Idling first delivers pending broadcasts before the list is scanned; unlike await,
        // nothing is removed.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : received) if (action.equals(intent.getAction())) return true;
        return false;
    }

    /**
     * Polls every 10 ms for up to 10 seconds and then fails the test; the deadline is counted from
     * the moment of the call.
     */
    void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000L;
        while (true) {
            // Idling on every round runs whatever other threads have posted to the main looper,
            // such as broadcasts from a download running on a worker thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                // An interrupt during the sleep becomes an AssertionError, which ends the test.
                throw new AssertionError(e);
            }
        }
    }

    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) controller.destroy();
    }
}
