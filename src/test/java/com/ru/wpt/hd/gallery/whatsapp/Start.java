/*
 * Test support that lets the activity find a wallpaper pack without a device. installPack makes a
 * package known to the shadow package manager and maps its name to Resources read from an APK in
 * target/. The other tests reuse installPack and PACK. start lays the activity out through a full
 * setup and then draws its decor view into a bitmap the size of that view.
 */
package com.ru.wpt.hd.gallery.whatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start, doing the host's part only: installs the stub wallpaper pack (target/pack.apk, built
 * from stubs/pack) into Robolectric's package manager, starts WhatsAppActivity and writes a picture
 * of its screen to target/start.png. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Package name the stub pack is installed under; the tests also build expected resource URIs
	 * from it.
	 */
	static final String PACK = "com.ru.wpt.hd.gallery.stub";

	/** Installs a package with the resources of an APK that the build made in target/. */
	static void installPack(String packageName, String apk) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Makes the package show up in package manager queries, such as the scan the list runs.
		shadowOf(app.getPackageManager()).installPackage(info);
		AssetManager assets = new AssetManager();
		assets.addAssetPath(new File("target", apk).getAbsolutePath());
		Resources resources = app.getResources();
		// Keyed by package name, so asking the shadow package manager for this package's resources
		// returns the APK's. The app's display metrics and configuration are reused so the pack
		// resolves for the same screen.
		ShadowPackageManager.resources.put(packageName,
				new Resources(assets, resources.getDisplayMetrics(), resources.getConfiguration()));
	}

	@Test
	public void start() throws Exception {
		installPack(PACK, "pack.apk");
		// setup runs create, start, resume and visible, so the decor view has its size before it
		// is drawn.
		WhatsAppActivity activity = Robolectric.buildActivity(WhatsAppActivity.class).setup().get();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
