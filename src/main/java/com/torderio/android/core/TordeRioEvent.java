package com.torderio.android.core;

/**
 * The events the social SDK posts on the EventBus. Subscribers use onEventMainThread(T).
 */
public class TordeRioEvent {

	/**
	 * Closes TordeRioActivity.
	 */
	public static class FinishTordeRioActivity {
	}

	/**
	 * Shows the floating SDK button again.
	 */
	public static class ShowSDKButton {
	}

	/**
	 * Hides the floating SDK button while a social screen is open.
	 */
	public static class HideSDKButton {
	}

	/**
	 * Posted after a login; shows the welcome banner with the user's name and avatar URL.
	 */
	public static class Welcome {
		private String name;
		private String avatar;

		public Welcome(String name, String avatar) {
			this.name = name;
			this.avatar = avatar;
		}

		public String getName() {
			return name;
		}

		public String getAvatar() {
			return avatar;
		}
	}

	public static class DismissLogin {
	}

	public static class CreateNewClan {
	}

	public static class InviteUserPlayGame {
	}
}
