package com.torderio.android.core.utility;

/**
 * The social SDK's name for the game SDK's encrypted SharedPreferences (one class).
 */
public class SecurePreferences extends com.ralbetec.gamesdk.core.SecurePreferences { public SecurePreferences(android.content.Context context) { super(context); } }
