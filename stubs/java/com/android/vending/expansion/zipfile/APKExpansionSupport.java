// Stand-in for Google's APK expansion zip library (not served here): finds the expansion files on
// the device's external storage, Android/obb/<package>/main.<version>.<package>.obb and
// patch.<version>.<package>.obb, and opens them as one ZipResourceFile (null when there is none).
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		String packageName = ctx.getPackageName();
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		File main = new File(dir, "main." + mainVersion + "." + packageName + ".obb");
		File patch = new File(dir, "patch." + patchVersion + "." + packageName + ".obb");
		if (mainVersion <= 0 || !main.isFile()) {
			return null;
		}
		ZipResourceFile zip = new ZipResourceFile(main.getPath());
		if (patchVersion > 0 && patch.isFile()) {
			zip.addPatchFile(patch.getPath());
		}
		return zip;
	}
}
