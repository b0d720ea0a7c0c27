/*
 * Drives the app under Robolectric as a scripted session. It starts the provisioning server, runs
 * AsyncTasks inline, and answers the bind for the SIP service with a binder it keeps. After the
 * launcher opens, each step acts on the current activity; the main looper is then drained, any
 * activity started is built in its place, and the visible text, any open alert and the latest
 * toast are printed. At the end it prints account 1 and the server and SIP counters, then draws
 * the screen to a PNG.
 */
package com.raldario.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.raldario.dialer.api.SipProfile;
import com.raldario.dialer.db.DBProvider;
import com.raldario.dialer.server.ProvisioningServer;
import com.raldario.dialer.service.SipService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part. It starts the stand-ins (provisioning and link look-up
 * servers, SIP service), launches the launcher activity, plays the steps of -Dsteps (";" between
 * them: "view_id=text" types, "view_id" taps, "back" goes back, "open" opens the launcher activity
 * again), prints what the screen shows after each, and writes the last screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private final Application app = RuntimeEnvironment.getApplication();
	private Activity screen;

	@Test
	public void start() throws Exception {
		ProvisioningServer.start();
		// Runs each AsyncTask on the thread that posts it, so background work finishes before the
		// step's looper idle returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SipService.SipBinder sip = new SipService.SipBinder();
		// Binding to this component name returns the kept binder, so DialerFragment gets the
		// object whose running and registered fields are printed at the end.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, "com.raldario.dialer.service.SipService"), sip);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(launcher);
		print();
		// Without a steps property the split gives one empty string, which is skipped, so only the
		// first screen is printed.
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("> " + step);
			// Splits at the first = only, so the typed text may itself hold =; "pin=a=b" types
			// "a=b" into pin.
			String[] typed = step.split("=", 2);
			if (step.equals("open")) {
				launch(launcher);
			} else if (step.equals("back")) {
				screen.onBackPressed();
			} else if (typed.length == 2) {
				((TextView) screen.findViewById(id(typed[0]))).setText(typed[1]);
			} else {
				screen.findViewById(id(step)).performClick();
			}
			// Drains posted work so that the results of a click, its dialogs and any started
			// intent exist before they are read.
			shadowOf(Looper.getMainLooper()).idle();
			// Only one started activity is followed per step, and getNextStartedActivity consumes
			// it.
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				launch(started);
			}
			print();
		}

		// Id 1 is the first row the provider assigns; when no account was saved, the profile
		// prints with id -1.
		SipProfile account = SipProfile.getProfileFromDbId(app, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		System.out.println("account " + account.id + ": brand pin " + account.display_name + ", username "
				+ account.username + ", password " + account.data + ", " + account.acc_id);
		System.out.println("provisioning requests: " + ProvisioningServer.requests + ", look-ups: "
				+ ProvisioningServer.lookups + "; SIP stack running: " + sip.running + ", registered: "
				+ sip.registered);

		View root = screen.getWindow().getDecorView();
		// Uses the decor view's laid-out size; native graphics mode makes draw produce real
		// pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory; if target does not exist, opening the
		// stream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private int id(String name) {
		// Resolves a view id name such as screen_btnsubmit; an unknown name gives 0, which matches
		// no view.
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	private void launch(Intent intent) throws Exception {
		// The class comes from the intent's component, so the intent must be explicit.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup takes the activity through create, start and resume and makes it visible, so the
		// screen is laid out before it is printed.
		screen = Robolectric.buildActivity(activity, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void print() {
		System.out.println(screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
		print(screen.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissed after printing so the same dialog is not reported again after the next step.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  alert: " + shadowOf(dialog).getMessage());
			dialog.dismiss();
		}
		// The latest toast stays set, so it is printed again after later steps until another toast
		// replaces it.
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void print(View view) {
		// Views that are hidden or gone are skipped, along with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Applies the transformation so that password fields print masked, as they appear on
			// screen.
			CharSequence shown = text.getTransformationMethod() == null ? text.getText()
					: text.getTransformationMethod().getTransformation(text.getText(), text);
			// Prints the id's entry name, or nothing for views with no id, then the text, the hint
			// in brackets when the text is empty, and (checked) for a checked compound button.
			System.out.println("  " + (view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : "")
					+ ": " + new StringBuilder(shown) + (shown.length() == 0 ? "[" + text.getHint() + "]" : "")
					+ (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (checked)" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
