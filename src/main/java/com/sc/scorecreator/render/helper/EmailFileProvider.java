package com.sc.scorecreator.render.helper;

import provider.ExternalFileProvider;

/**
 * File provider for sharing files via e-mail.
 */
public class EmailFileProvider extends ExternalFileProvider {
	@Override
	public final boolean onCreate() {
		return true;
	}
}
