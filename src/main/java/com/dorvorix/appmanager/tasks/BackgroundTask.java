package com.dorvorix.appmanager.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.gui.dialogs.ProgressDialog;

/**
 * A loader based task helper which executes code asynchronously and shows its progress in a modal
 * {@link ProgressDialogFragment}.
 *
 * <h2>Usage</h2><br>
 * Create a subclass of {@link BackgroundTask} by overriding {@link #doInBackground(Object[])}. Construct an instance
 * of your subclass and use {@link #executeAsync(Object[])} to run the task. Optionally, use
 * {@link #setDestroyAfterComplete(boolean)} to have the loader destroyed after completion, or monitor the progress by
 * calling {@link #getProgressDialog()}.
 *
 * <h2>Caching</h2>
 * Use {@link #executeCached(Object[])} to deliver an already available result instead of running the task again.
 */
public abstract class BackgroundTask<A, T> {
    /**
     * Runs doInBackground in a loader keyed by taskId, and shows a progress dialog fragment tagged
     * "progressDialogFragment".
     */
    protected androidx.fragment.app.c_2 fragment;
    protected androidx.fragment.app.d activity;
    protected androidx.loader.b.b_2<T> loader;
    protected int taskId;
    protected boolean destroyAfterComplete = false;
    protected boolean cancelable = true;
    protected boolean goBackOnCancel = true;
    protected boolean canceled = false;
    protected boolean showProgress = true;
    protected ProgressDialogFragment progressFragment;

    public BackgroundTask(final androidx.fragment.app.c_2 caller) {
        this(caller, 0);
    }

    public BackgroundTask(final androidx.fragment.app.c_2 caller, int id) {
        this(caller.d(), id);
        // Replaces the id from the delegated constructor, so the key uses the fragment's class.
        // Same caller class, task class and id means same loader. The sum may overflow and wrap.
        this.taskId = caller.getClass().getName().hashCode() + this.getClass().getName().hashCode() + id;
        fragment = caller;
    }

    public BackgroundTask(final androidx.fragment.app.d caller) {
        this(caller, 0);
    }
    public BackgroundTask(final androidx.fragment.app.d caller, int id) {
        this.taskId = caller.getClass().getName().hashCode() + this.getClass().getName().hashCode() + id;
        activity = caller;
    }


    /**
     * @return A loader bundle holding the task's settings.
     */
    private Bundle createArgs() {
        // Keys must match restoreState, which reapplies them to the task when the loader is
        // created.
        Bundle b = new Bundle();
        b.putBoolean("destroyAfterComplete", destroyAfterComplete);
        b.putBoolean("isCancelable", cancelable);
        b.putBoolean("goBackOnCancel", goBackOnCancel);
        return b;
    }

    /**
     * Prefers the activity's manager, then the fragment's. It is null when neither exists.
     */
    private androidx.loader.a.a_2 getLoaderManager() {
        return getActivity() != null ? getActivity().g() :
                getFragment() != null ? getFragment().q() : null;
    }

