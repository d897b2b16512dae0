/*
 * Asks before a screen is dropped, showing the screen's name. It is placed and sized as the
 * version dialog is; OK and Cancel hand their button code (MainCallBack.OK_BUTTON or
 * CANCEL_BUTTON) to DropCallBack.dialogDropFinished.
 */
package org.veltelix.imageanimator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DropDialog extends DialogDisplayVersion {

	public static DropDialog newInstance(int width, String name) {

		Bundle args = new Bundle();
		args.putInt("width", width);
		args.putString("name", name);

		DropDialog fragment = new DropDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				((DropCallBack)getActivity()).dialogDropFinished(id);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				R.style.dialogstyle2);
		builder.setMessage(getString(R.string.drop_dialog_message,
				getArguments().getString("name")));
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);

		return builder.create();
	}
}
