/*
 * Gives the publication URL resource, to which callers append a path.
 */
package com.galtero;

import android.content.Context;

import com.rrd.jpt.R;

public class Config {

	public static String getHardCodedPublicationUrl(Context context) {
		return context.getString(R.string.PUBLICATION_URL);
	}
}
