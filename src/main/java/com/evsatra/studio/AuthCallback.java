/*
 * Turns the end of one biometric prompt into a single MainActivity.loadRelayUrl call for the
 * stored request id. Success passes true with an empty message, and an error passes false with the
 * error text.
 */
package com.evsatra.studio;

import androidx.biometric.BiometricPrompt;

/** Reports the outcome of a biometric prompt for one request back to MainActivity. */
class AuthCallback extends BiometricPrompt.AuthenticationCallback {
  final MainActivity activity;
  final String requestId;
  AuthCallback(MainActivity activity, String requestId) {
    this.activity = activity;
    this.requestId = requestId;
  }

  @Override
  public void onAuthenticationError(int errorCode, CharSequence errString) {
    // A null error text is sent as "cancelled", so the message passed on is never null.
    MainActivity.loadRelayUrl(
        this.activity,
        this.requestId,
        false,
        errString != null ? errString.toString() : "cancelled");
  }

  @Override
  public void onAuthenticationFailed() {
  }

  @Override
  public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
    MainActivity.loadRelayUrl(
        this.activity,
        this.requestId,
        true,
        "");
  }
}
