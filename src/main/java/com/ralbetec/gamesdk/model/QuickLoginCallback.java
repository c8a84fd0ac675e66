/*
 * Callback for a quick login; it receives either the resulting session or an error text.
 */
package com.ralbetec.gamesdk.model;

public interface QuickLoginCallback {
  void onQuickLoginSuccess(RalbetecSession session);

  void onQuickLoginError(String error);
}
