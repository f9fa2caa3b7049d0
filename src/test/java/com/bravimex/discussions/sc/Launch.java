package com.bravimex.discussions.sc;

import org.junit.Test;

/**
 * The README's start: the stub server, then the app's own start, Discussions_Main, under Robolectric,
 * printing what the first screen shows. Run with: mvn -B test -Dtest=Launch
 */
public class Launch extends AppHarness {
	@Test
	public void start() {
		System.out.println("Stub server: " + server.address());
		Discussions_Main main = startApp();
		System.out.println("License agreement shown and accepted.");
		System.out.println("Tabs: " + String.join(" | ", tabLabels(main)));
		Subforums forums = (Subforums) currentTab(main);
		idleUntil("the forum list", () -> texts(forums, R.id.layoutMain).size() > 1);
		System.out.println("Forums tab:");
		for (String line : texts(forums, R.id.layoutMain)) System.out.println("  " + line);
	}
}
