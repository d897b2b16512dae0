/*
 * Shows a cancelable dialog built from the itemversion layout with a return button, placed near
 * the top left of the window and sized from a width passed to newInstance. The width travels in
 * the fragment arguments, is read into mWidth in onCreate and applied in onStart, once the dialog
 * exists; the button reports back through the host activity's MainCallBack.
 */
package org.veltelix.imageanimator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

public class DialogDisplayVersion extends DialogFragment {
		
	private static final String TAG = "DialogDisplayVersion" ;
    /**
     * Static, so every instance sees the width from the most recently created one; it defaults to
     * 1 if the argument is missing.
     */
    private static int mWidth;
	
    public static DialogDisplayVersion newInstance(int width) {
        
    	Bundle args = new Bundle();
        args.putInt("width",  width);
    	
        DialogDisplayVersion fragment = new DialogDisplayVersion();
        fragment.setArguments(args);
        return fragment;

    }

	private View itemView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		
		
		mWidth = getArguments().getInt("width", 1);
		
		setCancelable(true);
		
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();

        final Dialog d = getDialog();
		    
		// getDialog returns null when the fragment is not showing as a dialog, and then no layout
		// is applied.
		if(d == null)
		    return;
			
		//Move dialog window
		Window window = getDialog().getWindow();
		
		
		window.setGravity( Gravity.TOP | Gravity.LEFT );
		WindowManager.LayoutParams params = window.getAttributes();
		
		//Change the values to position within window
		params.x = 30;
		params.y = 400;		
		window.setAttributes(params);	
				
		Resources r = getResources();
		float density = r.getDisplayMetrics().density;
		
		//Width of 380 dip, limited to the screen width less 160
		int dialogWidth = (int)(380 * density);

		// Example: density 2 gives 760 px; with mWidth 800 the cap is 640, so 640 is used.
		if (dialogWidth > (mWidth - 160))
			dialogWidth = mWidth - 160;
		
	    d.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
	    	    		    
	}
					
	@Override	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		itemView = inflater.inflate(R.layout.itemversion,  null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 
				R.style.dialogstyle2);
		
		builder.setView(itemView);	
		
		//Return button
		builder.setNegativeButton(R.string.dialog_button_return, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
	
				dialogFinished();
			}		
		});
		
		return builder.create();
				
	}
	
	/**
	 * The host activity must implement MainCallBack, or this cast throws ClassCastException.
	 */
	private void dialogFinished(){
		
		((MainCallBack)getActivity()).dialogVersionFinished();
	}
}
