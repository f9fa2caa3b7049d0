/*
 * Lets the user choose a light or dark theme, turn gestures and boxes off, and mix background and
 * accent colours with six seek bars, with a live preview of each colour. All choices are saved to
 * the shared "prefs" store. load_settings must be called first: it builds the views, reads the
 * stored values into the six colour fields, attaches the listeners and only then shows the dialog.
 * Each seek bar listener writes its own channel field and repaints one preview text view, so the
 * fields always match the bars. The save button turns the radio buttons and the six fields back
 * into preference strings and closes the dialog.
 */
package com.bravimex.discussions.sc;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class Settings_Look extends Dialog {
	
	/**
	 * Only the light, gestures-off and boxes-off buttons are kept; on save, an unchecked one means
	 * the other value of its pair is stored.
	 */
	private RadioButton theme_light;
	private RadioButton ges_off;
	private RadioButton box_off;
	
	private TextView tvAccent;
	private TextView tvBackground;
	
	/**
	 * Colour channels that mirror the seek bars; they start at zero, but load_settings overwrites
	 * them from preferences before any preview is drawn.
	 */
	private int AccentRed=0;
	private int AccentGreen=0;
	private int AccentBlue=0;
	private int BGRed=0;
	private int BGGreen=0;
	private int BGBlue=0;

	private SeekBar sbBGRed, sbBGGreen, sbBGBlue, sbAccentRed, sbAccentGreen, sbAccentBlue;
	
	public Settings_Look (Context context) {
		super(context);
	}
	
	public void load_settings() {
		LinearLayout settings_layout = new LinearLayout(getContext());
		
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.look_and_feel, settings_layout);
		setContentView(settings_layout);
		
		setTitle("Look and Feel");
		
		// Every setting is stored as a string, so the colour channels are parsed below; a stored
		// value that is not a decimal integer makes parseInt throw, and the dialog is never shown.
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		// Defaults are theme "1" (not light), gestures "Y" (on) and boxes "0" (off), so with no
		// saved prefs the boxes-off button starts checked.
		String theme = app_preferences.getString("theme", "1");
		String gestures = app_preferences.getString("gestures", "Y");
		String boxes = app_preferences.getString("boxes", "0");
		
		BGRed = Integer.parseInt(app_preferences.getString("BGRed", getContext().getString(R.string.BackgroundRed)));
		BGGreen = Integer.parseInt(app_preferences.getString("BGGreen", getContext().getString(R.string.BackgroundGreen)));
		BGBlue = Integer.parseInt(app_preferences.getString("BGBlue", getContext().getString(R.string.BackgroundBlue)));
		
		AccentRed = Integer.parseInt(app_preferences.getString("AccentRed", getContext().getString(R.string.AccentRed)));
		AccentGreen = Integer.parseInt(app_preferences.getString("AccentGreen", getContext().getString(R.string.AccentGreen)));
		AccentBlue = Integer.parseInt(app_preferences.getString("AccentBlue", getContext().getString(R.string.AccentBlue)));
		
		theme_light = (RadioButton) findViewById(R.id.rbnLight);
		ges_off = (RadioButton) findViewById(R.id.rbnTGOff);
		box_off = (RadioButton) findViewById(R.id.rbnBoxesOff);
		
		tvAccent = (TextView) findViewById(R.id.tvAccent);
		tvBackground = (TextView) findViewById(R.id.tvBackground);
		
		sbAccentRed = (SeekBar) findViewById(R.id.sbAccentRed);
		sbAccentGreen = (SeekBar) findViewById(R.id.sbAccentGreen);
		sbAccentBlue = (SeekBar) findViewById(R.id.sbAccentBlue);
		
		// Progress is set before the listeners are attached, so these calls do not reach the
		// channel callbacks; the previews are painted instead by the explicit update calls further
		// down.
		sbAccentRed.setProgress(AccentRed);
		sbAccentGreen.setProgress(AccentGreen);
		sbAccentBlue.setProgress(AccentBlue);
		
		sbAccentRed.setOnSeekBarChangeListener(AccentRedChanged);
		sbAccentGreen.setOnSeekBarChangeListener(AccentGreenChanged);
		sbAccentBlue.setOnSeekBarChangeListener(AccentBlueChanged);
		
		sbBGRed = (SeekBar) findViewById(R.id.sbBGRed);
		sbBGGreen = (SeekBar) findViewById(R.id.sbBGGreen);
		sbBGBlue = (SeekBar) findViewById(R.id.sbBGBlue);
		
		sbBGRed.setProgress(BGRed);
		sbBGGreen.setProgress(BGGreen);
		sbBGBlue.setProgress(BGBlue);
		
		sbBGRed.setOnSeekBarChangeListener(BGRedChanged);
		sbBGGreen.setOnSeekBarChangeListener(BGGreenChanged);
		sbBGBlue.setOnSeekBarChangeListener(BGBlueChanged);
		
		// The light theme gets black preview text and any other value gets white, so the label
		// stays readable over the background swatch.
		if (theme.contentEquals("0")) {
			theme_light.setChecked(true);
			tvBackground.setTextColor(Color.BLACK);
		}
		else {
			tvBackground.setTextColor(Color.WHITE);
		}
		if (gestures.contentEquals("N")) {
			ges_off.setChecked(true);
		}
		if (boxes.contentEquals("0")) {
			box_off.setChecked(true);
		}
		
		
		Button submitter = (Button) findViewById(R.id.btnSaveLook);
		submitter.setOnClickListener(launch_submit);
		
		// Paints both previews from the loaded fields once, because no listener has run yet.
		update_background_color();
		update_accent_color();
		
		show();
	}

	private void update_accent_color() {
		tvAccent.setTextColor(Color.rgb(AccentRed, AccentGreen, AccentBlue));
	}

	/**
	 * Alpha 180 of 255 leaves the swatch about 70% opaque: stored channels 0,0,255 give
	 * argb(180,0,0,255), a see-through blue. Social uses the same formula for its wrapper
	 * background.
	 */
	private void update_background_color() {
		tvBackground.setBackgroundColor(Color.argb(180, BGRed, BGGreen, BGBlue));
	}
	
	/**
	 * All six listeners follow one pattern: store the new progress in their channel field and
	 * repaint the matching preview. Their touch start and stop callbacks do nothing.
	 */
	private SeekBar.OnSeekBarChangeListener BGRedChanged = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			BGRed = progress;
			update_background_color();
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {}
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {}
		
	};
	
	private SeekBar.OnSeekBarChangeListener BGGreenChanged = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			BGGreen = progress;
			update_background_color();
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {}
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {}
		
	};
	
	private SeekBar.OnSeekBarChangeListener BGBlueChanged = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			BGBlue = progress;
			update_background_color();
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {}
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {}
		
	};
	
	private SeekBar.OnSeekBarChangeListener AccentRedChanged = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			AccentRed = progress;
			update_accent_color();
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {}
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {}
		
	};
	
	private SeekBar.OnSeekBarChangeListener AccentGreenChanged = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			AccentGreen = progress;
			update_accent_color();
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {}
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {}
		
	};
	
	private SeekBar.OnSeekBarChangeListener AccentBlueChanged = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			AccentBlue = progress;
			update_accent_color();
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {}
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {}
		
	};

	/**
	 * The toast says some settings take effect only after a restart. All values are then written
	 * with a synchronous commit before the dialog is cancelled, so a screen opened right after
	 * sees them.
	 */
	private View.OnClickListener launch_submit = new View.OnClickListener() {
		public void onClick(View v) {
			Toast toast = Toast.makeText(getContext(), "Restart app for all settings to take effect!", Toast.LENGTH_LONG);
			toast.show();
			
			SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = app_preferences.edit();
			
			if (theme_light.isChecked()) {
				editor.putString("theme", "0");
			}
			else {
				editor.putString("theme", "1");
			}
			
			if (ges_off.isChecked()) {
				editor. putString("gestures", "N");
			}
			else {
				editor.putString("gestures", "Y");
			}
			
			if (box_off.isChecked()) {
				editor.putString("boxes", "0");
			}
			else {
				editor.putString("boxes", "1");
			}
			
			// Channels are written back as decimal strings, so load_settings here and Social can
			// read them with parseInt.
			editor.putString("BGRed", Integer.toString(BGRed));
			editor.putString("BGGreen", Integer.toString(BGGreen));
			editor.putString("BGBlue", Integer.toString(BGBlue));
			
			editor.putString("AccentRed", Integer.toString(AccentRed));
			editor.putString("AccentGreen", Integer.toString(AccentGreen));
			editor.putString("AccentBlue", Integer.toString(AccentBlue));
			
			editor.commit();
			
			cancel();
		}
	};

}
