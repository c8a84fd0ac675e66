/*
 * Replaces ColorGenerator of the TextDrawable library (amulyakhare/TextDrawable, vendored here
 * under core.utility): picks a colour from a fixed palette by the key's hash, so the same key
 * always gets the same colour.
 */
package com.torderio.android.core.utility;

import java.util.Arrays;
import java.util.List;

public class ColorGenerator {

	public static final ColorGenerator DEFAULT = new ColorGenerator(Arrays.asList(
			0xfff16364, 0xfff58559, 0xfff9a43e, 0xffe4c62e,
			0xff67bf74, 0xff59a2be, 0xff2093cd, 0xffad62a7));

	private final List<Integer> colors;

	private ColorGenerator(List<Integer> colors) {
		this.colors = colors;
	}

	public int getColor(Object key) {
		return colors.get(Math.floorMod(key.hashCode(), colors.size()));
	}
}
