/*
 * Hosts the app's main activity and publishes itself in the static instance, so other classes can
 * reach it and its preferences. onCreate builds the offline manager and the drawer controller, and
 * it watches layout passes to tell when the soft keyboard opens. Key events go through the
 * registered interceptors before the framework sees them. Actions requested while the activity is
 * paused are queued and run in order at the next onResume, and isResumed decides which of the two
 * cases applies.
 */
package com.midavel.android;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;

import com.midavel.android.context.SliderContext;
import com.midavel.android.controllers.DrawerController;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.offline.OfflineManager;
import com.midavel.market.developers.R;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

public class AppActivity extends SliderContext {

    /**
     * Set in onCreate, so it is null until the first onCreate runs; helpers such as Utils and
     * AccountStorage read it statically.
     */
    public static AppActivity instance;

    public interface KeyInterceptor {
        boolean interceptKey(int keyCode, KeyEvent event);
    }

    public DrawerController drawerController;
    private final List<KeyInterceptor> keyInterceptors = new ArrayList<>();
    private final List<Runnable> foregroundActions = new ArrayList<>();
    /**
     * Emits only when the keyboard changes from closed to open, not on every layout pass.
     */
    private final PublishSubject<Void> keyboardOpen = PublishSubject.create();
    private final NavigatorStack navigatorStack = new NavigatorStack(this);
    private OfflineManager offlineManager;
    private boolean isKeyboardOpen;
    private boolean isResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        offlineManager = new OfflineManager(this);
        setContentView(R.layout.activity_main);
        drawerController = new DrawerController((DrawerLayout) findViewById(R.id.drawerLayout));
        final View root = findViewById(android.R.id.content);
        // Runs on every layout pass, and isKeyboardOpen keeps the last result so only a transition
        // emits. Example: on a 2000 px root with a 1200 px visible frame, 800 > 500, so the
        // keyboard counts as open.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int screenHeight = root.getRootView().getHeight();
            // The soft keyboard takes more than a quarter of the screen when it opens.
            boolean open = screenHeight - visible.height() > screenHeight / 4;
            if (open && !isKeyboardOpen) {
                keyboardOpen.onNext(null);
            }
            isKeyboardOpen = open;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // The queue is copied and cleared before anything runs, so an action that calls
        // runForegroundAction cannot change the list being iterated.
        List<Runnable> actions = new ArrayList<>(foregroundActions);
        foregroundActions.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    @Override
    protected void onPause() {
        // From here until the next onResume, runForegroundAction queues actions instead of running
        // them.
        isResumed = false;
        super.onPause();
    }

    /** Key events go to the registered interceptors first; one that returns true consumes the event. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Iterates a copy, so an interceptor may unregister itself or register another during
        // dispatch; interceptors are asked in the order they were registered.
        for (KeyInterceptor interceptor : new ArrayList<>(keyInterceptors)) {
            if (interceptor.interceptKey(event.getKeyCode(), event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void registerKeyEventInterceptor(KeyInterceptor interceptor) {
        // Duplicates are ignored, so a single unregister call removes the interceptor for good.
        if (!keyInterceptors.contains(interceptor)) {
            keyInterceptors.add(interceptor);
        }
    }

    public void unregisterKeyEventInterceptor(KeyInterceptor interceptor) {
        keyInterceptors.remove(interceptor);
    }

    /**
     * Typed as Observable, so callers subscribe to it rather than emit into it.
     */
    public Observable<Void> getKeyboardOpen() {
        return keyboardOpen;
    }

    public OfflineManager getOfflineManager() {
        return offlineManager;
    }

    public NavigatorStack getNavigatorStack() {
        return navigatorStack;
    }

    public void setProgressVisibility(int visibility) {
        findViewById(R.id.progress).setVisibility(visibility);
    }

    /** Runs the action now when the activity is in the foreground, else when it comes back to it. */
    public void runForegroundAction(Runnable action) {
        if (isResumed) {
            action.run();
        } else {
            foregroundActions.add(action);
        }
    }
}
