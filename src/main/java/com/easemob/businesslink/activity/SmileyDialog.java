/*
 * Shows a grid of 35 smiley buttons and appends the chosen bracketed code, turned into styled text
 * by SmileUtils.getSmiledText, to the caller's Editable, then closes. onStart sets the layout and
 * wires every button to this dialog, and onClick maps each button id to one code.
 */
package com.easemob.businesslink.activity;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.ImageButton;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.SmileUtils;

public class SmileyDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * The caller's text, changed in place; the dialog keeps no text of its own.
	 */
	private Editable edit;
	
	public SmileyDialog(Context context,Editable edit){
		super(context);
		this.edit = edit;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Set in onStart rather than onCreate, so the layout and listeners are applied again each
		// time the dialog starts.
		setContentView(R.layout.smiley_dialog1);
		//responding to events when clicking on the button
        for (int i = 0; i < 35; i++) {
        	 // Relies on btn_ee1 through btn_ee35 having consecutive ids, so i from 0 to 34
        	 // reaches btn_ee1 + 34, which is btn_ee35.
        	 ImageButton btn = (ImageButton) findViewById(R.id.btn_ee1 + i);
        	 btn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each branch appends exactly one code; for example btn_ee2 appends "[:D]" as the text
		// getSmiledText returns.
		if ( id == R.id.btn_ee1) {
			edit.append(SmileUtils.getSmiledText(getContext(), "[):]"));
	    } else if ( id == R.id.btn_ee2) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[:D]"));
	    } else if ( id == R.id.btn_ee3) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[;)]"));
	    } else if ( id == R.id.btn_ee4) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[:-o]"));
        } else if ( id == R.id.btn_ee5) {
        	edit.append(SmileUtils.getSmiledText(getContext(), "[:p]"));
        } else if ( id == R.id.btn_ee6) {
        	edit.append(SmileUtils.getSmiledText(getContext(), "[(H)]"));   	
        } else if ( id == R.id.btn_ee7) {
        	edit.append(SmileUtils.getSmiledText(getContext(), "[:@]"));
        } else if ( id == R.id.btn_ee8) {
        	edit.append(SmileUtils.getSmiledText(getContext(), "[:s]"));
        } else if ( id == R.id.btn_ee9) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[:$]"));
        } else if ( id == R.id.btn_ee10) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[:(]"));
        } else if ( id == R.id.btn_ee11) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[:'(]"));
        } else if ( id == R.id.btn_ee12) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[:|]"));
        } else if ( id == R.id.btn_ee13) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[(a)]"));
        } else if ( id == R.id.btn_ee14) {
        	edit.append(SmileUtils.getSmiledText(getContext(), "[8o|]"));
        } else if ( id == R.id.btn_ee15) {
        	edit.append(SmileUtils.getSmiledText(getContext(), "[8-|]"));
        } else if ( id == R.id.btn_ee16) {
        	edit.append(SmileUtils.getSmiledText(getContext(), "[+o(]"));
        } else if ( id == R.id.btn_ee17) {
        	edit.append(SmileUtils.getSmiledText(getContext(), "[<o)]"));
        } else if ( id == R.id.btn_ee18) {
        	edit.append(SmileUtils.getSmiledText(getContext(), "[|-)]"));
        } else if ( id == R.id.btn_ee19) {
        	edit.append(SmileUtils.getSmiledText(getContext(), "[*-)]"));
        } else if ( id == R.id.btn_ee20) {
        	edit.append(SmileUtils.getSmiledText(getContext(), "[:-#]"));
	    } else if ( id == R.id.btn_ee21) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[:-*]"));
	    } else if ( id == R.id.btn_ee22) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[^o)]"));
	    } else if ( id == R.id.btn_ee23) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[8-)]"));
	    } else if ( id == R.id.btn_ee24) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[(|)]"));
	    } else if ( id == R.id.btn_ee25) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[(u)]"));
	    } else if ( id == R.id.btn_ee26) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[(S)]"));
	    } else if ( id == R.id.btn_ee27) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[(*)]"));
	    } else if ( id == R.id.btn_ee28) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[(#)]"));
	    } else if ( id == R.id.btn_ee29) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[(R)]"));
	    } else if ( id == R.id.btn_ee30) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[({)]"));
	    } else if ( id == R.id.btn_ee31) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[(})]"));
	    } else if ( id == R.id.btn_ee32) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[(k)]"));
	    } else if ( id == R.id.btn_ee33) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[(F)]"));
	    } else if ( id == R.id.btn_ee34) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[(W)]"));
	    } else if ( id == R.id.btn_ee35) {
	    	edit.append(SmileUtils.getSmiledText(getContext(), "[(D)]"));
	    }

		// Closes after any click, including one whose id matches no branch, which appends nothing.
		dismiss();
	}

}
