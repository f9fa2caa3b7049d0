/*
 * Edits the server address in a dialog: load_settings fills the field with the stored address, or
 * the built-in server_location default, and shows it. Save writes the trimmed text to "prefs" and
 * closes, Default only refills the field, and Cancel closes without writing.
 */
package com.bravimex.discussions.sc;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Settings_Server extends Dialog {
	
	private String server_address;
	private EditText settings_input;
	
	public Settings_Server (Context context) {
		super(context);
	}
	
	public void load_settings() {
		
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		server_address = app_preferences.getString("server_address", getContext().getString(R.string.server_location));
		
		LinearLayout settings_layout = new LinearLayout(getContext());
		
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.settings_dialog_server, settings_layout);
		setContentView(settings_layout);
		
		setTitle("Server Settings");
		
		settings_input = (EditText) findViewById(R.id.settings_dialog_server_address);
		settings_input.setText(server_address);
		findViewById(R.id.settings_dialog_server_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The trimmed text is stored as is, so an empty field saves an empty address, and
				// later lookups return it instead of the default.
				getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("server_address", settings_input.getText().toString().trim()).commit();
				cancel();
			}
		});
		findViewById(R.id.settings_dialog_server_default).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing is saved here; the default reaches preferences only if Save is pressed
				// afterwards.
				settings_input.setText(getContext().getString(R.string.server_location));
			}
		});
		findViewById(R.id.settings_dialog_server_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
		
		show();
	}

}
