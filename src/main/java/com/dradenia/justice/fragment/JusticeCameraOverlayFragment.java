/*
 * Gives the scan camera a Justice overlay with three buttons. The info button fades an info panel
 * in or out, the okay button fades it out, and the exit button closes the host activity. All three
 * handlers look up the panel through getView() and decide what to do from its current alpha, so
 * the panel's opacity is the only state they share. Fades take 200 ms.
 */
package com.dradenia.justice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dradenia.justice.R;
import com.dradenia.syndeca.fragment.CameraOverlayFragment;
import com.dradenia.syndeca.util.Logger;

public class JusticeCameraOverlayFragment extends CameraOverlayFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(getClass().getSimpleName(), "onCreate");
        if (savedInstanceState == null) {
            Bundle args = getArguments();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        Logger.d(getClass().getSimpleName(), "onCreateView");
        View v = inflater.inflate(R.layout.fragment_scan_overlay_justice, container, false);
        // These listeners are wired on each onCreateView, so they are bound to the view that is
        // currently inflated.
        Button infoButton = (Button) v.findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View v) {
	    			didClickInfoButton();
	    		}
        });
        Button okayButton = (Button) v.findViewById(R.id.info_okay_button);
        okayButton.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View v) {
    			didClickInfoOkayButton();
	    		}
        });
        Button exitButton = (Button) v.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View v) {
    			didClickExitButton();
	    		}
        });
        return v;
    }
    
    private void didClickExitButton() {
    	// finish() ends the whole host activity, not only this fragment.
    	getActivity().finish();
	}

	private void didClickInfoOkayButton() {
		// getView() is non-null here because clicks can only arrive while the inflated view
		// exists.
		RelativeLayout infoLayout = (RelativeLayout)this.getView().findViewById(R.id.info_layout);
		// Compares against exactly 1.0, so a tap during a fade-in that is still running does
		// nothing; the panel only hides once it is fully shown.
		if(infoLayout.getAlpha() == 1.0f){
			// A ViewPropertyAnimator starts on its own on the next frame, so no start() call is
			// needed.
			infoLayout.animate().alpha(0.0f).setDuration(200);
		}
	}
    private void didClickInfoButton() {
		RelativeLayout infoLayout = (RelativeLayout)this.getView().findViewById(R.id.info_layout);
		float currentAlpha = infoLayout.getAlpha();
		// Any alpha below 1 counts as hidden. For example, a tap at 0.4 during a fade-out reverses
		// it and fades the panel back in.
		if(currentAlpha < 1.0f){
			infoLayout.animate().alpha(1.0f).setDuration(200);
		}else{
			infoLayout.animate().alpha(0.0f).setDuration(200);
		}
	}

}
