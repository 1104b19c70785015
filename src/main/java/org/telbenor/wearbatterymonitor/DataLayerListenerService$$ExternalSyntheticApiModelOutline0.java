/*
 * Wraps the NotificationChannel constructor in a static method that builds a channel from an id,
 * name and importance.
 */
package org.telbenor.wearbatterymonitor;

import android.app.NotificationChannel;

//Synthetic class
public final class DataLayerListenerService$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
