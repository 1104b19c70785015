/*
 * Stands in for Google Play services in Robolectric tests. Before each test, static calls on
 * Wearable are mocked to hand out three mock clients, and after each test that mock is closed.
 * Tests then read back what the app put through the data client, and they run the main looper
 * until a condition holds.
 */
package org.telbenor.wearbatterymonitor;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import java.util.function.BooleanSupplier;

/** Does Google Play services' part for the tests: Wearable hands out these clients. */
public abstract class PlayServices {
    DataClient dataClient = mock(DataClient.class);
    NodeClient nodeClient = mock(NodeClient.class);
    CapabilityClient capabilityClient = mock(CapabilityClient.class);
    private MockedStatic<Wearable> wearable;

    @Before
    public void handOutClients() {
        // Each static Wearable call is answered by its return type, so every overload that returns
        // a client gets the same mock, and any other call returns null.
        wearable = mockStatic(Wearable.class, call -> {
            Class<?> client = call.getMethod().getReturnType();
            return client == DataClient.class ? dataClient
                    : client == NodeClient.class ? nodeClient
                    : client == CapabilityClient.class ? capabilityClient : null;
        });
    }

    @After
    public void closeClients() {
        // Closing ends the static mock on this thread, so the next test's mockStatic can register
        // again.
        wearable.close();
    }

    /** The urgent data item that the app put with the given path, as its DataMap, or null. */
    DataMap putDataItem(String path) {
        ArgumentCaptor<PutDataRequest> requests = ArgumentCaptor.forClass(PutDataRequest.class);
        // atLeast(0) lets verify pass even with no calls, so the captor simply collects every
        // request.
        Mockito.verify(dataClient, Mockito.atLeast(0)).putDataItem(requests.capture());
        for (PutDataRequest request : requests.getAllValues()) {
            if (request.getUri().getPath().equals(path)) {
                // Only the first request with a matching path counts, so a non-urgent first match
                // gives null even if a later one is urgent.
                return request.isUrgent() ? DataMap.fromByteArray(request.getData()) : null;
            }
        }
        return null;
    }

    /** Runs the main looper, in steps of simulated time, until done holds or 5 s have passed. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // There are at most 100 rounds, and each one advances simulated time 100 ms and sleeps 50
        // ms of real time.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }
}
