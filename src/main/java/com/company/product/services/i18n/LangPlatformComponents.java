package com.company.product.services.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Messages of the platform components, from the bundle {@code LangPlatformComponents.properties}. */
public final class LangPlatformComponents {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("LangPlatformComponents");

	private LangPlatformComponents() {
	}

	public static String get(String key, Object... args) {
		return MessageFormat.format(BUNDLE.getString(key), args);
	}
}
