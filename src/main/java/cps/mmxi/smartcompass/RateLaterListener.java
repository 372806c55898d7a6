/*
 * Hides and empties the notice on any click; only when dialogAction is 2 does it move the vote
 * limit ahead, store it and close the app.
 */
package cps.mmxi.smartcompass;

import android.view.View;

final class RateLaterListener implements View.OnClickListener {
	final Compass compass;
	RateLaterListener(Compass compass) {
		this.compass = compass;
	}
	@Override
	public final void onClick(View v) {
		compass.llAviso.setVisibility(View.GONE);
		compass.tvContenidoAviso.setText("");
		switch (compass.dialogAction){
		case 2: // Randomly delays the Rate suggestion
	    	// Postpones the rate suggestion by 3 to 7 sessions, e.g. sessionCount 10 gives a limit
	    	// of 13 to 17.
	    	compass.voteSessionLimit = compass.sessionCount+3+(int)(5.0*Math.random());
	    	// Saved first so the next start reads the new limit.
	    	compass.savePreferences();
	        compass.closeApp();
			break;
		default:
			break;
		}
	}
}
