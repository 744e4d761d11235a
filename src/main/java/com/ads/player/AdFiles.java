/*
 * Places downloaded ad media in an "ads" folder under the JVM temp directory and names each file
 * from a caller key and the config id. It writes the config's JSON beside each file under the same
 * name plus ".json", so cleanUp can remove the pair together.
 */
package com.ads.player;

import com.b.a.h.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The folder of downloaded ad media, each file with its config's JSON beside it. */
public class AdFiles {
	private static final String CONFIG_SUFFIX = ".json";

	public static String getBasePath() {
		// The folder is made on every call; a failed mkdirs is not reported here.
		File dir = new File(System.getProperty("java.io.tmpdir"), "ads");
		dir.mkdirs();
		return dir.getPath();
	}

	public static File getFile(String key, AdConfig config, String suffix) {
		// For example, key "zone", id 7 and suffix "" give ads/zone_7.
		return new File(getBasePath(), key + "_" + config.getId() + suffix);
	}

	public static void save(File file, AdConfig config) {
		// The JSON for ads/zone_7 goes to ads/zone_7.json. A write failure is only logged, and the
		// caller is not told.
		try (OutputStream out = new FileOutputStream(file.getPath() + CONFIG_SUFFIX)) {
			out.write(config.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			Logger.logException("AdFiles", e);
		}
	}

	public static boolean cleanUp(File file) {
		// The media delete runs first and is stored, so the || below cannot skip the JSON delete
		// when the media delete succeeds. The method returns true if either file was removed.
		boolean deleted = file.delete();
		return new File(file.getPath() + CONFIG_SUFFIX).delete() || deleted;
	}

	public static void cleanUpAll() {
		// Deletes only direct entries of the folder; a null from listFiles, as for an absent
		// folder, counts as empty.
		File[] files = new File(getBasePath()).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}
}
