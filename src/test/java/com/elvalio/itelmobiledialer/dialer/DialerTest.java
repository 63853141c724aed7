/*
 * Robolectric tests that drive the real screens through sign-in, exit, rate search and support
 * mail. Before each test the "server" and "sip_server" preferences are pointed at local ports, and
 * the tests run against whatever answers there. Helpers open activities, type into fields and poll
 * with await, because registration and rate loading finish on other threads. No username is saved
 * beforehand, so opening the launcher always leads to sign-up.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bakarvoip.scydoo.R;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

	Activity launcher;

	@Before
	public void pointAtSwitch() {
		// Clears the LocalBroadcastManager singleton so the next getInstance builds a new one, and
		// receivers from an earlier test's activities are not reused.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		save("server", "127.0.0.1:18080");
		save("sip_server", "127.0.0.1:15060");
	}

	static void save(String key, String value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper so posted work runs.
	 * It returns quietly on timeout, and the following assertion then reports the failure.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * setup runs the activity through create, start and resume.
	 */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Returns the decor view so callers can chain findViewById, a click or print.
	 */
	static View type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
		return screen.getWindow().getDecorView();
	}

	/**
	 * Depth-first dump of the view tree; text views print as "hint: text".
	 */
	static void print(View view) {
		System.out.println(view instanceof TextView ? ((TextView) view).getHint() + ": " + ((TextView) view).getText() : view.getClass().getSimpleName());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}

	SignUPMainActivity signIn(String number, String password) {
		launcher = open(ITelMobileDialerGUI.class, null);
		// With no saved username the launcher started SignUPMainActivity, and that intent is
		// reused here.
		SignUPMainActivity signUp = open(SignUPMainActivity.class, shadowOf(launcher).getNextStartedActivity());
		print(type(signUp, R.id.numberfield, number));
		type(signUp, R.id.password_field, password).findViewById(R.id.signup).performClick();
		return signUp;
	}

	@Test
	public void start() {
		// With both fields empty, sign-up stays open.
		assertFalse(signIn("", "").isFinishing());
	}

	@Test
	public void signInRegistersAndHeaderTurnsRegistered() throws Exception {
		// Opened before signing in, so its header and icon can be checked after registration ends.
		RateActivityMimOne rates = open(RateActivityMimOne.class, null);
		SignUPMainActivity signUp = signIn("1001", "secret");
		await(() -> signUp.isFinishing() && "Registered".equals(((TextView) rates.findViewById(R.id.header)).getText()));
		assertEquals(R.drawable.active, shadowOf(((ImageView) rates.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void emptyFieldOrWrongPasswordIsRefused() throws Exception {
		// An empty password is refused at once with a toast, without waiting for the network.
		signIn("1001", "");
		assertEquals("Enter number and password", ShadowToast.getTextOfLatestToast());
		SignUPMainActivity refused = signIn("1001", "wrong");
		// A wrong password fails asynchronously; the screen must stay open with its progress
		// dialog dismissed.
		await(() -> "Registration failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(refused.isFinishing() || refused.progressDialog.isShowing());
	}

	@Test
	public void exitClosesSignInAndLauncher() {
		SignUPMainActivity signUp = signIn("", "");
		// The key press opens a confirmation dialog, and its positive button is clicked next.
		signUp.onKeyDown(4, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs queued main-thread work so the launcher's finish happens before the check.
		ShadowLooper.idleMainLooper();
		assertTrue(signUp.isFinishing() && launcher.isFinishing());
	}

	/**
	 * Opens the rate list and waits until its progress dialog has closed.
	 */
	static RateShowActivityMimOne rates(Intent intent) throws InterruptedException {
		RateShowActivityMimOne show = open(RateShowActivityMimOne.class, intent);
		await(() -> !show.progressDialog.isShowing());
		return show;
	}

	@Test
	public void searchOpensCountryRatesOrSaysWhyNot() throws Exception {
		RateActivityMimOne search = open(RateActivityMimOne.class, null);
		// "KING" must narrow the list to one row; in CountryUtil only "United Kingdom" contains
		// these letters.
		ListView list = type(search, R.id.searchBox, "KING").findViewById(android.R.id.list);
		assertEquals(1, list.getCount());
		list.getAdapter().getView(0, null, list).performClick();
		list = rates(shadowOf(search).getNextStartedActivity()).findViewById(R.id.voice_rates);
		assertEquals("0.030", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.rates_per_operator)).getText());
		// An unknown country shows the no-rate view.
		assertEquals(View.VISIBLE, rates(new Intent().putExtra("country_name_for_rate", "Atlantis")).noRateView.getVisibility());
		// Port 1 makes the rate request fail, so the no-network view is expected.
		save("server", "127.0.0.1:1");
		assertEquals(View.VISIBLE, rates(new Intent().putExtra("country_name_for_rate", "India")).noNetView.getVisibility());
	}

	/**
	 * Returns the toast text when no chooser was started; otherwise returns the wrapped mail
	 * intent's extras as a string.
	 */
	String send(String email, String message) {
		SupportActivity support = open(SupportActivity.class, null);
		support.accountField.setText("1001");
		support.emailField.setText(email);
		type(support, R.id.content, message).findViewById(R.id.send).performClick();
		Intent chooser = shadowOf(support).getNextStartedActivity();
		return chooser == null ? ShadowToast.getTextOfLatestToast() : chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getExtras().toString();
	}

	@Test
	public void supportSendsFormOrRefusesIt() {
		// The mail body must hold "Support: 1001", the message, a blank line and then the email.
		assertTrue(send("me@example.com", "No audio").matches(".*Support: 1001.*No audio\\n\\nme@example.com.*"));
		assertEquals("Invalid email", send("me@", "No audio"));
		assertEquals("Write a message", send("me@example.com", ""));
	}
}
