package com.pelvovex;

import android.widget.Button;

import com.pelvovex.aninopurchasinggoogle.MainActivity;
import com.pelvovex.aninopurchasinggoogle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The demo program: MainActivity on a phone with the Play Store stand-in, run until the inventory
 * has arrived. Start: mvn -q test -Dtest=DemoStart
 */
@RunWith(RobolectricTestRunner.class)
public class DemoStart {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Device.installPlayStore();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (!Device.runUntilLogged("Updating activity status", 1)) {
			throw new AssertionError("The inventory did not arrive");
		}
		for (int id : new int[] { R.id.unlock_full_btn, R.id.reset_full_btn }) {
			Button button = activity.findViewById(id);
			System.out.println("Button " + activity.getResources().getResourceEntryName(id) + ": " + button.getText());
		}
	}
}
