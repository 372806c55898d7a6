/*
 * Drives the main Compass screen through Robolectric and checks what the user sees: the startup
 * notice when GPS is off, the help notice, the menu's intents, the exit path and the vote prompt.
 * Small helpers read a TextView, click a view and press Back by id. The vote tests share
 * startPastTheVoteLimit, which seeds stored session counts before the activity starts, because
 * Compass reads them at startup. Every later check then works on that one activity.
 */
package cps.mmxi.smartcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
	/**
	 * Casts to TextView, so the id must name a TextView or a Button; toString turns the
	 * CharSequence into a plain String for assertEquals.
	 */
	static String text(Compass compass, int id) {
		return ((TextView) compass.findViewById(id)).getText().toString();
	}

	static void click(Compass compass, int id) {
		compass.findViewById(id).performClick();
	}

	/**
	 * Sends the down event and then the up event, as a real key press does, so a handler on either
	 * event sees a full press.
	 */
	static void back(Compass compass) {
		compass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		compass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void opensWithDialAndBackgroundAndTellsWhenGpsIsOff() {
		// GPS is turned off before the start so the startup check finds it off and shows its
		// notice.
		shadowOf(Phone.location()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Compass compass = Phone.start().get();
		assertNotNull(((ImageView) compass.findViewById(R.id.ivBrujula)).getDrawable());
		assertNotNull(((ImageView) compass.findViewById(R.id.ivFondo)).getDrawable());
		assertEquals(View.VISIBLE, compass.findViewById(R.id.llBaseAviso).getVisibility());
		assertEquals(compass.getString(R.string.textoGPSNoActivado), text(compass, R.id.tvContenido));
		// This notice shows only the OK button: the second button stays hidden.
		assertEquals(View.GONE, compass.findViewById(R.id.bCancelar).getVisibility());
	}

	@Test
	public void helpShowsInstructionsThatOkHidesAndClears() {
		Compass compass = Phone.start().get();
		shadowOf(compass).clickMenuItem(R.id.ayuda);
		assertEquals(View.VISIBLE, compass.findViewById(R.id.llBaseAviso).getVisibility());
		assertEquals(compass.getString(R.string.textoCabeceraInstrucciones), text(compass, R.id.tvCabecera));
		assertEquals(compass.getString(R.string.textoAyuda), text(compass, R.id.tvContenido));
		assertEquals(compass.getString(R.string.textoOk), text(compass, R.id.bAceptar));
		click(compass, R.id.bAceptar);
		assertEquals(View.GONE, compass.findViewById(R.id.llBaseAviso).getVisibility());
		assertEquals("", text(compass, R.id.tvContenido));
		assertFalse(compass.isFinishing());
	}

	@Test
	public void aSecondNoticeStandsBelowTheFirstAfterABlankLine() {
		shadowOf(Phone.location()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Compass compass = Phone.start().get();
		shadowOf(compass).clickMenuItem(R.id.ayuda);
		// The GPS notice is still up when help opens, so the help text is added after a blank line
		// instead of replacing it.
		assertEquals(compass.getString(R.string.textoGPSNoActivado) + "\n\n" + compass.getString(R.string.textoAyuda), text(compass, R.id.tvContenido));
	}

	@Test
	public void menuItemsStartTheirIntents() {
		Compass compass = Phone.start().get();
		shadowOf(compass).clickMenuItem(R.id.votar);
		Intent rate = shadowOf(compass).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=cps.mmxi.smartcompass", rate.getDataString());

		shadowOf(compass).clickMenuItem(R.id.compartir);
		Intent chooser = shadowOf(compass).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Try Compass", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Try Compass\nhttp://market.android.com/details?id=cps.mmxi.smartcompass", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(compass).clickMenuItem(R.id.more_apps);
		Intent more = shadowOf(compass).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		// Only the prefixes are checked for the publisher search and the Twitter page.
		assertTrue(more.getDataString().startsWith("market://search?q=pub:"));

		shadowOf(compass).clickMenuItem(R.id.twitter);
		Intent twitter = shadowOf(compass).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		assertTrue(twitter.getDataString().startsWith("https://twitter.com/"));
	}

	@Test
	public void exitReleasesSensorsAndGpsAndFinishes() {
		Compass compass = Phone.start().get();
		// Both registrations exist after start, so the empty lists below show that exit removed
		// them.
		assertFalse(shadowOf(Phone.sensors()).getListeners().isEmpty());
		assertFalse(shadowOf(Phone.location()).getLocationUpdateListeners().isEmpty());
		shadowOf(compass).clickMenuItem(R.id.salir);
		assertTrue(shadowOf(Phone.sensors()).getListeners().isEmpty());
		assertTrue(shadowOf(Phone.location()).getLocationUpdateListeners().isEmpty());
		assertTrue(compass.isFinishing());
	}

	/** Starts the 9th session with the vote limit at 8 and no vote yet: Back asks for a vote. */
	static Compass startPastTheVoteLimit() {
		// Counts are stored as strings. The prompt needs the raised count, 9, to pass the limit of
		// 8; backExitsAtOnceWithinTheVoteLimit shows that 8 against 8 gives no prompt.
		Phone.stored().edit().putString("pref_contador_sesiones", "8").putString("pref_limite_contador_votacion", "8").commit();
		Compass compass = Phone.start().get();
		back(compass);
		assertFalse(compass.isFinishing());
		assertEquals(View.VISIBLE, compass.findViewById(R.id.llBaseAviso).getVisibility());
		assertEquals(compass.getString(R.string.textoCabeceraVotacion), text(compass, R.id.tvCabecera));
		assertEquals(compass.getString(R.string.textoSolicitudVotacion), text(compass, R.id.tvContenido));
		assertEquals(compass.getString(R.string.textoMasTarde), text(compass, R.id.bCancelar));
		return compass;
	}

	@Test
	public void voteLaterPostponesTheLimitBy3To7SessionsSavesAndCloses() {
		// The postponement is random, so twenty fresh starts check many draws across the range.
		for (int run = 0; run < 20; run++) {
			Compass compass = startPastTheVoteLimit();
			// Read after start, so this is the raised count, 9, and the stored limit must then be
			// 12 to 16.
			int sessions = compass.sessionCount;
			click(compass, R.id.bCancelar);
			assertEquals(View.GONE, compass.findViewById(R.id.llBaseAviso).getVisibility());
			assertEquals("", text(compass, R.id.tvContenido));
			// Read from storage, not from the field, so this also proves the new limit was saved.
			int limit = Integer.parseInt(Phone.stored().getString("pref_limite_contador_votacion", ""));
			assertTrue("limit " + limit, limit >= sessions + 3 && limit <= sessions + 7);
			assertTrue(compass.isFinishing());
			assertTrue(shadowOf(Phone.sensors()).getListeners().isEmpty());
		}
	}

	@Test
	public void voteOkMarksVotedSavesAndOpensTheMarket() {
		Compass compass = startPastTheVoteLimit();
		click(compass, R.id.bAceptar);
		assertEquals("true", Phone.stored().getString("pref_esta_votado", ""));
		assertEquals("market://details?id=cps.mmxi.smartcompass", shadowOf(compass).getNextStartedActivity().getDataString());
		// Once voted, Back exits at once instead of asking again.
		back(compass);
		assertTrue(compass.isFinishing());
	}

	@Test
	public void aSecondBackAfterTheVotePromptExits() {
		Compass compass = startPastTheVoteLimit();
		// Back while the vote prompt is up closes the app and also stops the GPS updates.
		back(compass);
		assertTrue(compass.isFinishing());
		assertTrue(shadowOf(Phone.location()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void backExitsAtOnceWithinTheVoteLimit() {
		// Start raises 7 to 8, which equals the limit, so there is no prompt: the vote is asked
		// for only once the count passes the limit.
		Phone.stored().edit().putString("pref_contador_sesiones", "7").putString("pref_limite_contador_votacion", "8").commit();
		Compass compass = Phone.start().get();
		back(compass);
		assertTrue(compass.isFinishing());
	}
}
