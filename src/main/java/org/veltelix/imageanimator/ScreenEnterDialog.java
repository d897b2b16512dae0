/*
 * Asks for the name of a new screen. It is placed and sized as the version dialog is; OK and
 * Cancel hand their button code (MainCallBack.OK_BUTTON or CANCEL_BUTTON) to
 * MainCallBack.dialogScreenFinished, which reads the name through getScreenValue.
 */
package org.veltelix.imageanimator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

public class ScreenEnterDialog extends DialogDisplayVersion {

	private EditText screenValue;

	public static ScreenEnterDialog newInstance(int width) {

		Bundle args = new Bundle();
		args.putInt("width", width);

		ScreenEnterDialog fragment = new ScreenEnterDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		screenValue = new EditText(getActivity());

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				((MainCallBack)getActivity()).dialogScreenFinished(id);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				R.style.dialogstyle2);
		builder.setTitle(R.string.screen_dialog_title);
		builder.setView(screenValue);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);

		return builder.create();
	}

	public String getScreenValue() {
		return screenValue.getText().toString();
	}
}
