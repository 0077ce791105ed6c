/*
 * Wraps an Android Dialog built from one outer layout that holds the positive and negative
 * buttons, into whose frame the constructor inflates one of three inner layouts chosen by an int
 * type. Which views exist depends on that type: message only for types 0 and 1, edit text only for
 * 2, list only for 3, progress bar for 2 and 3, and title for all three, with the rest left null.
 * After construction, callers wire behaviour with setNegativeAsCancel and setKeyListener and then
 * call show. Both of those may finish the hosting context, so it must be an Activity.
 */
package in.quasafen.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.quasafen.R;

@SuppressLint("SetJavaScriptEnabled")
public class CustomDialogView {
    public static final int TYPE_NORMAL_OUTSIDE_TOUCH_CANCEL = 0;
    public static final int TYPE_NORMAL_NO_OUTSIDE_TOUCH = 1;
    public static final int TYPE_NORMAL_NO_OUTSIDE_TOUCH_WITH_EDIT_TEXT = 2;
    public static final int TYPE_NORMAL_NO_OUTSIDE_TOUCH_WITH_LIST_VIEW = 3;

    /**
     * Passed to setNegativeAsCancel, not to the constructor. It makes the negative button only
     * cancel the dialog instead of also finishing the Activity.
     */
    public static final int TYPE_CANCEL_NO_EXIT = 99;

    private TextView title, message;
    private Button positive, negative;

    private EditText editText;
    private ProgressBar progressBar;
    private ListView listview;

    private Dialog dialog;
	private FrameLayout rootInflate;

    /**
     * Kept so the button and key handlers can cast it to Activity and finish it.
     */
    Context context;

    public CustomDialogView(Context context, int type) {
        dialog = new Dialog(context, R.style.AppTheme_Dialog);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Outer layout with the two buttons and the frame that each type fills with its own inner
        // layout.
        View contentView = inflater.inflate(R.layout.object_dialog, null);
        positive = (Button) contentView.findViewById(R.id.dialog_positive);
        negative = (Button) contentView.findViewById(R.id.dialog_negative);
        
        switch (type) {
        	case TYPE_NORMAL_OUTSIDE_TOUCH_CANCEL:
                dialog.setCanceledOnTouchOutside(true);
                // falls through to share the basic layout
            case TYPE_NORMAL_NO_OUTSIDE_TOUCH:
                View internalView = inflater.inflate(R.layout.include_basic_dialog, null);
                message = (TextView) internalView.findViewById(R.id.dialog_message);
                title = (TextView) internalView.findViewById(R.id.dialog_title);
        		FrameLayout frameLayout = ((FrameLayout) contentView.findViewById(R.id.dialog_inflate_frame_layout));
                frameLayout.addView(internalView);
        		// Types 0 and 1 both reach this line, so it yields true for 0 and false for 1. It
        		// overrides the call made before the fall-through.
        		dialog.setCanceledOnTouchOutside(type == TYPE_NORMAL_OUTSIDE_TOUCH_CANCEL);
        		break;
            case TYPE_NORMAL_NO_OUTSIDE_TOUCH_WITH_EDIT_TEXT:
                View internalViewEditText = inflater.inflate(R.layout.include_basic_dialog_edit_text, null);
                editText = (EditText) internalViewEditText.findViewById(R.id.dialog_edit_text);
                title = (TextView) internalViewEditText.findViewById(R.id.dialog_title);
                progressBar = (ProgressBar) internalViewEditText.findViewById(R.id.dialog_progress_bar);
                FrameLayout frameLayoutEditText = ((FrameLayout) contentView.findViewById(R.id.dialog_inflate_frame_layout));
                frameLayoutEditText.addView(internalViewEditText);
                dialog.setCanceledOnTouchOutside(false);

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Positive is enabled only while the field holds text; typing "ab" enables
                        // it, and deleting both characters disables it. Before the first edit it
                        // keeps the state the layout gives it. The positive field is read at each
                        // change, so a later setPositive redirects this to the new button.
                        positive.setEnabled(s.length() != 0);
                    }
                });
                break;

            case TYPE_NORMAL_NO_OUTSIDE_TOUCH_WITH_LIST_VIEW:
                View internalViewList = inflater.inflate(R.layout.include_basic_dialog_list_view, null);
                listview = (ListView) internalViewList.findViewById(R.id.list_view);

                // keep the list scrollable inside the dialog
                listview.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Stops parent views from intercepting the rest of this gesture. Returning
                        // false still leaves the event to the ListView's own handling.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });

                title = (TextView) internalViewList.findViewById(R.id.dialog_title);
                progressBar = (ProgressBar) internalViewList.findViewById(R.id.dialog_progress_bar);
                FrameLayout frameLayoutList = ((FrameLayout) contentView.findViewById(R.id.dialog_inflate_frame_layout));
                frameLayoutList.addView(internalViewList);
                dialog.setCanceledOnTouchOutside(false);
                break;

		// Any other type leaves the frame empty and title, message and every other inner view
		// null.
		default:
			break;
		}
        
        // Set only after the inner view is in the frame, so the dialog gets the finished view
        // tree.
        dialog.setContentView(contentView);
    }

    public void show() {
        dialog.show();
    }

    /**
     * Any value other than TYPE_CANCEL_NO_EXIT makes the negative button cancel the dialog and
     * also finish the Activity.
     */
    public void setNegativeAsCancel(final int type) {
        negative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
		        if (type == TYPE_CANCEL_NO_EXIT) {
		        	dialog.cancel();		        	
		        } else {
		        	// Clearing the dismiss listener first keeps it from running on this cancel,
		        	// and it stays cleared for the rest of the dialog's life.
		        	dialog.setOnDismissListener(null);
		        	dialog.cancel();		        	
		        	((Activity) context).finish();
		        }
            }
        });
    }
    
    public void setKeyListener() {
    	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {	    		
				// Here dialog is the DialogInterface parameter, not the field. It matches on key
				// code alone, whatever the action, and returns true to consume the event.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH 
						|| event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
	        		dialog.cancel();
		        	((Activity) context).finish();
					return true;
				} 
				return false;
			}
		});
    }
    
    /**
     * Guarded so that calling it on a dialog never shown, or already dismissed, does nothing.
     */
    public final void dismiss() {
        if (dialog.isShowing()) {
        	dialog.dismiss();
        }
    }

	public Button getNegative() {
		return negative;
	}

	/**
	 * Replaces the field only. A click listener set earlier by setNegativeAsCancel stays on the
	 * old button.
	 */
	public void setNegative(Button negative) {
		this.negative = negative;
	}

	public TextView getTitle() {
		return title;
	}

	public void setTitle(TextView title) {
		this.title = title;
	}

	public Button getPositive() {
		return positive;
	}

	public void setPositive(Button positive) {
		this.positive = positive;
	}

	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * The views made by the constructor stay in the old dialog, while show, dismiss and
	 * setKeyListener then act on the new one.
	 */
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public TextView getMessage() {
		return message;
	}

	public void setMessage(TextView message) {
		this.message = message;
	}

    public EditText getEditText() {
        return editText;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Null unless the object was built with TYPE_NORMAL_NO_OUTSIDE_TOUCH_WITH_LIST_VIEW.
     */
    public ListView getListview() {
        return listview;
    }
}
