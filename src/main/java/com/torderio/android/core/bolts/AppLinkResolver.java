package com.torderio.android.core.bolts;

import android.net.Uri;

/**
 * Resolves AppLinks from various sources.
 */
public interface AppLinkResolver {

  /**
   * Asynchronously resolves App Link data for the given url. App Links (http://applinks.org) can be
   * embedded in many different sources.
   *
   * @param uri The uri to resolve.
   * @return A Task that will be resolved with an AppLink, or contain an error trying to find one.
   */
  Task<AppLink> getAppLinkFromUrlInBackground(Uri uri);
}
