/*
 * Robolectric tests that drive the account features through the real activities, their dialogs and
 * a test server supplied by AppHarness. Each test acts on views, waits with idleUntil for the
 * background replies, and then checks the shared preferences, the latest toast or dialog, or the
 * server's own answer to a direct call. The stored login in prefs and the running server are the
 * state the tests share. A dialog has to be found through dialogMessage before press acts on its
 * buttons.
 */
package com.bravimex.discussions.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppHarness {
	/**
	 * Exact toast text expected once the server is stopped; it is compared with the latest toast.
	 */
	private static final String NO_CONNECTION = "There was an error connecting to the server.  Please try again later.";

	/**
	 * Selects the tab by its tag and casts the content, so the login tab must be a Login activity.
	 */
	private static Login loginTab(Discussions_Main main) {
		main.getTabHost().setCurrentTabByTag("login");
		return (Login) currentTab(main);
	}

	/**
	 * Cast to TextView, so the same helper works for the EditText fields.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Waits for the app's dialog with this title and returns its message. */
	private static String dialogMessage(String title) {
		// Waits until the latest dialog is both showing and titled as asked. Replies arrive
		// asynchronously, and reading earlier could return an older dialog, such as the license
		// dialog shown at startup.
		idleUntil(title, () -> latestDialog() != null && latestDialog().isShowing()
				&& title.equals(shadowOf(latestDialog()).getTitle().toString()));
		return shadowOf(latestDialog()).getMessage().toString();
	}

	@Test
	public void theAgreementGatesLoginAndAGoodLoginRestartsTheTabsLoggedIn() throws Exception {
		String[] ann = account("ann");
		Login login = loginTab(startApp());
		View loginButton = login.findViewById(R.id.login_login), newAccount = login.findViewById(R.id.login_new_account);
		// Both buttons stay disabled until the agreement box is checked, and they are disabled
		// again when it is unchecked.
		assertFalse(loginButton.isEnabled() || newAccount.isEnabled());
		CheckBox agreement = login.findViewById(R.id.login_agreement);
		agreement.setChecked(true);
		assertTrue(loginButton.isEnabled() && newAccount.isEnabled());
		agreement.setChecked(false);
		assertFalse(loginButton.isEnabled() || newAccount.isEnabled());

		// account() returns the new user's id at index 0 and password at index 1, as the
		// preference checks below show.
		Discussions_Main main = logIn("ann", ann[1]);
		assertEquals(List.of("Forums", "Favorites", "Social", "Mail", "Settings"), tabLabels(main));
		assertEquals(ann[0], prefs().getString("logged_userid", ""));
		assertEquals(ann[1], prefs().getString("logged_password", ""));
		// A newly made account is stored with user level "N" and mod power "0".
		assertEquals("N", prefs().getString("logged_userlevel", ""));
		assertEquals("0", prefs().getString("logged_modpower", ""));
	}

	@Test
	public void aWrongPasswordShowsTheServersReasonAndAStoppedServerAToast() {
		Discussions_Main main = startApp();
		Login login = loginTab(main);
		type(login, R.id.login_username, "admin");
		type(login, R.id.login_password, "wrong");
		((CheckBox) login.findViewById(R.id.login_agreement)).setChecked(true);
		login.findViewById(R.id.login_login).performClick();
		// The server's refusal text appears in a "Login" dialog, and dismissing it leaves the app
		// running.
		assertEquals("Invalid username or password.", dialogMessage("Login"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(main.isFinishing());

		// With the server stopped, the same click ends in the connection toast instead of a
		// dialog.
		server.stop();
		login.findViewById(R.id.login_login).performClick();
		idleUntil("the toast", () -> NO_CONNECTION.equals(ShadowToast.getTextOfLatestToast()));
		// "0" is both the default and the logged-out value, so this only shows that no id was
		// stored.
		assertEquals("0", prefs().getString("logged_userid", "0"));
	}

	@Test
	public void aNewAccountIsCreatedGatedByAgeAndItsMailedPasswordLogsIn() {
		Login login = loginTab(startApp());
		((CheckBox) login.findViewById(R.id.login_agreement)).setChecked(true);
		login.findViewById(R.id.login_new_account).performClick();
		NewAccount form = follow(NewAccount.class);
		// Create stays disabled until the age box is checked.
		assertFalse(form.findViewById(R.id.newact_create).isEnabled());
		((CheckBox) form.findViewById(R.id.newact_age)).setChecked(true);
		type(form, R.id.newact_username, "dora");
		type(form, R.id.newact_email, "dora@mail.example");
		form.findViewById(R.id.newact_create).performClick();
		assertTrue(dialogMessage("New Account Creation").startsWith("Your account has been created!"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());

		// A fresh activity is used because the first form is already finishing.
		NewAccount again = Robolectric.buildActivity(NewAccount.class).setup().get();
		((CheckBox) again.findViewById(R.id.newact_age)).setChecked(true);
		// "Dora" is refused after "dora" was made, so the server compares usernames without regard
		// to case.
		type(again, R.id.newact_username, "Dora");
		type(again, R.id.newact_email, "other@mail.example");
		again.findViewById(R.id.newact_create).performClick();
		assertEquals("That username is already taken.", dialogMessage("New Account Creation"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(again.isFinishing());

		// "Social" at index 2 appears only in the logged-in tab list.
		assertEquals("Social", tabLabels(logIn("dora", mailedPassword("dora"))).get(2));
	}

	@Test
	public void aForgottenPasswordIsReplacedByTheMailedOne() throws Exception {
		String old = account("carl")[1];
		Login login = loginTab(startApp());
		login.findViewById(R.id.login_forgot_password).performClick();
		SendPassword form = follow(SendPassword.class);
		type(form, R.id.sendpass_username, "carl");
		type(form, R.id.sendpass_email, "carl@mail.example");
		form.findViewById(R.id.sendpass_send).performClick();
		assertEquals("A new password has been sent to carl@mail.example.", dialogMessage("Password Recovery"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());

		// After recovery the old password is rejected.
		assertEquals("Invalid username or password.", login("carl", old));
		assertEquals(5, tabLabels(logIn("carl", mailedPassword("carl"))).size());
	}

	@Test
	public void theLogoutGestureAsksAndYesLogsOut() throws Exception {
		String[] ann = account("ann");
		Discussions_Main main = logIn("ann", ann[1]);
		// Draws the "logout" gesture on the current tab.
		draw(currentTab(main), "logout");
		assertEquals("Are you sure you want to log out?", dialogMessage("Logout"));
		// The negative button keeps the login and the app.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(ann[0], prefs().getString("logged_userid", ""));
		assertFalse(main.isFinishing());

		draw(currentTab(main), "logout");
		dialogMessage("Logout");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0", prefs().getString("logged_userid", ""));
		assertEquals("0", prefs().getString("logged_password", ""));
		assertTrue(main.isFinishing());
		// After logout, the restarted app shows only Forums and Login.
		assertEquals(List.of("Forums", "Login"), tabLabels(restarted()));
	}

	@Test
	public void changePasswordNeedsTheOldOne() throws Exception {
		String[] ann = account("ann");
		Discussions_Main main = logIn("ann", ann[1]);
		Dialog box = openSetting(main, "Change Password");
		((EditText) box.findViewById(R.id.password_old)).setText("not it");
		((EditText) box.findViewById(R.id.passsword_new)).setText("hijacked");
		box.findViewById(R.id.change_password_submit).performClick();
		idleUntil("the dialog to close", () -> !box.isShowing());
		assertEquals(ann[1], prefs().getString("logged_password", ""));
		assertTrue(login("ann", ann[1]).contains("###"));

		Dialog again = openSetting(main, "Change Password");
		((EditText) again.findViewById(R.id.password_old)).setText(ann[1]);
		((EditText) again.findViewById(R.id.passsword_new)).setText("s3&c ret");
		again.findViewById(R.id.change_password_submit).performClick();
		idleUntil("the dialog to close", () -> !again.isShowing());
		assertEquals("Password changed!", ShadowToast.getTextOfLatestToast());
		assertTrue(login("ann", "s3&c ret").contains("###"));
		assertEquals("Invalid username or password.", login("ann", ann[1]));
		logOut();
		logIn("ann", "s3&c ret");
		assertEquals(ann[0], prefs().getString("logged_userid", ""));
	}

	@Test
	public void editProfileIsFilledFromTheServerSavesAndUploadsAnAvatarToTheBoardHost() throws Exception {
		String[] ann = account("ann");
		// Fills the profile through a direct server call before the form loads it. The birthday
		// uses an unpadded month.
		call("/new_app_resources/edit_profile.php", "id", ann[0], "pw", ann[1], "tagline", "Hi all", "location", "Oslo",
				"about", "Old about", "gender", "F", "birthday", "1990-5-17");
		Discussions_Main main = logIn("ann", ann[1]);
		openSetting(main, "Edit My Profile");
		Edit_Profile form = follow(Edit_Profile.class);
		idleUntil("the profile", () -> "ann".equals(((TextView) form.findViewById(R.id.edit_profile_username)).getText().toString()));
		assertEquals("Hi all", ((EditText) form.findViewById(R.id.edit_profile_tagline)).getText().toString());
		assertEquals("Oslo", ((EditText) form.findViewById(R.id.edit_profile_location)).getText().toString());
		DatePicker birthday = form.findViewById(R.id.edit_profile_birthday);
		// DatePicker months count from 0, so May in "1990-5-17" reads as 4.
		assertEquals(List.of(1990, 4, 17), List.of(birthday.getYear(), birthday.getMonth(), birthday.getDayOfMonth()));
		assertTrue(((RadioButton) form.findViewById(R.id.edit_profile_female)).isChecked());

		form.findViewById(R.id.set_avatar).performClick();
		pickFromGallery(form);
		// Waits until the server's profile for ann holds an avatar URL under the board host's
		// uploads/avatars path.
		idleUntil("the upload", () -> profile(ann[0]).contains("board-host.example/uploads/avatars/"));
		((EditText) form.findViewById(R.id.edit_profile_about)).setText("New about");
		form.findViewById(R.id.edit_profile_submit).performClick();
		idleUntil("the save", form::isFinishing);
		assertEquals("Profile updated!", ShadowToast.getTextOfLatestToast());

		main.getTabHost().setCurrentTabByTag("social");
		currentTab(main).findViewById(R.id.social_my_wall).performClick();
		Threads wall = (Threads) currentTab(follow(Threads_View.class));
		ImageView avatar = wall.findViewById(R.id.wall_avatar);
		idleUntil("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);
		// The wall shows the birthday with a zero-padded month.
		assertTrue(texts(wall, R.id.wall_profile_area).contains("Birthday: 1990-05-17"));
		wall.findViewById(R.id.wall_profile_area).performClick();
		assertEquals("New about", dialogMessage("About ann"));
	}

	private String profile(String id) {
		try {
			return call("/new_app_resources/fetch_profile.php", "sub", "2000", "id", id);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void theNoAdsCheckHidesTheAdViewOnTheNextStartOnceTheUserPaid() throws Exception {
		String[] ann = account("ann");
		Discussions_Main main = logIn("ann", ann[1]);
		// settle lets the ad check finish before the preference is read.
		settle();
		assertEquals("Y", prefs().getString("show_ads", ""));
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

		// After the user is marked as paid, the next start still shows the ad, and the one after
		// that hides it.
		server.markPaid(ann[0]);
		Discussions_Main next = startApp();
		settle();
		assertEquals(View.VISIBLE, next.findViewById(R.id.adView).getVisibility());
		assertEquals(View.GONE, startApp().findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void theUpdateCheckOffersANewerVersionFromTheStore() {
		Discussions_Main main = startApp();
		idleUntil("the forums", () -> texts(currentTab(main), R.id.layoutMain).contains("Gadgets"));
		// The first start leaves the license dialog as the latest dialog.
		assertEquals("License Agreement", shadowOf(latestDialog()).getTitle().toString());

		server.publish("discussions", "1.1");
		startApp();
		// Publishing version "1.1" makes the next start offer the update.
		assertEquals("There is an update available for this app!  Download?", dialogMessage("Update Available"));
		press(AlertDialog.BUTTON_POSITIVE);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://store.example/download.php?app=discussions", download.getDataString());
	}

	@Test
	public void refusingTheEulaClosesTheAppAndSettingsShowsItAgain() throws Exception {
		Discussions_Main first = Robolectric.buildActivity(Discussions_Main.class).setup().get();
		// The negative button on the first-start license dialog finishes the activity.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());

		String[] ann = account("ann");
		Dialog eula = openSetting(logIn("ann", ann[1]), "License Agreement");
		assertNotNull(eula);
		assertTrue(dialogMessage("License Agreement").contains("END USER LICENSE AGREEMENT"));
		shadowOf(Looper.getMainLooper()).idle();
		// Showing the agreement from Settings starts no other activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
