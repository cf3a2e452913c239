/*
 * Routes each module's request to MessageApiClient tagged with a product type: PTYPE_AV for
 * avRequest and PTYPE_MULTI_VOICE for multiVoiceRequest. Only this package can construct one;
 * RKCloud holds the shared instance.
 */
package com.calvodor.sdkbase;

import com.calvodor.sdkbase.request.MessageApiClient;

/**
 * 各模块的异步请求入口，以产品类型区分
 */
public final class RKCloudHttpKit {
	/**
	 * The audio/video product type. Messages sent with it are pulled back under the same type.
	 */
	public static final int PTYPE_AV = 2;
	public static final int PTYPE_MULTI_VOICE = 3;

	RKCloudHttpKit() {
	}

	public void avRequest(Request request) {
		MessageApiClient.sendRequestWithType(request, PTYPE_AV);
	}

	public void multiVoiceRequest(Request request) {
		MessageApiClient.sendRequestWithType(request, PTYPE_MULTI_VOICE);
	}
}
