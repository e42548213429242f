package com.beldelin.platform.android;

/** The SDK's own texts in the SDK's language. */
public class BeldelinLang {
	private static final BeldelinLang INSTANCE = new BeldelinLang();

	public static BeldelinLang getInstance() {
		return INSTANCE;
	}

	public String loading() {
		return "zh".equals(Beldelin.getLang()) ? "加载中..." : "Loading...";
	}
}
