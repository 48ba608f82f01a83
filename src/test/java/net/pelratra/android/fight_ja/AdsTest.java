package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;

import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Ads and analytics: the interstitial asked for after a pause shows nothing, and the pause and resume are counted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class AdsTest {
	@Test
	public void theInterstitialHasNoAdAndAnalyticsKeepsTheCalls() throws Exception {
		Main main = Launcher.start();
		Launcher.play(main, "60:key=ok 100:end".split(" "));
		main.onResume();
		main.onPause();
		main.onResume();
		// shown (asked for: 2) on the second resume, the stand-in has no ad: a shown one would make it 3
		assertEquals(2, main.inst);
		assertEquals(Arrays.asList("onPause", "onResume"), MobclickAgent.calls.subList(MobclickAgent.calls.size() - 2, MobclickAgent.calls.size()));
		main.requestStop();
	}
}
