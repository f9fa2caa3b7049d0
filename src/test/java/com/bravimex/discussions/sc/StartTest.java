package com.bravimex.discussions.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {
	@Test
	public void firstStartShowsTheEulaThenForumsAndLoginTabs() {
		Discussions_Main main = Robolectric.buildActivity(Discussions_Main.class).setup().get();
		AlertDialog eula = latestDialog();
		assertTrue(eula.isShowing());
		assertTrue(shadowOf(eula).getMessage().toString().contains("LICENSE AGREEMENT"));
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		assertEquals(List.of("Forums", "Login"), tabLabels(main));
		assertTrue(currentTab(main) instanceof Subforums);
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
		assertTrue(main.getTabHost().getTabContentView().getHeight() > 0);
	}

	@Test
	public void theStartShowsTheStubsForumsUnderTheirHeadings() {
		Discussions_Main main = startApp();
		Subforums forums = (Subforums) currentTab(main);
		idleUntil("the forum list", () -> texts(forums, R.id.layoutMain).contains("Gadgets"));
		assertEquals(List.of("Community", "General Discussion", "Introductions", "Technology", "Android Apps", "Gadgets"),
				texts(forums, R.id.layoutMain));
	}
}
