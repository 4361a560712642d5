/*
 * Binds the unlock-pro screen's views for UnlockProFragment and carries its search, filter, sort
 * and list-position state across recreation through the saved-instance Bundle. During onCreate the
 * fragment makes its own InjectionRegistry current, registers itself as an injectable and restores
 * saved fields. After onViewCreated the registry calls injectViews with this fragment as the
 * ViewFinder, which looks views up in the stored content view, wires the verify and purchase
 * buttons and fills the fields. onDestroyView drops the content view and the bound views, so
 * findView returns null until the next onCreateView.
 */
package com.dorvorix.appmanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.felixheller.sharedprefseditor.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashSet;

import app.ui.base.BundledComponent;
import app.ui.inject.InjectionRegistry;
import app.ui.inject.ViewFinder;
import app.ui.inject.ViewInjectable;

public final class InflatedUnlockProFragment extends UnlockProFragment implements ViewFinder, ViewInjectable {
    /**
     * Registry owned by this fragment; it collects injectables registered while it is current and
     * later runs them through injectAll.
     */
    private final InjectionRegistry stateHolder = new InjectionRegistry();

    /**
     * Root of the current hierarchy, set in onCreateView and cleared in onDestroyView; findView
     * answers only while it is set.
     */
    private View contentView;

    private void initState(Bundle savedInstanceState) {
        // This runs while stateHolder is the current notifier, so injectViews is triggered by
        // this fragment's onViewCreated.
        InjectionRegistry.register((ViewInjectable) this);
        restoreSavedState(savedInstanceState);
    }

    private void restoreSavedState(Bundle savedInstanceState) {
        // A null bundle on first creation leaves the fields at their defaults; the keys below must
        // match those written in onSaveInstanceState.
        if (savedInstanceState == null) {
            return;
        }
        searchQuery = savedInstanceState.getString("listViewSearchString");
        // Raw cast of the set stored by onSaveInstanceState under the same key.
        selectedFilterIds = (HashSet) savedInstanceState.getSerializable("selectedFilterStrategies");
        selectedSortId = savedInstanceState.getInt("selectedSortStrategy");
        listState = savedInstanceState.getBundle("listViewState");
    }

    public static InflatedUnlockProFragmentBuilder builder() {
        return new InflatedUnlockProFragmentBuilder();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        // Views are released with the hierarchy. submitLicense and populateFields must not run
        // until injectViews binds them again.
        statusText = null;
        usernameInput = null;
        licenseKeyInput = null;
        verifyButton = null;
    }

    /**
     * @return the view or null when the view hierarchy is not initialized yet
     */
    @Override
    public <T extends View> T findView(int viewId) {
        return contentView == null ? null : contentView.findViewById(viewId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registrations made by initState and by super.onCreate go to this fragment's registry;
        // the previous registry is put back afterwards, so later registrations elsewhere do not
        // land here.
        InjectionRegistry old = InjectionRegistry.swapCurrent(stateHolder);
        initState(savedInstanceState);
        // Restored fields are already set when the superclass onCreate runs, so it sees the saved
        // values.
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is kept when it supplies one; otherwise fragment_unlock_pro is
        // inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_unlock_pro, container, false);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls injectViews only after the hierarchy exists, so the lookups succeed.
        stateHolder.injectAll((ViewFinder) this);
    }

    /**
     * Binds the views and their click listeners once the view hierarchy is available.
     */
    @Override
    public void injectViews(ViewFinder finder) {
        statusText = (TextView) finder.findView(R.id.unlockProStatus);
        usernameInput = (TextInputLayout) finder.findView(R.id.inpUsername);
        licenseKeyInput = (TextInputLayout) finder.findView(R.id.inpLicenseKey);
        verifyButton = (AppCompatButton) finder.findView(R.id.btnVerify);

        View purchaseButton = finder.findView(R.id.btnPurchase);

        // findView returns null for an id absent from the hierarchy, so a listener is set only on
        // a button that was found.
        if (verifyButton != null) {
            verifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitLicense();
                }
            });
        }

        if (purchaseButton != null) {
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPurchasePage();
                }
            });
        }

        // populateFields reads the fields assigned above, so it has to run after them.
        populateFields();
    }

    public static class InflatedUnlockProFragmentBuilder extends BundledComponent<InflatedUnlockProFragmentBuilder, UnlockProFragment> {
        @Override
        public UnlockProFragment build() {
            // The subclass instance is returned typed as UnlockProFragment, with the builder's
            // accumulated state as its arguments.
            InflatedUnlockProFragment instance = new InflatedUnlockProFragment();
            instance.setArguments(state);
            return instance;
        }
    }
}
