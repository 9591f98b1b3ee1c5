/*
 * Stand-in for SocialAuth's listener of a provider call's result.
 */
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
	void onExecute(String provider, T value);

	void onError(SocialAuthError error);
}
