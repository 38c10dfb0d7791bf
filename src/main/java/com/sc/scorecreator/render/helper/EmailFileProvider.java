package com.sc.scorecreator.render.helper;

import androidx.core.content.FileProvider;

/**
 * File provider for sharing files via e-mail.
 */
public class EmailFileProvider extends FileProvider {
	@Override
	public final boolean onCreate() {
		return true;
	}
}
