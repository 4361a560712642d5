/*
 * Extends MainActivity to wire up view injection, state saving and a retained root checker. During
 * MainActivity.onCreate, this activity's InjectionRegistry is installed as current, so listeners
 * registered then are collected here. Every setContentView overload injects views right after the
 * content is set. Boolean flags and the current fragment tag are written to the saved-state bundle
 * and read back before super.onCreate. The root checker survives configuration changes as the
 * retained non-configuration instance and is rebound to the new activity.
 */
package com.dorvorix.appmanager;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.ui.inject.InjectionRegistry;
import app.ui.inject.ViewFinder;

import com.android.farsroid.activity;

public final class MainActivity_ extends MainActivity implements ViewFinder {
    private final InjectionRegistry injectionRegistry = new InjectionRegistry();

    private void restoreState(Bundle savedInstanceState) {
        MainActivity_.RetainedState retainedState =
                (MainActivity_.RetainedState) (super.getLastCustomNonConfigurationInstance());

        if (retainedState != null) {
            // After a configuration change, the previous activity's checker is reused and bound to
            // this activity.
            rootChecker = retainedState.retained;
            ((MainActivityRootCheck) rootChecker).bindContext(this);
        }
        if (this.rootChecker == null) {
            rootChecker = MainActivityRootCheck.create(this);
        }
        if (this.rootChecker == null) {
            rootChecker = MainActivityRootCheck.create(this);
        }

        this.restorePrefs(savedInstanceState);
    }

    private void restorePrefs(Bundle savedInstanceState) {
        // There is no bundle on a fresh start, so the fields keep their initial values.
        if (savedInstanceState == null) {
            return;
        }

        // These keys must match those written in onSaveInstanceState. Several differ from the
        // field names, such as showedStartupAd holding noRootDialogEnabled.
        this.checkedForRoot = savedInstanceState.getBoolean("checkedForRoot");
        this.noRootDialogEnabled = savedInstanceState.getBoolean("showedStartupAd");
        this.rootAccess = savedInstanceState.getBoolean("hasRootAccess");
        this.showedNoRootDialog = savedInstanceState.getBoolean("showedNoRootDialog");
        this.checkedForLicence = savedInstanceState.getBoolean("checkedForLicence");
        this.defaultEnabled = savedInstanceState.getBoolean("isLicensed");
        this.rateDialogShown = savedInstanceState.getBoolean("didDialogCount");
        currentFragmentTag = savedInstanceState.getString("currentFragmentName");
    }

    @Override
    public <T extends View> T findView(int viewId) {
        return this.findViewById(viewId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity.Init(this);
        // State is restored inside the swap and before super.onCreate, so the superclass sees the
        // restored fields. The previous registry is put back afterwards.
        InjectionRegistry previous = InjectionRegistry.swapCurrent(this.injectionRegistry);
        this.restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
        InjectionRegistry.swapCurrent(previous);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("checkedForRoot", this.checkedForRoot);
        outState.putBoolean("showedStartupAd", this.noRootDialogEnabled);
        outState.putBoolean("hasRootAccess", this.rootAccess);
        outState.putBoolean("showedNoRootDialog", this.showedNoRootDialog);
        outState.putBoolean("checkedForLicence", this.checkedForLicence);
        outState.putBoolean("isLicensed", this.defaultEnabled);
        outState.putBoolean("didDialogCount", this.rateDialogShown);
        outState.putString("currentFragmentName", currentFragmentTag);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Injection runs after the content view exists so that findView can resolve the ids; all
        // three overloads do this.
        this.injectionRegistry.injectAll(this);
    }

    @Override
    public MainActivity_.RetainedState onRetainCustomNonConfigurationInstance() {
        MainActivity_.RetainedState retainedState = new MainActivity_.RetainedState();
        // The superclass result is discarded, and only rootChecker is carried across.
        super.onRetainCustomNonConfigurationInstance();
        retainedState.retained = rootChecker;
        return retainedState;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injectionRegistry.injectAll(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injectionRegistry.injectAll(this);
    }

    private static class RetainedState {
        public RootAccessCheck retained;
    }
}
