package com.dorvorix.appmanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.inject.a_2;
import app.ui.inject.b_2;
import app.ui.inject.c_2;

import com.felixheller.sharedprefseditor.R;

import java.util.HashSet;

public final class InjectableConsentFragment extends ConsentFragment implements a_2, b_2 {
    private void init(Bundle savedInstanceState) {
        c_2.a((b_2) this);
        restoreSavedState(savedInstanceState);
    }

    /**
     * A null bundle keeps the field defaults. These keys must match the ones written in e().
     */
    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;

        searchQuery = savedInstanceState.getString("listViewSearchString");
        selectedFilterIds = (HashSet<Integer>) savedInstanceState.getSerializable("selectedFilterStrategies");
        selectedSortId = savedInstanceState.getInt("selectedSortStrategy");
        // May become null when the key is absent. bindListView returns early in that case.
        listState = savedInstanceState.getBundle("listViewState");
    }

    private View rootView;
    private final c_2 binder = new c_2();

    public static com.dorvorix.appmanager.fragments.InjectableConsentFragment.ConsentFragmentFactory createFactory() {
        return new com.dorvorix.appmanager.fragments.InjectableConsentFragment.ConsentFragmentFactory();
    }

    @Override
    public void P() {
        super.P();
        // Dropped references make a(int) return null until the next view is created.
        rootView = null;
        agreeButton = null;
        disagreeButton = null;
        disagreeHint = null;
        closeButton = null;
        consentText = null;
    }

    @Override
    public <T extends View> T a(int resId) {
        // Null before a(inflater, ...) has set rootView, and again after P().
        return rootView == null ? null : rootView.findViewById(resId);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        // register with this fragment's own notifier, then restore the previous one
        c_2 previous = c_2.a(binder);
        // Runs before super.c, so the restored fields exist before the base class changes them.
        init(savedInstanceState);
        super.c(savedInstanceState);
        c_2.a(previous);
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        // Keys are read back by restoreSavedState and must stay identical.
        outState.putString("listViewSearchString", searchQuery);
        outState.putSerializable("selectedFilterStrategies", selectedFilterIds);
        outState.putInt("selectedSortStrategy", selectedSortId);
        outState.putBundle("listViewState", listState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.a(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        // Runs after the root view is stored, so the finder lookups below resolve.
        binder.a((a_2) this);
    }

    @Override
    public void a(a_2 finder) {
        agreeButton = finder.a(R.id.btnAgree);
        disagreeButton = finder.a(R.id.btnDisagree);
        disagreeHint = finder.a(R.id.disagreeHint);

        closeButton = finder.a(R.id.btnClose);
        consentText = finder.a(R.id.consentText);

        // A view missing from the layout stays null and gets no listener.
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
                    restartActivity();
                }
            });
        }
    }

    /**
     * Builds the injectable subclass and hands it this factory's field a through m().
     */
    public static class ConsentFragmentFactory extends c.a.a.c.b_2<com.dorvorix.appmanager.fragments.InjectableConsentFragment.ConsentFragmentFactory, ConsentFragment> {
        public ConsentFragment a() {
            ConsentFragment fragment = new InjectableConsentFragment();
            // reinjectArgs is still false here, so no reflective injection runs.
            fragment.m(a);
            return fragment;
        }
    }
}
