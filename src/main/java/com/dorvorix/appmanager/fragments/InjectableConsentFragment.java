/*
 * Binds ConsentFragment's views and saves and restores the list fields of NavigationListFragment.
 * onCreate makes this fragment's own InjectionRegistry current, registers the fragment and
 * restores saved fields, runs the base onCreate, and then puts the previous registry back.
 * onCreateView keeps the inflated root so findView can resolve ids in it. onViewCreated passes
 * this fragment to binder.injectAll, and onDestroyView drops every view reference again.
 * ConsentFragmentFactory builds instances of this class that carry its argument bundle.
 */
package com.dorvorix.appmanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.inject.InjectionRegistry;
import app.ui.inject.ViewFinder;
import app.ui.inject.ViewInjectable;

import com.felixheller.sharedprefseditor.R;

import java.util.HashSet;

public final class InjectableConsentFragment extends ConsentFragment implements ViewFinder, ViewInjectable {
    private void init(Bundle savedInstanceState) {
        InjectionRegistry.register(this);
        restoreSavedState(savedInstanceState);
    }

    /**
     * A null bundle keeps the field defaults. These keys must match the ones written in onSaveInstanceState().
     */
    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;

        searchQuery = savedInstanceState.getString("listViewSearchString");
        // The cast is unchecked. The result is the HashSet written under the same key, or null if
        // the key is absent, and it replaces the base class's empty set.
        selectedFilterIds = (HashSet<Integer>) savedInstanceState.getSerializable("selectedFilterStrategies");
        // Bundle.getInt gives 0 when the key is missing.
        selectedSortId = savedInstanceState.getInt("selectedSortStrategy");
        listState = savedInstanceState.getBundle("listViewState");
    }

    private View rootView;
    /**
     * Each fragment has its own registry. It is current only for the duration of onCreate, and
     * onViewCreated uses it again for injection.
     */
    private final InjectionRegistry binder = new InjectionRegistry();

    /**
     * Each call returns a new factory; call build() on it to get the fragment.
     */
    public static com.dorvorix.appmanager.fragments.InjectableConsentFragment.ConsentFragmentFactory createFactory() {
        return new com.dorvorix.appmanager.fragments.InjectableConsentFragment.ConsentFragmentFactory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped references make findView(int) return null until the next view is created.
        rootView = null;
        agreeButton = null;
        disagreeButton = null;
        disagreeHint = null;
        closeButton = null;
        consentText = null;
    }

    @Override
    public <T extends View> T findView(int resId) {
        // Null before onCreateView has set rootView, and again after onDestroyView().
        return rootView == null ? null : rootView.findViewById(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // register with this fragment's own notifier, then restore the previous one
        InjectionRegistry previous = InjectionRegistry.swapCurrent(binder);
        // Runs before super.onCreate, so the restored fields exist before the base class changes them.
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        InjectionRegistry.swapCurrent(previous);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Runs after the base save, so these four keys sit in the same bundle beside the list view
        // state that the base class writes.
        super.onSaveInstanceState(outState);
        outState.putString("listViewSearchString", searchQuery);
        outState.putSerializable("selectedFilterStrategies", selectedFilterIds);
        outState.putInt("selectedSortStrategy", selectedSortId);
        outState.putBundle("listViewState", listState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so findView resolves ids in this fragment's own layout, which the base inflates
        // from R.layout.fragment_consent without attaching it to container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView was already set by onCreateView, so findView returns real views during this
        // injection.
        binder.injectAll(this);
    }

    @Override
    public void injectViews(ViewFinder finder) {
        agreeButton = finder.findView(R.id.btnAgree);
        disagreeButton = finder.findView(R.id.btnDisagree);
        disagreeHint = finder.findView(R.id.disagreeHint);

        closeButton = finder.findView(R.id.btnClose);
        consentText = finder.findView(R.id.consentText);

        // Each listener is attached only when the layout contains that id; disagreeHint gets no
        // listener.
        if (this.agreeButton != null) {
            this.agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAgree();
                }
            });
        }

        if (this.disagreeButton != null) {
            this.disagreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDisagree();
                }
            });
        }

        if (this.closeButton != null) {
            this.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close relaunches the host activity rather than only hiding the result.
                    restartActivity();
                }
            });
        }
    }

    /**
     * Builds the injectable subclass and hands it this factory's state through setArguments().
     */
    public static class ConsentFragmentFactory extends app.ui.base.BundledComponent<com.dorvorix.appmanager.fragments.InjectableConsentFragment.ConsentFragmentFactory, ConsentFragment> {
        @Override
        public ConsentFragment build() {
            // Declared as ConsentFragment, but the object is the injectable subclass, because only
            // that subclass assigns the base's view fields.
            ConsentFragment fragment = new InjectableConsentFragment();
            fragment.setArguments(state);
            return fragment;
        }
    }
}
