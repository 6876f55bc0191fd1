package my.mobi.android.apps4u.cloudfilemanager.fileutils;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the storage roots: the primary external storage first, then the other mounted cards.
 */
public class StorageHelper {

	public List<MemCard> getMemCards() {
		List<MemCard> memCards = new ArrayList<MemCard>();
		MemCard primary = new MemCard(Environment.getExternalStorageDirectory().getAbsolutePath());
		memCards.add(primary);
		for (String dir : Utils.getDirectories()) {
			MemCard memCard = new MemCard(dir);
			if (!memCard.getPath().equals(primary.getPath())) {
				memCards.add(memCard);
			}
		}
		return memCards;
	}
}
