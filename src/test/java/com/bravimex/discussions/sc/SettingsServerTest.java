package com.bravimex.discussions.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsServerTest extends AppHarness {
	private Dialog open(Settings settings) {
		ListView list = settings.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void serverSettingsSavesResetsAndCancels() {
		Discussions_Main main = logIn("admin", "admin123");
		assertEquals(List.of("Forums", "Favorites", "Social", "Mail", "Administration", "Settings"), tabLabels(main));
		main.getTabHost().setCurrentTabByTag("settings");
		Settings settings = (Settings) currentTab(main);

		Dialog box = open(settings);
		EditText address = box.findViewById(R.id.settings_dialog_server_address);
		assertEquals(server.address(), address.getText().toString());
		address.setText("http://127.0.0.1:1 ");
		box.findViewById(R.id.settings_dialog_server_save).performClick();
		assertFalse(box.isShowing());
		assertEquals("http://127.0.0.1:1", prefs().getString("server_address", ""));

		box = open(settings);
		address = box.findViewById(R.id.settings_dialog_server_address);
		box.findViewById(R.id.settings_dialog_server_default).performClick();
		assertEquals("http://www.forum-site.example", address.getText().toString());
		box.findViewById(R.id.settings_dialog_server_cancel).performClick();
		assertFalse(box.isShowing());
		assertEquals("http://127.0.0.1:1", prefs().getString("server_address", ""));
	}
}
