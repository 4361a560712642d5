/*
 * Binds a RootAccessCheck to a Context and moves its work off the caller's thread. The activity
 * field is set only when the Context is a MainActivity. Instances come only from create, and
 * bindContext can point an existing instance at a new Context.
 */
package com.dorvorix.appmanager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.async.MainHandler;
import app.async.TaskExecutor;

/**
 * Runs the base check inside TaskExecutor.enqueue, and posts completion through MainHandler.postDelayed with a delay of 0.
 */
public final class MainActivityRootCheck extends RootAccessCheck{
	private Context context;

	private MainActivityRootCheck(Context context) {
		super();
		this.context = context;
		bindActivity();
	}

	private void bindActivity() {
		// The base onRootCheckComplete dereferences activity, so completion needs a MainActivity
		// bound.
		if (context instanceof MainActivity) {
			this.activity = ((MainActivity) context);
		} else {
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
		MainHandler.postDelayed("", new Runnable() {

			@Override
			public void run() {
				MainActivityRootCheck.super.onRootCheckComplete(savedInstanceState);
			}
		}, 0L);
	}

	/**
	 * If the new Context is not a MainActivity, activity keeps its previous value.
	 */
	public void bindContext(Context context) {
		this.context = context;
		bindActivity();
	}

	@Override
	void checkRoot(final Bundle savedInstanceState) {
		TaskExecutor.enqueue(new TaskExecutor.Task("", 0L, "") {

			@Override
			public void doWork() {
				try {
					// The base check sleeps and waits on the shell, so running it as a task keeps
					// that off the calling thread.
					MainActivityRootCheck.super.checkRoot(savedInstanceState);
				} catch (Throwable e) {
					// Any Throwable from the base check is passed to the default
					// uncaught-exception handler.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
							Thread.currentThread(), e);
				}
			}
		});
	}

}
