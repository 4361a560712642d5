/*
 * Log screen that gets its package from fragment arguments and binds its views after creation. The
 * builder stores appPackage in an arguments bundle. onCreate makes binder the current
 * InjectionRegistry while initBinding reads those arguments and any saved state and super.onCreate
 * runs, then puts the previous registry back. onViewCreated calls binder.injectAll, and
 * injectViews finds the list and the button before starting logcat. onSaveInstanceState writes
 * list state and both running flags under the same keys restoreState reads.
 */
package com.dorvorix.appmanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.felixheller.sharedprefseditor.R;

import app.ui.base.BundledComponent;
import app.ui.inject.InjectionRegistry;
import app.ui.inject.ViewFinder;
import app.ui.inject.ViewInjectable;

import java.util.HashSet;

public final class LogcatFragment extends BaseLogcatFragment implements ViewFinder, ViewInjectable {

    /**
     * FRAGMENT BINDING METHODS BELOW
     */

    public static class LogcatFragmentBuilder extends BundledComponent<LogcatFragmentBuilder, BaseLogcatFragment> {

        @Override
        public BaseLogcatFragment build() {
            LogcatFragment fragment = new LogcatFragment();
            // The accumulated state bundle becomes the fragment arguments, which readArguments
            // reads back in onCreate.
            fragment.setArguments(state);

            return fragment;
        }

        public LogcatFragmentBuilder withAppPackage(String appPackage) {
            state.putString("appPackage", appPackage);
            return this;
        }
    }

    private void initBinding(Bundle savedInstanceState) {
        InjectionRegistry.register(this);
        // Arguments are read first, then saved state restores list settings and the running flags.
        readArguments();

        restoreState(savedInstanceState);
    }

    public static LogcatFragmentBuilder builder() {
        return new LogcatFragmentBuilder();
    }

    private void restoreState(Bundle savedInstanceState) {
        // No bundle on first creation, so the fields keep their defaults, including running =
        // true.
        if (savedInstanceState == null) {
            return;
        }
        searchQuery = savedInstanceState.getString("listViewSearchString");
        selectedFilterIds = (HashSet) savedInstanceState.getSerializable("selectedFilterStrategies");
        selectedSortId = savedInstanceState.getInt("selectedSortStrategy");
        listState = savedInstanceState.getBundle("listViewState");
        // Brings back the pause choice, so a recreated fragment stays paused if it was paused.
        running = savedInstanceState.getBoolean("running");
        wasRunning = savedInstanceState.getBoolean("wasRunning");
    }

     private void readArguments() {
        Bundle fragmentArguments = getArguments();
        // Without the key, appPackage stays unset.
        if (fragmentArguments != null && (fragmentArguments.containsKey("appPackage"))) {
            appPackage = fragmentArguments.getString("appPackage");
        }
    }

    private final InjectionRegistry binder = new InjectionRegistry();
    private View view;

    @Override
    public void onDestroyView() {
        // super runs first and closes the command and shell; the view references are cleared
        // afterwards so destroyed views are not held.
        super.onDestroyView();
        view = null;
        logcatView = null;
        scrollDownButton = null;
    }

    @Override
    public <T extends View> T findView(int id) {
        // Returns null while there is no view, before creation or after destruction.
        return (view == null) ? null : view.findViewById(id);
    }

    /**
     * FRAGMENT METHODS BELOW
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // binder is current only for initBinding and super.onCreate; the previous registry is put
        // back afterwards.
        InjectionRegistry old = InjectionRegistry.swapCurrent(binder);
        initBinding(savedInstanceState);
        super.onCreate(savedInstanceState);
        InjectionRegistry.swapCurrent(old);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("listViewSearchString", searchQuery);
        outState.putSerializable("selectedFilterStrategies", selectedFilterIds);
        outState.putInt("selectedSortStrategy", selectedSortId);
        outState.putBundle("listViewState", listState);
        outState.putBoolean("running", running);
        outState.putBoolean("wasRunning", wasRunning);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to this fragment's own layout when the parent returns no view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_logcat, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binder.injectAll(this);
    }

    @Override
    public void injectViews(ViewFinder finder) {
        // Both views must be found here, because startLogcat uses them immediately.
        logcatView = finder.findView(R.id.logcatView);
        scrollDownButton = finder.findView(R.id.btnScrollDown);

        startLogcat();
    }
}
