package proj;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host fix: Robolectric's AssetManager.list(path) returns every file below path with its sub-path,
 * where Android returns the folder's direct entries. This keeps the direct entries only.
 */
@Implements(AssetManager.class)
public class DirectAssetListShadow extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
		if (all == null) {
			return null;
		}
		Set<String> direct = new LinkedHashSet<String>();
		for (String name : all) {
			int slash = name.indexOf('/');
			direct.add(slash < 0 ? name : name.substring(0, slash));
		}
		return direct.toArray(new String[0]);
	}
}
