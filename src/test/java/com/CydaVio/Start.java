/*
 * Runs the app from its manifest launcher the way a device would start it, and records what it
 * shows. The launcher activity's class is looked up by name from the launch intent, so nothing
 * here names a screen. Any service that screen asked to start is then created with that same
 * intent, since the status notification comes from the service. Finally the activity's decor view
 * is drawn into a bitmap at its laid-out size, and the Title and StatusMessage texts of each
 * posted notification are printed by inflating its content view.
 */
package com.CydaVio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host: `mvn -q test -Dtest=Start`. It does the host's part
 * only: opens the launcher activity of the manifest, creates the service that the screen started,
 * writes the screen to target/screen.png and prints the notification that the service posted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();

		Intent started = shadowOf(app).getNextStartedService();
		// No service is created when the launcher screen started none.
		if (started != null) {
			ComponentName service = started.getComponent();
			Robolectric.buildService(Class.forName(service.getClassName()).asSubclass(Service.class), started)
					.create().startCommand(0, 1);
		}

		View root = screen.getWindow().getDecorView();
		// The NATIVE graphics mode on the class is what lets this draw real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + screen.getClass().getName() + ", written to target/screen.png");

		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		for (Notification note : shadowOf(manager).getAllNotifications()) {
			View shown = note.contentView.apply(app, new FrameLayout(app));
			System.out.println("Notification: " + ((TextView) shown.findViewById(R.id.Title)).getText()
					+ " - " + ((TextView) shown.findViewById(R.id.StatusMessage)).getText());
		}
	}
}
