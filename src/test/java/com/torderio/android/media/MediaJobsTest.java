/*
 * Drives the media dialog in a script session over photo files in the SDK's local folder and photo
 * uploads put into SocialApi, checking the grid, the ImageViewTouch viewer, sharing, deleting and
 * the paged online list. png makes the image bytes both sources use. The helpers click or
 * long-press grid cells by position and settle the session afterwards, and thumb reads the Bitmap
 * a cell shows so cells can be compared by identity.
 */
package com.torderio.android.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.Media;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.quanolor.android.host.SocialApi;
import com.quanolor.android.host.TordeRioApp;
import com.ralbetec.support.v4.app.DialogFragment;
import com.ralbetec.support.v4.app.RalbetecActivity;
import com.torderio.android.SocialPlay;
import com.torderio.android.core.interfaces.OnLoadMoreListener;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.media.widget.ImageViewTouch;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The media dialog's local and online photos, the viewer, share and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class MediaJobsTest {

	/**
	 * Script line that starts TordeRioActivity with DialogType MEDIA.
	 */
	private static final String MEDIA = "intent com.torderio.android.core.TordeRioActivity com.torderio.android.DialogType=MEDIA";
	private Play play;

	@After
	public void stop() throws Exception {
		SocialPlay.stop(play);
	}

	/**
	 * Encodes a 32 by 32 RGB image as PNG with javax.imageio on the JVM.
	 */
	private static byte[] png(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().setColor(new Color(rgb));
		image.getGraphics().fillRect(0, 0, 32, 32);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Object thumb(GridView grid, int cell) {
		// Takes the first child of the cell as its ImageView and returns the Bitmap object itself,
		// for identity comparison.
		return ((BitmapDrawable) ((ImageView) ((ViewGroup) grid.getChildAt(cell)).getChildAt(0)).getDrawable()).getBitmap();
	}

	/** Taps the photo and waits a moment: the viewer's image loader hands its results over in batches. */
	private void open(GridView grid, int cell) throws Exception {
		// The position is passed as the id too, and performItemClick calls the grid's item click
		// listener.
		grid.performItemClick(grid.getChildAt(cell), cell, cell);
		play.settle();
		// Advancing the main looper clock by one second lets delayed posts run; the settles around
		// it pick up the work they start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		play.settle();
	}

	private void longPress(GridView grid, int cell) throws Exception {
		// The long-click listener is called directly with the cell view, and the position passed
		// as position and id.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(cell), cell, cell);
		play.settle();
	}

	/** Photos the logged-in player has uploaded. */
	private static void addOnlinePhotos(int n) throws Exception {
		SocialApi social = Network.get(SocialApi.class);
		synchronized (social) {
			for (int i = 0; i < n; i++) {
				SocialApi.Upload u = new SocialApi.Upload();
				// Ids contain the user id, so uploads for different users in one run never share a
				// key; 25 photos give ids ending in -0 to -24.
				u.attachmentId = "photo-" + TordeRioPreferences.getInstance().getUserId() + "-" + i;
				u.type = "image";
				u.fileName = "p" + i + ".png";
				u.userId = TordeRioPreferences.getInstance().getUserId();
				u.bytes = png(0x010101 * i);
				social.uploads.put(u.attachmentId, u);
			}
		}
	}

	@Test
	public void localPhotosViewShareAndDelete() throws Exception {
		play = SocialPlay.device("media-local");
		SocialPlay.login(play, "local@mail.example");
		// the device's photos in the SDK's folder
		File folder = new File(String.format(StorageUtil.LOCAL_PHOTO_DIRECTORY, RuntimeEnvironment.getApplication().getPackageName()));
		// The folder path is LOCAL_PHOTO_DIRECTORY filled with the package name; mkdirs creates it
		// if missing.
		folder.mkdirs();
		// Four files, one a text file, so a grid count of three shows that only the picture files
		// are listed.
		String[] names = { "a.png", "b.jpg", "c.png", "notes.txt" };
		for (int i = 0; i < names.length; i++)
			Files.write(new File(folder, names[i]).toPath(), png(0x202020 * (i + 1)));

		play.line(MEDIA);
		GridView grid = SocialPlay.view(GridView.class);
		assertEquals(3, grid.getCount());
		open(grid, 0);
		assertNotNull(SocialPlay.view(ImageViewTouch.class).getDrawable());
		// Back closes the viewer and leaves the grid.
		play.line("back");
		assertNull(SocialPlay.view(ImageViewTouch.class));

		longPress(grid, 0);
		// No TordeRio app is installed in this test, so Share leads to Install, which opens the
		// app's page.
		play.line("tap Share");
		play.line("tap Install");
		assertEquals("http://app.example", play.toOtherApps.get(play.toOtherApps.size() - 1).getDataString());

		// Grid items are file paths, kept here to check that the file itself is deleted.
		String deleted = (String) grid.getItemAtPosition(0);
		longPress(grid, 0);
		play.line("tap Delete");
		assertFalse(new File(deleted).exists());
		assertEquals(2, grid.getCount());
		// After the delete the first two cells must show different Bitmap objects, so no cell
		// keeps the thumbnail of the row that moved up.
		assertNotSame(thumb(grid, 0), thumb(grid, 1));
	}

	@Test
	public void sharingEachOfTwoLocalPhotosPostsThatPhoto() throws Exception {
		play = SocialPlay.device("media-share");
		SocialPlay.login(play, "share@mail.example");
		TordeRioApp.install("bob");
		// Two photos on the device and the TordeRio app installed, so Share sends an intent whose
		// data URI is read back through the content resolver.
		Media.install();
		Media.addLocalPhoto("a.png");
		Media.addLocalPhoto("b.png");
		play.line(MEDIA);
		GridView grid = SocialPlay.view(GridView.class);
		// Both cells are shared in turn, so a share that kept the first photo fails on the second.
		for (int cell = 0; cell < 2; cell++) {
			longPress(grid, cell);
			play.line("tap Share");
			// The posted URI must yield exactly the bytes of the file behind that cell.
			Uri posted = play.toOtherApps.get(play.toOtherApps.size() - 1).getData();
			assertArrayEquals(Files.readAllBytes(new File((String) grid.getItemAtPosition(cell)).toPath()),
					RuntimeEnvironment.getApplication().getContentResolver().openInputStream(posted).readAllBytes());
		}
	}

	@Test
	public void onlinePhotosPageByPage() throws Exception {
		play = SocialPlay.device("media-online");
		SocialPlay.login(play, "online@mail.example");
		play.line(MEDIA);
		play.line("tap Online");
		// With no uploads the online tab shows its empty message.
		assertNotNull(SocialPlay.shown("No photo found"));
		play.line("back");

		// Twenty-five uploads: the first page shows twenty and scrolling to the end loads the last
		// five.
		addOnlinePhotos(25);
		play.line(MEDIA);
		play.line("tap Online");
		GridView grid = SocialPlay.view(GridView.class);
		assertEquals(20, grid.getCount());
		grid.setSelection(grid.getCount() - 1);
		play.settle();
		assertEquals(25, grid.getCount());
		open(grid, 0);
		View viewer = SocialPlay.view(ImageViewTouch.class);
		assertNotNull(((ImageView) viewer).getDrawable());
	}

	@Test
	public void onlinePhotosPageAnsweredAfterTheDialogClosedIsDropped() throws Exception {
		play = SocialPlay.device("media-online-closed");
		SocialPlay.login(play, "closed@mail.example");
		addOnlinePhotos(20);
		play.line(MEDIA);
		play.line("tap Online");
		GridView grid = SocialPlay.view(GridView.class);
		// The load-more listener is read out of the grid's scroll listener so the next page can be
		// asked for directly.
		OnLoadMoreListener.LoadMoreListener page = ReflectionHelpers.getField(ReflectionHelpers.getField(grid, "mOnScrollListener"), "listener");
		SocialApi social = Network.get(SocialApi.class);
		// From here requests to social-api.example fail; the SocialApi is added back in finally so
		// later tests reach it.
		Network.add(SocialPlay.unreachable("social-api.example"));
		try {
			// the next page is asked, and the dialog closes before its failure comes back
			page.onLoadMore();
			DialogFragment media = (DialogFragment) ((RalbetecActivity) play.top()).getSupportFragmentManager().findFragmentByTag("MEDIA");
			media.dismiss();
			// executePendingTransactions removes the dialog at once, before settle delivers the
			// failed page.
			media.getFragmentManager().executePendingTransactions();
			play.settle();
		} finally {
			Network.add(social);
		}
		// The late answer must not bring the grid back.
		assertNull(SocialPlay.view(GridView.class));
	}
}
