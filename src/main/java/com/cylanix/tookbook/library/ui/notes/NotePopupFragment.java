/*
 * Shows one note as a popup over the reading view, placed near the last touch point in the host's
 * web view. Its arguments give the note's time in milliseconds and its text, which fill the date
 * label and the comment box. The edit, close and share buttons each hand off to ReadBookActivity,
 * and delete first asks for confirmation. The host must be a ReadBookActivity, which every click
 * handler and the placement code cast to, and it must implement Callbacks, which onAttach
 * enforces.
 */
package com.cylanix.tookbook.library.ui.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ui.ReadBookActivity;
import com.cylanix.tookbook.library.util.JavaScriptFunctions;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotePopupFragment extends Fragment {
    public static final String TAG = "NotePopup";
    
    private JavaScriptFunctions javaScriptFunctions = new JavaScriptFunctions();
    
	RelativeLayout noteCommentLayout;
	RelativeLayout triangleBottom;
	RelativeLayout triangleTop;
	
	String noteText;
	TextView noteDate;
	EditText noteComment;
	ImageView noteEdit;
	ImageView noteShare;
	ImageView noteClose;
	ImageView noteDelete;
	long date;
	
	private Callbacks mCallbacks;

	
    /**
     * Has no methods, but onAttach still rejects any host activity that does not implement it.
     */
    public interface Callbacks {
    }
    
	/**
	 * Needs arguments holding "date" and "noteText": without any arguments, getArguments() returns
	 * null and the first read throws.
	 */
	@Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_note_popup, container, false);
        // These are the params made for the container during inflation; the margins are set below
        // and reapplied before returning.
        MarginLayoutParams p = (MarginLayoutParams) rootView.getLayoutParams();
        
        Log.w("onCreateView","onCreateView");
        
        date = getArguments().getLong("date");
        noteText = getArguments().getString("noteText");
        
        noteDate = (TextView) rootView.findViewById(R.id.noteDate);
        noteComment = (EditText) rootView.findViewById(R.id.noteComment);
        noteEdit = (ImageView) rootView.findViewById(R.id.noteEdit);
        noteClose = (ImageView) rootView.findViewById(R.id.noteClose);
        noteShare = (ImageView) rootView.findViewById(R.id.noteShare);
        noteDelete = (ImageView) rootView.findViewById(R.id.noteDelete);
        
        // Passes the comment box's current text, including any edits typed into it, to the host's
        // showNoteFragment.
        noteEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((ReadBookActivity) getActivity()).showNoteFragment(noteComment.getText().toString(), true, false);
			}
        });
        
        noteClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((ReadBookActivity) getActivity()).hideNoteFragment();
			}
        });
        
        noteShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((ReadBookActivity) getActivity()).onShareNote();
			}
        });
        
        noteDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteNoteDialog();
			}
        });
        
        Date datum = new Date(date);
        // Formats with a 12-hour clock plus an AM/PM marker, so 2:05 in the afternoon shows as
        // "02:05" followed by the marker.
        Format formatter = new SimpleDateFormat("dd/MM/yyyy - hh:mm aa");
        final String dateString = formatter.format(datum);
        
		noteDate.setText(dateString);
		noteComment.setText(noteText);
		
		noteCommentLayout = (RelativeLayout) rootView.findViewById(R.id.noteCommentLayout);
		// The empty listener makes the layout clickable, so taps on the comment area are consumed
		// here and do not reach the views beneath it.
		noteCommentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
        });
		
		triangleBottom = (RelativeLayout) rootView.findViewById(R.id.triangleBottom);
		// Turns the bottom pointer upside down so that it points down toward the touch point when
		// the popup sits above it.
		triangleBottom.setRotation(180);
		triangleTop = (RelativeLayout) rootView.findViewById(R.id.triangleTop);
		
		int width = ((ReadBookActivity)getActivity()).getWebviewWidth();
		int height = ((ReadBookActivity)getActivity()).getWebviewHeight();
		int lastX = ((ReadBookActivity)getActivity()).getLastTouchedX();
		int lastY = ((ReadBookActivity)getActivity()).getLastTouchedY();
		
		// Fixed popup size used only for placement, in the same units as the touch coordinates and
		// web view width.
		int noteHeight = 540;
		int noteWidth = 300;
		
		// With room above the touch point (lastY > 540), the popup goes above it with the bottom
		// pointer; otherwise it goes below with the top pointer.
		if(lastY>noteHeight){
			triangleTop.setVisibility(View.GONE);
			
			// Near the right edge it shifts left by 1.5 popup widths: with width 1080 and lastX
			// 900, 900 > 780 gives margin 450, and a negative result becomes 20. For lastX 500 it
			// is centred: 500 - 150 = 350.
			if(lastX>width-noteWidth){
				int margin = lastX - (int) (noteWidth*1.5);
				p.leftMargin = margin<0? 20:margin;
			}else if(lastX<(noteWidth/2)){
				p.leftMargin = 20;
			}else{
				p.leftMargin = lastX-(noteWidth/2);
			}
			// For lastY 800 the top margin is 800 - 540 - 20 = 240, leaving a 20-unit gap above
			// the touch point.
			p.topMargin=lastY-noteHeight-20;
		}else{
			triangleBottom.setVisibility(View.GONE);
			
			if(lastX>width-noteWidth){
				int margin = lastX - (int) (noteWidth*1.5);
				p.leftMargin = margin<0? 20:margin;
			}else if(lastX<(noteWidth/2)){
				p.leftMargin = 20;
			}else{
				p.leftMargin = lastX-(noteWidth/2);
			}
			p.topMargin=lastY+20;
		}
		
		rootView.setLayoutParams(p);
		
		return rootView;
	}
	
	public void showDeleteNoteDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	    alert.setMessage(R.string.dialog_delete_note_popup);

	    // Deletes the note before hiding the popup.
	    alert.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				((ReadBookActivity)getActivity()).deleteNote();
				((ReadBookActivity)getActivity()).hideNoteFragment();
			}
	    });

	    alert.setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		//dismiss dialog
	    	}
	    });
	    alert.show();
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}
	
    /**
     * Stands in for the host after detach, so mCallbacks is never left null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
	    };
    
}
