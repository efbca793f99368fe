/*
 * A static helper that a test calls with the app's context before code opens files through the
 * absolute path.
 */
package net.allavan.angel;

import java.io.File;
import java.nio.file.Files;

import android.content.Context;

/**
 * Some screens name the app's folder as a phone has it, /data/data/net.allavan.angel; this links
 * that path to Robolectric's folder of the app, as on a phone both are one.
 */
final class DevicePaths {

	private DevicePaths() {
	}

	static void link(Context context) throws Exception {
		File phone = new File("/data/data/" + context.getPackageName());
		phone.getParentFile().mkdirs();
		// createSymbolicLink throws if anything exists at the path, so a link left by an earlier
		// run goes first.
		Files.deleteIfExists(phone.toPath());
		Files.createSymbolicLink(phone.toPath(), context.getDataDir().toPath());
	}
}