    private void destroyLoader() {
        // Any exception, a still-null loader included, is ignored, so destroying is best effort.
        try {
            if (getLoaderManager() != null) {
                LogBuilder l = new LogBuilder("Destroying loader of task " + this.getClass().getName());
                l.setLevel(LogBuilder.LogLevel.VERBOSE);
                l.print();
                getLoaderManager().a(loader.g());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Called when the task's loader has delivered its result.
     *
     * @param result The task's result.
     */
    protected void onFinished(T result) {
        // A canceled task routes a late result to onCanceled instead.
        if (isFinished()) {
            onCanceled(result);
            return;
        }
        LogBuilder l = new LogBuilder("Task " + this.getClass().getName() + " finished with result=" + result);
        l.setLevel(LogBuilder.LogLevel.VERBOSE);
        l.print();
        if (showProgress) getProgressDialog().dismissSafely();
        if (destroyAfterComplete) {
            destroyLoader();
        }
    }

    /**
     * If set to false, everything will still work, but no progress dialogs will be shown. This can be useful
     * when using GUI commands which need user-interaction.
     */
    public BackgroundTask<A, T> setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    /**
     * @return The fragment this task belongs to or null, if the task was constructed with an activity.
     */
    public androidx.fragment.app.c_2 getFragment() {
        return fragment;
    }

    /**
     * Retrieves an existing progress dialog or creates a new one and returns it.
     *
     * @return A progress dialog. Is guaranteed not null.
     */
    public ProgressDialogFragment getProgressDialog() {
        // Order: the cached field, then a fragment found by tag, then a new one. getActivity must
        // not be null here. The task is reassigned so a recreated fragment cancels this task.
        progressFragment = progressFragment != null ? progressFragment : (ProgressDialogFragment) getActivity()
                .f().a("progressDialogFragment");
        progressFragment = progressFragment != null ? progressFragment : new ProgressDialogFragment();
        progressFragment.task = this;
        return progressFragment;
    }

    /**
     * @return True if the progress can be cancelled, otherwise false.
     * @see #setCancelable(boolean)
     */
    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isFinished() {
        return canceled || (loader != null && ((androidx.loader.b.a_2<T>) loader).w());
    }

    /**
     * @param destroyAfterComplete Whether the loader is destroyed once the task has finished.
     * @return          Itself for chaining.
     */
    public BackgroundTask setDestroyAfterComplete(boolean destroyAfterComplete) {
        this.destroyAfterComplete = destroyAfterComplete;
        return this;
    }

    /**
     * Shows the progress dialog if progress is to be shown and the dialog isn't added yet.
     */
    protected void showProgressDialog() {
        // Uses the same tag that getProgressDialog searches for.
        if (showProgress && !getProgressDialog().F())
            getProgressDialog().a(getActivity().f(), "progressDialogFragment");
    }

    /**
     * Cancels the task.
     */
    public void cancel() {
        LogBuilder l = new LogBuilder("canceling " + this);
        l.setLevel(LogBuilder.LogLevel.VERBOSE);
        l.print();
        // Set before loader.b so that a result arriving afterwards is routed to onCanceled. The
        // loader must already exist.
        this.canceled = true;
        loader.b();
    }

    protected void onCanceled(T result) {
        LogBuilder l = new LogBuilder("Task " + this.getClass().getName() + " was canceled");
        l.setLevel(LogBuilder.LogLevel.VERBOSE);
        l.print();
        if (showProgress) getProgressDialog().dismissSafely();
        if (goBackOnCancel && getActivity().f().c() > 0) {
            try {
                // Failures of this call are ignored so the loader below is still destroyed.
                getActivity().f().g();
            } catch (Exception ignored) {}
        }
        // Destroyed on cancel, whatever destroyAfterComplete says.
        destroyLoader();
    }

    /**
     * Runs the task with the given params.
     */
    public void executeAsync(A... params) {
        // A finished or canceled instance never runs again. Create a new task instead.
        if (isFinished()) return;
        loader = getLoaderManager().b(taskId, createArgs(), new TaskLoaderCallbacks<>(this, params));
    }

    /**
     * Delivers an already available result, otherwise runs the task with the given params.
     */
    public void executeCached(A... params) {
        if (isFinished()) return;
        TaskLoader<A, T> tl = (TaskLoader<A, T>) getLoaderManager().b(taskId);
        // Reuses the stored result of a loader with this taskId. Otherwise it starts one.
        if (tl != null && tl.hasResult) {
            onFinished((T) tl.result);
        } else {
            loader = getLoaderManager().a(taskId, createArgs(), new TaskLoaderCallbacks<>(this, params));
        }
    }

    public Context getContext() {
        // Valid only once a loader has been assigned.
        return loader.f();
    }

    public void updateMessage(final String msg) {
        // Off the main thread, the update is posted to the UI thread, and dropped when there is no
        // activity.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            getProgressDialog().setMessage(msg);
        } else {
            if (getActivity() != null) getActivity().runOnUiThread(()-> getProgressDialog().setMessage(msg));
        }
    }

    protected abstract T doInBackground(A... params);

    /**
     * Restores the arguments of a Bundle.
     */
    private void restoreState(Bundle args) {
        if (args == null) return;
        // Missing keys keep the current field values.
        this.destroyAfterComplete = args.getBoolean("destroyAfterComplete", destroyAfterComplete);
        this.cancelable = args.getBoolean("isCancelable", cancelable);
        this.goBackOnCancel = args.getBoolean("goBackOnCancel", goBackOnCancel);
    }

    /**
     * @return Itself for chaining.
     * @see #isCancelable()
     */
    public BackgroundTask setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * @return The activity of this task or NULL.
     */
    public androidx.fragment.app.d getActivity() {
        if (activity != null) return activity;
        if (getFragment() != null) return (activity = getFragment().d());
        androidx.fragment.app.d result;
        try {
            // Falls back to the loader's context and gives null when that is not such an activity.
            result = (androidx.fragment.app.d) getContext();
            return activity = result;
        } catch (ClassCastException ignored) {
            return null;
        }
    }

    /**
     * Loader which runs the task in the background and keeps its result.
     */
    private static class TaskLoader<A, T> extends androidx.loader.b.a_2<T> {
        protected BackgroundTask<A, T> task;
        protected A[] params;
        private T result;
        private boolean hasResult = false;

        public TaskLoader(Context context) {
            super(context);
            k();
        }

        @Override
        public void c(T data) {
            task.onCanceled(data);
        }

        protected void releaseResult(T data) {
        }

        @Override
        protected void m() {
            super.m();
            o();
            // Drops the stored result, so a later executeCached runs the task again.
            if (hasResult) {
                releaseResult(result);
                result = null;
                hasResult = false;
            }
        }

        @Override
        protected void n() {
            // The progress dialog is shown before any stored result is delivered.
            task.showProgressDialog();
            boolean canceled = t();

            if (canceled) {
                e();
            } else if (hasResult) {
                b(result);
            }
        }

        @Override
        public T x() {
            return task.doInBackground(params);
        }

        @Override
        public void b(T result) {
            // Stored before the base call, so hasResult is already true when the callbacks run.
            this.result = result;
            hasResult = true;
            super.b(result);
        }
    }

    /**
     * Carries the task and its params into the loader it creates.
     */
    private static class TaskLoaderCallbacks<A, T> implements androidx.loader.a.a_2.a_3<T> {
        BackgroundTask<A, T> task;
        A[] params;

        @SafeVarargs
        public TaskLoaderCallbacks(BackgroundTask<A, T> task, A... params) {
            this.task = task;
            this.params = params;
        }

        @Override
        public androidx.loader.b.b_2<T> a(int id, Bundle args) {
            LogBuilder l = new LogBuilder("creating loader of task " + task.getClass().getName());
            l.print();
            // The loader's context is the task's activity, which must not be null at this point.
            TaskLoader<A, T> tl = new TaskLoader<>(task.getActivity());
            tl.task = task;
            tl.params = params;
            tl.task.restoreState(args);
            return tl;
        }

        @Override
        public void a(androidx.loader.b.b_2<T> loader, T data) {
            // The delivering loader is recorded before onFinished, so getContext and destroyLoader
            // use it.
            task.loader = loader;
            task.onFinished(data);
        }

        @Override
        public void a(androidx.loader.b.b_2<T> loader) {
        }
    }

    /**
     * A progress dialog fragment which handles task cancelation and progress updating.
     */
    public static class ProgressDialogFragment extends androidx.fragment.app.b_2 {
        private BackgroundTask task;
        private CharSequence message;

        @Override
        public void P() {
            if (h0() != null && w()) {
                // detach the dialog's dismiss handling before the view is destroyed
                h0().setOnDismissListener(null);
                h0().setDismissMessage(null);
            }
            super.P();
        }

        @Override
        public void c(Bundle savedInstanceState) {
            super.c(savedInstanceState);
            j(false);
            h(true);
        }

        @Override
        public void e(Bundle outState) {
            super.e(outState);
            // Same key that n reads back from the saved state.
            outState.putCharSequence("message", ((ProgressDialog) h0()).getMessage());
        }

        public void dismissSafely() {
            try {
                // Either exception is swallowed, because onFinished and onCanceled call this
                // unconditionally.
                g0();
            } catch (NullPointerException | IllegalStateException ignored) { }
        }

        @Override
        public Dialog n(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(k());
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(R.string.dialog_progress_title);
            CharSequence message = k().getString(R.string.dialog_progress_defaultMessage);
            savedInstanceState = savedInstanceState != null ? savedInstanceState : i();
            // Precedence: a message set through setMessage, then "message" from saved state or
            // from i(), then the default text.
            message = this.message != null ? this.message : savedInstanceState != null && savedInstanceState
                    .containsKey("message") ? savedInstanceState.getCharSequence("message") : message;
            progressDialog.setMessage(message);
            if (task != null && task.isCancelable()) {
                // The listener here is empty. The real click handler is attached to the shown
                // dialog's button below.
                progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, k().getString(R.string.action_cancel),
                        (dialog, which)-> {

                        });
                progressDialog.setOnShowListener((dialog)-> {
                    (progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL)).setOnClickListener((v)-> {
                        setMessage(b(R.string.tasks_canceling));
                        task.cancel();
                        // Disabled after the first click, so cancel runs only once.
                        v.setEnabled(false);
                    });
                });
            }
            // The dialog can only be canceled through the button, and only when the task allows
            // it.
            progressDialog.setCancelable(false);
            return progressDialog;
        }

        @Override
        public void a(androidx.fragment.app.h fragmentManager, String s) {
            try {
                // An IllegalStateException while showing is ignored, and the dialog is then not
                // shown.
                super.a(fragmentManager, s);
            } catch (IllegalStateException ignored) {

            }
        }

        public void setMessage(CharSequence message) {
            this.message = message;
            if (K() && h0() != null) {
                ((ProgressDialog) h0()).setMessage(message);
            } else if (!F()) {
                // When the dialog is not live, the message is saved under the "message" key, which
                // n reads when the dialog is built.
                Bundle b = new Bundle();
                b.putCharSequence("message", message);
                try {
                    m(b);
                } catch (IllegalStateException ignored) {

                }
            }
        }
    }
}
