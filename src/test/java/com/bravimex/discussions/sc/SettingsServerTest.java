/*
 * Checks the Server Settings dialog as the admin: it opens showing the address the harness stored,
 * Save closes it and stores the typed address with its trailing space trimmed, and Default only
 * refills the field, so Cancel afterwards leaves the saved address unchanged.
 */
package com.bravimex.discussions.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;

public class SettingsServerTest extends AppHarness {
	@Test
	public void serverSettingsSavesResetsAndCancels() {
		Discussions_Main main = logIn("admin", "admin123");
		// Logging in as admin adds the Administration tab to the six labels.
		assertEquals(List.of("Forums", "Favorites", "Social", "Mail", "Administration", "Settings"), tabLabels(main));
		Dialog box = openSetting(main, "Server Settings");
		EditText address = box.findViewById(R.id.settings_dialog_server_address);
		assertEquals(server.address(), address.getText().toString());
		address.setText("http://127.0.0.1:1 ");
		box.findViewById(R.id.settings_dialog_server_save).performClick();
		assertFalse(box.isShowing());
		assertEquals("http://127.0.0.1:1", prefs().getString("server_address", ""));

		box = openSetting(main, "Server Settings");
		address = box.findViewById(R.id.settings_dialog_server_address);
		box.findViewById(R.id.settings_dialog_server_default).performClick();
		assertEquals("http://www.forum-site.example", address.getText().toString());
		box.findViewById(R.id.settings_dialog_server_cancel).performClick();
		assertFalse(box.isShowing());
		assertEquals("http://127.0.0.1:1", prefs().getString("server_address", ""));
	}
}
