/*
 * Builds an alert dialog from the title, message and button texts stored in its arguments, and
 * reports the user's answer to its target fragment. Both the single neutral button and cancelling
 * the dialog call getTargetFragment().onActivityResult with RESPONSE_CODE_NEGATIVE. Callers must
 * therefore call setTargetFragment before showing it.
 */
package nordadex.cloudio.droid100.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

import nordadex.cloudio.droid100.R;

public class ChoiceDialogFragment extends DialogFragment {

    private static final String HEADER_KEY = "header";
    private static final String MESSAGE_KEY = "message";
    private static final String POSITIVE_BUTTON_TEXT_KEY = "positive_button_text";
    private static final String NEGATIVE_BUTTON_TEXT_KEY = "negative_button_text";
    public static final int RESPONSE_CODE_POSITIVE = 0;
    public static final int RESPONSE_CODE_NEGATIVE = 1;

    /**
     * The texts are kept in the arguments Bundle, so they survive when the system recreates the
     * fragment.
     */
    public static ChoiceDialogFragment create(String header, String message, String positiveButtonText, String negativeButtonText) {

        ChoiceDialogFragment fragment = new ChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putString(HEADER_KEY, header);
        args.putString(MESSAGE_KEY, message);
        args.putString(POSITIVE_BUTTON_TEXT_KEY, positiveButtonText);
        args.putString(NEGATIVE_BUTTON_TEXT_KEY, negativeButtonText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);
        dismiss();
        // Cancelling, for example with Back, is reported the same way as pressing the button.
        getTargetFragment().onActivityResult(getTargetRequestCode(), RESPONSE_CODE_NEGATIVE, null);
    }

    public static ChoiceDialogFragment createOkDialog(Application application, String message) {

        // Fixed title and no positive text; "OK" becomes the label of the neutral button.
        return ChoiceDialogFragment.create("Cloudio", message, null, "OK");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        final String message = args.getString(MESSAGE_KEY);
        final String negativeButtonText = args.getString(NEGATIVE_BUTTON_TEXT_KEY);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.info_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The neutral button takes the text stored under the negative key.
        builder.setTitle(args.getString(HEADER_KEY))
                .setMessage(message)
                .setNeutralButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                        getTargetFragment().onActivityResult(getTargetRequestCode(), RESPONSE_CODE_NEGATIVE, null);
                    }
                });
        AlertDialog dialog = builder.create();

        return dialog;
    }

}
