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
 * of your subclass and use {@link #startLoader(Object[])} to run the task. Optionally, use
 * {@link #setDestroyAfterComplete(boolean)} to have the loader destroyed after completion, or monitor the progress by
 * calling {@link #getProgressDialog()}.
 *
 * <h2>Caching</h2>
 * Use {@link #execute(Object[])} to deliver an already available result instead of running the task again.
 */
public abstract class BackgroundTask<A, T> {
    /**
     * Runs doInBackground in a loader keyed by taskId, and shows a progress dialog fragment tagged
     * "progressDialogFragment".
     */
    protected androidx.fragment.app.Fragment fragment;
    protected androidx.fragment.app.FragmentActivity activity;
    protected androidx.loader.content.Loader<T> loader;
    protected int taskId;
    protected boolean destroyAfterComplete = false;
    protected boolean cancelable = true;
    protected boolean goBackOnCancel = true;
    protected boolean canceled = false;
    protected boolean showProgress = true;
    protected ProgressDialogFragment progressFragment;

    public BackgroundTask(final androidx.fragment.app.Fragment caller) {
        this(caller, 0);
    }

    public BackgroundTask(final androidx.fragment.app.Fragment caller, int id) {
        this(caller.getActivity(), id);
        // Replaces the id from the delegated constructor, so the key uses the fragment's class.
        // Same caller class, task class and id means same loader. The sum may overflow and wrap.
        this.taskId = caller.getClass().getName().hashCode() + this.getClass().getName().hashCode() + id;
        fragment = caller;
    }

    public BackgroundTask(final androidx.fragment.app.FragmentActivity caller) {
        this(caller, 0);
    }
    public BackgroundTask(final androidx.fragment.app.FragmentActivity caller, int id) {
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
    private androidx.loader.app.LoaderManager getLoaderManager() {
        return getActivity() != null ? getActivity().getSupportLoaderManager() :
                getFragment() != null ? getFragment().getLoaderManager() : null;
    }

    private void destroyLoader() {
        // Any exception, a still-null loader included, is ignored, so destroying is best effort.
        try {
            if (getLoaderManager() != null) {
                LogBuilder l = new LogBuilder("Destroying loader of task " + this.getClass().getName());
                l.setLevel(LogBuilder.LogLevel.VERBOSE);
                l.print();
                getLoaderManager().destroyLoader(loader.getId());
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
        if (isCanceled()) {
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
    public androidx.fragment.app.Fragment getFragment() {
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
                .getSupportFragmentManager().findFragmentByTag("progressDialogFragment");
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

    public boolean isCanceled() {
        return canceled || (loader != null && ((androidx.loader.content.AsyncTaskLoader<T>) loader).isLoadInBackgroundCanceled());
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
        if (showProgress && !getProgressDialog().isAdded())
            getProgressDialog().show(getActivity().getSupportFragmentManager(), "progressDialogFragment");
    }

    /**
     * Cancels the task.
     */
    public void cancel() {
        LogBuilder l = new LogBuilder("canceling " + this);
        l.setLevel(LogBuilder.LogLevel.VERBOSE);
        l.print();
        // Set before cancelLoad so that a result arriving afterwards is routed to onCanceled. The
        // loader must already exist.
        this.canceled = true;
        loader.cancelLoad();
    }

    protected void onCanceled(T result) {
        LogBuilder l = new LogBuilder("Task " + this.getClass().getName() + " was canceled");
        l.setLevel(LogBuilder.LogLevel.VERBOSE);
        l.print();
        if (showProgress) getProgressDialog().dismissSafely();
        if (goBackOnCancel && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            try {
                // Failures of this call are ignored so the loader below is still destroyed.
                getActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ignored) {}
        }
        // Destroyed on cancel, whatever destroyAfterComplete says.
        destroyLoader();
    }

    /**
     * Runs the task with the given params.
     */
    public void startLoader(A... params) {
        // A canceled instance never runs again. Create a new task instead.
        if (isCanceled()) return;
        loader = getLoaderManager().restartLoader(taskId, createArgs(), new TaskLoaderCallbacks<>(this, params));
    }

    /**
     * Delivers an already available result, otherwise runs the task with the given params.
     */
    public void execute(A... params) {
        if (isCanceled()) return;
        TaskLoader<A, T> tl = (TaskLoader<A, T>) getLoaderManager().getLoader(taskId);
        // Reuses the stored result of a loader with this taskId. Otherwise it starts one.
        if (tl != null && tl.hasResult) {
            loader = tl;
            onFinished((T) tl.result);
        } else {
            loader = getLoaderManager().initLoader(taskId, createArgs(), new TaskLoaderCallbacks<>(this, params));
        }
    }

    public Context getContext() {
        // Valid only once a loader has been assigned.
        return loader.getContext();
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
    public androidx.fragment.app.FragmentActivity getActivity() {
        if (activity != null) return activity;
        if (getFragment() != null) return (activity = getFragment().getActivity());
        androidx.fragment.app.FragmentActivity result;
        try {
            // Falls back to the loader's context and gives null when that is not such an activity.
            result = (androidx.fragment.app.FragmentActivity) getContext();
            return activity = result;
        } catch (ClassCastException ignored) {
            return null;
        }
    }

    /**
     * Loader which runs the task in the background and keeps its result.
     */
    private static class TaskLoader<A, T> extends androidx.loader.content.AsyncTaskLoader<T> {
        protected BackgroundTask<A, T> task;
        protected A[] params;
        private T result;
        private boolean hasResult = false;

        public TaskLoader(Context context) {
            super(context);
            onContentChanged();
        }

        @Override
        public void onCanceled(T data) {
            task.onCanceled(data);
        }

        protected void releaseResult(T data) {
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            // Drops the stored result, so a later execute runs the task again.
            if (hasResult) {
                releaseResult(result);
                result = null;
                hasResult = false;
            }
        }

        @Override
        protected void onStartLoading() {
            // The progress dialog is shown before any stored result is delivered.
            task.showProgressDialog();
            if (takeContentChanged()) {
                forceLoad();
            } else if (hasResult) {
                deliverResult(result);
            }
        }

        @Override
        public T loadInBackground() {
            return task.doInBackground(params);
        }

        @Override
        public void deliverResult(T result) {
            // Stored before the base call, so hasResult is already true when the callbacks run.
            this.result = result;
            hasResult = true;
            super.deliverResult(result);
        }
    }

    /**
     * Carries the task and its params into the loader it creates.
     */
    private static class TaskLoaderCallbacks<A, T> implements androidx.loader.app.LoaderManager.LoaderCallbacks<T> {
        BackgroundTask<A, T> task;
        A[] params;

        @SafeVarargs
        public TaskLoaderCallbacks(BackgroundTask<A, T> task, A... params) {
            this.task = task;
            this.params = params;
        }

        @Override
        public androidx.loader.content.Loader<T> onCreateLoader(int id, Bundle args) {
            LogBuilder l = new LogBuilder("creating loader of task " + task.getClass().getName());
            l.print();
            // The loader's context is the task's activity, which must not be null at this point.
            TaskLoader<A, T> tl = new TaskLoader<>(task.getActivity());
            tl.task = task;
            tl.params = params;
            task.loader = tl;
            tl.task.restoreState(args);
            return tl;
        }

        @Override
        public void onLoadFinished(androidx.loader.content.Loader<T> loader, T data) {
            // The delivering loader is recorded before onFinished, so getContext and destroyLoader
            // use it.
            task.loader = loader;
            task.onFinished(data);
        }

        @Override
        public void onLoaderReset(androidx.loader.content.Loader<T> loader) {
        }
    }

    /**
     * A progress dialog fragment which handles task cancelation and progress updating.
     */
    public static class ProgressDialogFragment extends androidx.fragment.app.DialogFragment {
        private BackgroundTask task;
        private CharSequence message;

        @Override
        public void onDestroyView() {
            if (getDialog() != null && getRetainInstance()) {
                // detach the dialog's dismiss handling before the view is destroyed
                getDialog().setOnDismissListener(null);
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(false);
            setRetainInstance(true);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Same key that onCreateDialog reads back from the saved state.
            outState.putCharSequence("message", ((ProgressDialog) getDialog()).getMessage());
        }

        public void dismissSafely() {
            try {
                // Either exception is swallowed, because onFinished and onCanceled call this
                // unconditionally.
                dismiss();
            } catch (NullPointerException | IllegalStateException ignored) { }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(R.string.dialog_progress_title);
            CharSequence message = getContext().getString(R.string.dialog_progress_defaultMessage);
            savedInstanceState = savedInstanceState != null ? savedInstanceState : getArguments();
            // Precedence: a message set through setMessage, then "message" from saved state or
            // from getArguments(), then the default text.
            message = this.message != null ? this.message : savedInstanceState != null && savedInstanceState
                    .containsKey("message") ? savedInstanceState.getCharSequence("message") : message;
            progressDialog.setMessage(message);
            if (task != null && task.isCancelable()) {
                // The listener here is empty. The real click handler is attached to the shown
                // dialog's button below.
                progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.action_cancel),
                        (dialog, which)-> {

                        });
                progressDialog.setOnShowListener((dialog)-> {
                    (progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL)).setOnClickListener((v)-> {
                        setMessage(getString(R.string.tasks_canceling));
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
        public void show(androidx.fragment.app.FragmentManager fragmentManager, String s) {
            try {
                // An IllegalStateException while showing is ignored, and the dialog is then not
                // shown.
                super.show(fragmentManager, s);
            } catch (IllegalStateException ignored) {

            }
        }

        public void setMessage(CharSequence message) {
            this.message = message;
            if (isResumed() && getDialog() != null) {
                ((ProgressDialog) getDialog()).setMessage(message);
            } else if (!isAdded()) {
                // When the dialog is not live, the message is saved under the "message" key, which
                // onCreateDialog reads when the dialog is built.
                Bundle b = new Bundle();
                b.putCharSequence("message", message);
                try {
                    setArguments(b);
                } catch (IllegalStateException ignored) {

                }
            }
        }
    }
}
