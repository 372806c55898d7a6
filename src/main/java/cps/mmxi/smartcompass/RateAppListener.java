/*
 * Click handler for the compass's notice panel: it hides the panel and clears its text. Only when
 * dialogAction is 2 does it record never to suggest voting again, save preferences and open the
 * app's store listing.
 */
package cps.mmxi.smartcompass;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class RateAppListener implements View.OnClickListener {
	final Compass compass;
	RateAppListener(Compass compass) {
		this.compass = compass;
	}
	@Override
	public final void onClick(View v) {
		compass.llAviso.setVisibility(View.GONE);
		compass.tvContenidoAviso.setText("");
		switch (compass.dialogAction){
		case 2: // Rate App
	    	compass.neverShowVoteSuggestion();
	    	compass.savePreferences();
	    	Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cps.mmxi.smartcompass"));
			compass.startActivity(marketIntent);
			break;
		default:
			break;
		}
	}
}
