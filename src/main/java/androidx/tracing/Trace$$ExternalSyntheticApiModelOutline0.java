/*
 * Wraps single Android platform and widget-library calls in static helpers, each forwarding its
 * arguments to one call and returning that call's result unchanged. The calls cover reading from a
 * media input, creating resource and class loaders, recording styled attribute data on views, and
 * keyboard-navigation and shadow settings on app bars. The helpers share no state and need no call
 * order, and the overloads differ only by parameter types.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.loader.ResourcesLoader;
import android.media.MediaParser.InputReader;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

import dalvik.system.DelegateLastClassLoader;

import java.io.IOException;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ int m(InputReader inputReader, byte[] buffer, int offset, int readLength) throws IOException {
        // Returns the number of bytes actually read, which may be fewer than readLength, or -1 once
        // input is exhausted.
        return inputReader.read(buffer, offset, readLength);
    }

    /**
     * Yields the total input length in bytes, or -1 when the length is unknown.
     */
    public static /* synthetic */ long m(InputReader inputReader) {
        return inputReader.getLength();
    }

    /**
     * The new loader starts with no resource providers.
     */
    public static /* synthetic */ ResourcesLoader m() {
        return new ResourcesLoader();
    }

    /**
     * Throws ClassCastException when obj is another type; null passes through as null.
     */
    public static /* synthetic */ InputReader m(Object obj) {
        return (InputReader) obj;
    }

    public static /* synthetic */ DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        // Looks up classes in dexPath before asking parent, the reverse of the usual parent-first
        // order.
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static /* synthetic */ void m_2() {
    }

    /**
     * Passes the constructor's styled attributes to the view so it records where each resolved
     * value came from.
     */
    public static /* synthetic */ void m(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attrs, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }

    public static /* synthetic */ void m(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attrs, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }

    /**
     * When true, makes the app bar a keyboard navigation cluster that focus jumps to as a group.
     */
    public static /* synthetic */ void m(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    /**
     * The color is a packed ARGB int tinting the soft ambient shadow.
     */
    public static /* synthetic */ void m(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineAmbientShadowColor(color);
    }

    public static /* synthetic */ void m$1() {
    }

    /**
     * Sets the sharper spot shadow, distinct from the ambient one set above.
     */
    public static /* synthetic */ void m$1(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineSpotShadowColor(color);
    }
}
