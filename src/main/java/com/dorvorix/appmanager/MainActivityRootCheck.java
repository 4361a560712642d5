package com.dorvorix.appmanager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.async.a_2;

/**
 * Runs the base check inside a_2.a, and posts completion through c.a.a.b_2.a with a delay of 0.
 */
public final class MainActivityRootCheck extends RootAccessCheck{
	private Context context;

	private MainActivityRootCheck(Context context) {
		super();
		this.context = context;
		bindActivity();
	}

	private void bindActivity() {
		if (context instanceof MainActivity) {
			this.activity = ((MainActivity) context);
		} else {
			// With a non-MainActivity context, activity is left as it was: unset on creation, or
			// the previous one on rebind.
			Log.w("MainActivityCheckRootTa", "Due to Context class "
					+ context.getClass().getSimpleName()
					+ ", the @RootContext MainActivity won't be populated");
		}
	}

	public static MainActivityRootCheck create(Context context) {
		return new MainActivityRootCheck(context);
	}

	@Override
	void onRootCheckComplete(final Bundle savedInstanceState) {
		c.a.a.b_2.a("", new Runnable() {

			@Override
			public void run() {
				MainActivityRootCheck.super.onRootCheckComplete(savedInstanceState);
			}
		}, 0L);
	}

	/**
	 * Rebinds to a new context, updating activity only if it is a MainActivity.
	 */
	public void bindContext(Context context) {
		this.context = context;
		bindActivity();
	}

	@Override
	void checkRoot(final Bundle savedInstanceState) {
		a_2.a(new a_2.b_2("", 0L, "") {

			@Override
			public void a() {
				try {
					MainActivityRootCheck.super.checkRoot(savedInstanceState);
				} catch (Throwable e) {
					// Throwables from the check are passed to the default uncaught exception
					// handler rather than being lost inside the task.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
							Thread.currentThread(), e);
				}
			}
		});
	}

}
