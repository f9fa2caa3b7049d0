/*
 * Shows the license text from the raw eula resource in an AlertDialog. showEula gates the first
 * start on a boolean flag kept in the "prefs" shared preferences, while showDisclaimer shows the
 * same text again without reading or writing that flag. Both get their message from read_eula.
 * Accepting stores the flag, and refusing or cancelling finishes the activity that was passed in.
 */
package com.bravimex.discussions.sc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Shows the end user license agreement (raw/eula) on the first start until it is accepted.
 */
public class Eula {
	/**
	 * Preference key for the acceptance flag, read with a default of false, so a missing key means
	 * the agreement was never accepted.
	 */
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	// Shows the agreement unless it was accepted before; refusing closes the activity
	static void showEula(final Activity activity) {
		// Final so that the Accept listener can still write through it after this method has
		// returned.
		final SharedPreferences app_preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (app_preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("License Agreement");
		// Cancelable, so the back key fires the cancel listener below, which finishes the activity
		// just as Refuse does; closing the dialog without choosing never counts as acceptance.
		builder.setCancelable(true);
		builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// commit() writes synchronously, so the next call to showEula returns early at the
				// flag check.
				app_preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
			}
		});
		builder.setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
		// The whole resource is read on the calling thread before the dialog is built.
		builder.setMessage(read_eula(activity));
		builder.create().show();
	}

	// Shows the agreement again, from Settings
	static void showDisclaimer(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("License Agreement");
		builder.setCancelable(true);
		// A null listener makes Ok only dismiss the dialog.
		builder.setPositiveButton("Ok", null);
		builder.setMessage(read_eula(context));
		builder.create().show();
	}

	/**
	 * Rejoins the lines with '\n', so "\r\n" endings become '\n' and a last line without a newline
	 * gets one. If reading throws, it returns whatever text was gathered before the exception.
	 */
	private static String read_eula(Context context) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.eula)));
			String line;
			while ((line = in.readLine()) != null) {
				text.append(line).append('\n');
			}
			in.close();
		} catch (Exception e) {
		}
		return text.toString();
	}
}
