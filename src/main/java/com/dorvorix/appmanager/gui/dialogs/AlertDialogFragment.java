package com.dorvorix.appmanager.gui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.os.ResultReceiver;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvorix.appmanager.DebugReporter;
import com.dorvorix.appmanager.LogBuilder;

import java.lang.reflect.Field;

/**
 * Dialog fragment configured through an arguments Bundle, with its click listeners stored as
 * Parcelable wrappers. Call setActivity first, then the setters, then show().
 */
public class AlertDialogFragment extends DialogFragment {
    protected String tag = AlertDialogFragment.class.getSimpleName();
    protected Bundle args;
    protected FragmentActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        args = getArguments();
    }

    /**
     * Sets the message to be displayed dialog. Use for special or more customizable use cases.
     * @param message The message of the dialog.
     * @return a builder to immediately call show().
     */
    public AlertDialogFragment setMessage(final CharSequence message){
        // Like every setter, this needs setActivity to have run first, since args is null on a new
        // instance.
        args.putCharSequence("message",message);
        return this;
    }

    /**
     * Sets the message to be displayed dialog. Use for special or more customizable use cases.
     * @param messageRes The resource from StringTable of the message of the dialog.
     * @return a builder to immediately call show().
     */
    public AlertDialogFragment setMessageRes(int messageRes){
        // The string is resolved immediately, so activity must already be set.
        return setMessage(activity.getString(messageRes));
    }

    /**
     * Sets the title to be displayed dialog. Use for special or more customizable use cases.
     * @param title The title of the dialog.
     * @return a builder to immediately call show().
     */
    public AlertDialogFragment setTitle(final CharSequence title){
        args.putCharSequence("title",title);
        return this;
    }

    /**
     * Sets the title to be displayed dialog. Use for special or more customizable use cases.
     * @param titleRes The resource from StringTable of the title of the dialog.
     * @return a builder to immediately call show().
     */
    public AlertDialogFragment setTitleRes(int titleRes){
        return setTitle(activity.getString(titleRes));
    }

    /**
     * Sets the neutral button of the dialog.
     * @param title The title of the button.
     * @param listener A parcelable listener
     * @return a builder to immediately call show().
     */
    public AlertDialogFragment setNeutralButton(final CharSequence title, final ClickListener listener){
        args.putCharSequence("neutralButtonText",title);
        // A null listener stores null under the key, and dispatchClick then does nothing for this
        // button.
        args.putParcelable("neutralButtonListener",wrapListener(listener));
        return this;
    }

    /**
     * Sets the neutral button of the dialog.
     * @param titleRes The resource from StringTable of the title of the button.
     * @param listener A parcelable listener
     * @return a builder to immediately call show().
     */
    public AlertDialogFragment setNeutralButtonRes(int titleRes, final ClickListener listener){
        return setNeutralButton(activity.getString(titleRes),listener);
    }

    /**
     * Sets the positive button of the dialog.
     * @param title The title of the button.
     * @param listener A parcelable listener
     * @return a builder to immediately call show().
     */
    public AlertDialogFragment setPositiveButton(final CharSequence title, final ClickListener listener){
        args.putCharSequence("positiveButtonText",title);
        args.putParcelable("positiveButtonListener",wrapListener(listener));
        return this;
    }

    /**
     * Sets the positive button of the dialog.
     * @param titleRes The resource from StringTable of the title of the button.
     * @param listener A parcelable listener
     * @return a builder to immediately call show().
     */
    public AlertDialogFragment setPositiveButtonRes(int titleRes, final ClickListener listener){
        return setPositiveButton(activity.getString(titleRes),listener);
    }

    /**
     * Sets the negative button of the dialog.
     * @param title The title of the button.
     * @param listener A parcelable listener
     * @return a builder to immediately call show().
     */
    public AlertDialogFragment setNegativeButton(final CharSequence title, final ClickListener listener){
        args.putCharSequence("negativeButtonText",title);
        args.putParcelable("negativeButtonListener",wrapListener(listener));
        return this;
    }

    /**
     * Sets the negative button of the dialog.
     * @param titleRes The resource from StringTable of the title of the button.
     * @param listener A parcelable listener
     * @return a builder to immediately call show().
     */
    public AlertDialogFragment setNegativeButtonRes(int titleRes, final ClickListener listener){
        return setNegativeButton(activity.getString(titleRes),listener);
    }

    /**
     * Sets click listeners etc and returns the builder appropriately configured.
     * @param builder the builder for properly set arguments and click listeners
     * @return the modified builder.
     */
    protected AlertDialog.Builder configureBuilder(AlertDialog.Builder builder){
        args = getArguments();
        activity = getActivity();
        if(args.containsKey("title"))
            builder.setTitle(args.getCharSequence("title"));
        if(args.containsKey("message"))
            builder.setMessage(args.getCharSequence("message"));
        if(args.containsKey("viewId"))
            builder.setView(getActivity().getLayoutInflater().inflate(args.getInt("viewId"),null));
        if(args.containsKey("positiveButtonText"))
            builder.setPositiveButton(args.getCharSequence("positiveButtonText"), (dialog,buttonId) ->
                    dispatchClick("positiveButtonListener",buttonId));

        if(args.containsKey("negativeButtonText"))
            builder.setNegativeButton(args.getCharSequence("negativeButtonText"), (dialog,buttonId) ->
                    dispatchClick("negativeButtonListener",buttonId));

        if(args.containsKey("neutralButtonText"))
            builder.setNeutralButton(args.getCharSequence("neutralButtonText"), (dialog,buttonId) ->
                    dispatchClick("neutralButtonListener",buttonId));

        if(args.containsKey("items"))
            builder.setItems(args.getStringArray("items"), (dialog, which) -> dispatchClick("itemClickListener",which));

        if(args.containsKey("multiChoiceItems")){
            builder.setMultiChoiceItems(args.getCharSequenceArray("multiChoiceItems"), args.getBooleanArray("checkedMultiChoiceItems"), (dialog, which, isChecked) -> {
            });
        }


        // Reached when a stored listener has some other Parcelable type, which the cast in
        // dispatchClick could not handle. Exceptions from dismiss() are swallowed so the builder is
        // still returned.
        if(
                (args.getParcelable("positiveButtonListener") != null && !(args.getParcelable("positiveButtonListener") instanceof ParcelableOnClickListener))
             || (args.getParcelable("negativeButtonListener") != null && !(args.getParcelable("negativeButtonListener") instanceof ParcelableOnClickListener))
             || (args.getParcelable("neutralButtonListener") != null  && !(args.getParcelable("neutralButtonListener") instanceof ParcelableOnClickListener))
             || (args.getParcelable("itemClickListener") != null && !(args.getParcelable("itemClickListener") instanceof ParcelableOnClickListener))
        ) {
            LogBuilder logBuilder = new LogBuilder("Forgot onClickListener. Needs to be dismissed.");
            logBuilder.setLevel(LogBuilder.LogLevel.VERBOSE);
            logBuilder.print();
            try {
                dismiss();
            }catch (NullPointerException|IllegalStateException ignored){
            }
        }
        return builder;
    }

    public AlertDialogFragment prepareArguments() {
        setArguments(args); //set arguments, actually.
        return this;
    }

    /**
     * Displays the dialog. Do _not_ use the public show method.
     * @return the dialog this builder built.
     */
    public AlertDialogFragment show(){
        // The show(FragmentManager, String) override below always throws, so the superclass version
        // is called directly.
        prepareArguments();

        try {
            super.show(activity.getSupportFragmentManager(), tag);
        }catch (IllegalStateException e){
            LogBuilder logBuilder = new LogBuilder("got IllegalStateException attempting to show dialog. trying to hack around.");
            logBuilder.setLevel(LogBuilder.LogLevel.WARN);
            logBuilder.setException(e);
            logBuilder.print();

            try {
                Class cls = DialogFragment.class;

                // If either field name is absent from the DialogFragment class at run time, the
                // exception is logged and reported, and the fragment is still added by the
                // transaction below.
                Field field = cls.getDeclaredField("mShownByMe");
                field.setAccessible(true);
                field.set(this,true);

                field = cls.getDeclaredField("mDismissed");
                field.setAccessible(true);
                field.set(this,false);
            } catch (Exception e1) {
                LogBuilder err = new LogBuilder("error showing dialog");
                err.setException(e1);
                err.setLevel(LogBuilder.LogLevel.ERROR);
                err.print();
                DebugReporter.reportException(new Throwable("Error attempting to do hacky AlertDialogFragment showing",e1));
            }

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(this,tag);
            transaction.commitAllowingStateLoss();
        }

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        configureBuilder(builder);

        Dialog dialog = builder.create();
        if(args.containsKey("gravity"))
            dialog.getWindow().getAttributes().gravity = args.getInt("gravity");
        dialog.setOnShowListener((dialog1 -> {
            if(dialog != null && dialog.findViewById(android.R.id.message) !=  null)
                ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance()); //be able to click hyperlinks in message bodies.
        }));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a ParcelableOnDismissListener is called. Any other value under this key is ignored.
        if(args.containsKey("onDismissListener")) {
            Parcelable listener = args.getParcelable("onDismissListener");
            if(listener != null && listener instanceof ParcelableOnDismissListener)
                ((ParcelableOnDismissListener) listener).onDismissed(this);
        }
    }

    /**
     * Sets up this fragment. Call this first.
     * @param activity the activity you use to get access to FragmentManager
     * @return this object for semantic use.
     */
    public AlertDialogFragment setActivity(FragmentActivity activity){
        // Replaces args with an empty Bundle, so calling this after any setter discards what those
        // setters stored.
        this.activity = activity;
        args = new Bundle();
        return this;
    }

    /**
     * Sets the view that is shown on the dialog.
     * @param viewId the id of the layout-file to be shown.
     * @return this object for semantic use.
     */
    public AlertDialogFragment setViewId(int viewId){
        args.putInt("viewId",viewId);
        return this;
    }

    /**
     * Not supported, use show() instead.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        throw new NoSuchMethodError("Please use AlertDialogFragment.show()!");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Wraps a listener to create an appropriate Parcelable listener.
     * @param listener the listener you have.
     * @return the wrapper.
     */
    protected ParcelableOnClickListener wrapListener(final ClickListener listener){
        // Passing null keeps the button or list without a callback; the key then holds null.
        if(listener == null)
            return null;

        // Extending ResultReceiver is what lets the wrapper be put into a Bundle.
        return new ParcelableOnClickListener()
        {
            @Override
            public void onClick(AlertDialogFragment fragment, int buttonId) {
                listener.onClick(fragment,buttonId);
            }
        };
    }

    /**
     * Dispatches a click-event on the button with the given buttonKey contained in args.
     * @param buttonKey the key containing the listener.
     * @param buttonId the id of the button received by the library.
     */
    protected void dispatchClick(String buttonKey, int buttonId){
        // A null entry is skipped. A value of any other Parcelable type makes this cast throw
        // ClassCastException.
        ParcelableOnClickListener listener = (ParcelableOnClickListener) getArguments().getParcelable(buttonKey);
        if(listener != null) {
            listener.onClick(this, buttonId);
        }
    }

    public interface ClickListener {
        /**
         * @param builder the builder that created this dialog. Contains useful extend functionality.
         * @param buttonId the id of the button that was clicked (or the list-item or similar). Usually corresponds to the types received in DialogInterface, like DialogInterface.BUTTON_POSITIVE
         */
        public void onClick(AlertDialogFragment builder, int buttonId);
    }

    public interface Dismissable {}

    public static abstract class ParcelableOnClickListener extends ResultReceiver implements ClickListener {
        /**
         * Instances read back from a parcel come from ResultReceiver's creator, so they are not
         * instances of this class. The instanceof checks in configureBuilder and onDismiss then do
         * not accept them.
         */
        public final static Parcelable.Creator<ResultReceiver> CREATOR = ResultReceiver.CREATOR;

        @SuppressLint("RestrictedApi")
        ParcelableOnClickListener(){
            super(null);
        }

        /**
         * @param builder the builder that created this dialog. Contains useful extend functionality.
         * @param buttonId the id of the button that was clicked (or the list-item or similar). Usually corresponds to the types received in DialogInterface, like DialogInterface.BUTTON_POSITIVE
         */
        @Override
        public abstract void onClick(AlertDialogFragment builder, int buttonId);
    }

    public static abstract class ParcelableOnDismissListener extends ResultReceiver implements Dismissable {
        public final static Parcelable.Creator<ResultReceiver> CREATOR = ResultReceiver.CREATOR;

        @SuppressLint("RestrictedApi")
        ParcelableOnDismissListener(){
            super(null);
        }

        /**
         * @param dialog the builder that created this dialog. Contains useful extend functionality.
         */
        public abstract void onDismissed(AlertDialogFragment dialog);
    }

    /**
     * Sets the items on the dialog, which can be selected. The listener is used as the onItemclickListener.
     * @param items the array of (CharSequences) that will be chosen from.
     * @param listener The listener that is called when the individual, if any, is pressed.
     * @return this object for semantic use.
     */
    public AlertDialogFragment setItems(String[] items, ClickListener listener){
        // setItems and setMultiChoiceItems share the "itemClickListener" key, so whichever runs
        // last sets the listener.
        args.putStringArray("items",items);
        args.putParcelable("itemClickListener",wrapListener(listener));
        return this;
    }

    /**
     *
     * @param items Array of items to be displayed as checkboxes.
     * @param checkedItems the boolean-array matching the states of the check-mark of each item.
     * @param listener a listener stored as the item click listener.
     * @return the builder to immediately display the dialog.
     */
    public AlertDialogFragment setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, ClickListener listener){
        args.putCharSequenceArray("multiChoiceItems",items);
        args.putBooleanArray("checkedMultiChoiceItems",checkedItems);
        args.putParcelable("itemClickListener",wrapListener(listener));
        return this;
    }
}
