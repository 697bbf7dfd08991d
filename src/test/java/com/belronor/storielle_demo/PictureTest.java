/*
 * Robolectric tests for putting a picture or video on a new story's title page, through
 * add_story's picture-button menu and through the long-press menu on the picture. Each test makes
 * the story with newStory and picks a menu item. The test then plays the other app, either by
 * handing a result back to the page or by following the screen it started through Host. Finally it
 * checks the files under folder 2 and what the picture view shows. The tests share the fake media
 * provider registered in setUp. The Build fields that samsung() overwrites are saved before each
 * test and restored after it.
 */
package com.belronor.storielle_demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aviary.android.feather.sdk.FeatherActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 4: a picture or video on a page, through the picture button's menu of add_story and the
 * long-press menu on the picture. The new story of a fresh install is record 2 (the sample is 1),
 * so its title page lives in ShowAndTell-demo/2/.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	// Menu items of the picture button (default menu; on samsung Annotate is 8 and the rest move up).
	private static final int DRAW = 0, GALLERY = 1, FILES = 2, CAMERA = 3, VIDEO_GALLERY = 4, VIDEO_FILES = 5,
			ROTATE = 7, EDIT = 8, REMOVE = 9, ANNOTATE_SAMSUNG = 8;

	/**
	 * Build values as they were before the test, kept so restoreDevice can put them back.
	 */
	private String brand, manufacturer;
	/**
	 * The external storage root, where the tests place the files that a person or the gallery
	 * would provide.
	 */
	private File card;
	/**
	 * Tests set data, the path its query returns in the DATA column, and files, the Uris it can
	 * open.
	 */
	private Host.MediaProvider media;

	/**
	 * Creating the provider here registers it for authority "media" before any test opens a
	 * picture.
	 */
	@Before
	public void setUp() {
		// Read before any test can call samsung().
		brand = Build.BRAND;
		manufacturer = Build.MANUFACTURER;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		card = Environment.getExternalStorageDirectory();
		// The host's part: the media provider that the gallery answers from.
		media = Host.mediaProvider();
	}

	/**
	 * Build's fields are static, so without this step the samsung values would stay in place after
	 * the test.
	 */
	@After
	public void restoreDevice() {
		ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
	}

	/**
	 * The raw picture is 640x480 (the gallery test checks this). It should give an exact copy, a
	 * 192x144 copy for the page and an 88x66 thumbnail, all 4:3.
	 */
	@Test
	public void pictureFromFilesShowsOnPageAndAsListThumbnail() throws Exception {
		File photo = Host.putFile(R.raw.pic, new File(card, "DCIM/photo.jpg"));
		add_story page = Host.pictureFromFiles(newStory());

		// Compares bytes, so the copy from the file browser must be unchanged.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(Host.storage("2/pic.jpg").toPath()));
		assertShows(page, "2/pic.jpg.jpg", "192x144");
		assertEquals("88x66", size(Host.storage("2/pic.jpg.PNG")));

		// Back on the page starts the list again, which is then built from the recorded intent.
		Host.back(page);
		Storielle1Activity list = Host.follow(page, Storielle1Activity.class);
		ImageView thumb = (ImageView) list.getListAdapter().getView(0, null, list.getListView())
				.findViewById(R.id.i_thumb);
		// Reads ImageView's private mUri to see which file the list row was given.
		assertEquals(Uri.fromFile(Host.storage("2/pic.jpg.PNG")), ReflectionHelpers.getField(thumb, "mUri"));
		assertEquals(66, thumb.getDrawable().getIntrinsicHeight());
	}

	@Test
	public void drawAndEditGoThroughThePhotoEditor() {
		add_story page = newStory();

		// Draw opens the editor on abg.jpg in the app's folder and has it write to the page's
		// pic.jpg.
		Intent draw = runEditor(page, DRAW);
		assertEquals(Host.storage("abg.jpg").getPath(), draw.getData().getPath());
		assertEquals(Host.storage("2/pic.jpg").getPath(), ((Uri) draw.getParcelableExtra("output")).getPath());
		assertEquals("640x480", size(Host.storage("2/pic.jpg")));
		assertShows(page, "2/pic.jpg.jpg", "192x144");
		assertTrue(Host.storage("2/pic.jpg.PNG").exists());

		// Edit opens the editor on the page's existing picture, not on abg.jpg.
		Intent edit = runEditor(page, EDIT);
		assertEquals(Host.storage("2/pic.jpg").getPath(), edit.getData().getPath());
		assertShows(page, "2/pic.jpg.jpg", "192x144");
	}

	@Test
	public void imageFromGallery() throws Exception {
		// Must be set before the pick, because the provider's query answers this path whatever Uri
		// it is asked about.
		media.data = Host.putFile(R.raw.pic, new File(card, "DCIM/gallery.jpg")).getPath();
		add_story add = newStory();
		pictureMenu(add, GALLERY);
		IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		// The gallery pick is started for a result under request code 999, the same code as the
		// camera capture.
		assertEquals(999, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// After the result, the page starts a new add_story, which is built here from the recorded
		// intent.
		add_story page = Host.follow(add, add_story.class);

		assertEquals("640x480", size(Host.storage("2/pic.jpg")));
		assertShows(page, "2/pic.jpg.jpg", "192x144");
		assertTrue(Host.storage("2/pic.jpg.PNG").exists());
	}

	@Test
	public void galleryPictureWithoutFilePathIsReadThroughTheResolver() throws Exception {
		// A gallery that hands out content without a file path (DATA is null).
		Uri picked = Uri.parse("content://media/external/images/media/8");
		// With DATA null, only openFile on the registered Uri can supply the picture's bytes.
		media.data = null;
		media.files.put(picked, Host.putFile(R.raw.pic, new File(card, "DCIM/cloud.jpg")));
		add_story add = newStory();
		pictureMenu(add, GALLERY);
		IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();

		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		// No toast means the page reported no error while reading through the resolver.
		assertNull(ShadowToast.getTextOfLatestToast());
		add_story page = Host.follow(add, add_story.class);
		assertShows(page, "2/pic.jpg.jpg", "192x144");
	}

	@Test
	public void pictureFromCameraIsTurnedForThePortraitScreen() throws Exception {
		add_story add = newStory();
		pictureMenu(add, CAMERA);
		IntentForResult capture = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(999, capture.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

		// Android turned the page's file:// output into the media Uri of that file; the camera
		// app writes its photo (landscape pixels) there.
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Host.MediaProvider.call maps a file to a content Uri. This checks that the camera's
		// output Uri stands for the page's pic.jpg.
		assertEquals(Host.storage("2/pic.jpg"), media.files.get(output));
		// Writing the raw picture to that file plays the part of the camera saving its photo.
		Host.putFile(R.raw.pic, media.files.get(output));
		// The result carries no intent, because the camera has already written to the output Uri.
		shadowOf(add).receiveResult(capture.intent, Activity.RESULT_OK, null);
		add_story page = Host.follow(add, add_story.class);

		// Width and height are swapped against the landscape cases: the shown copy is 160x213, the
		// thumbnail 66x88 instead of 88x66.
		assertShows(page, "2/pic.jpg.jpg", "160x213");
		assertEquals("66x88", size(Host.storage("2/pic.jpg.PNG")));
		// The title typed before the camera started is saved in the story row during the round
		// trip.
		assertEquals("Boat", Host.story("2", "story_title"));
	}

	@Test
	public void cancelledCameraLeavesThePictureAsItWas() {
		add_story add = newStory();
		// Draw first, so there is a picture to keep.
		runEditor(add, DRAW);
		pictureMenu(add, CAMERA);
		IntentForResult capture = shadowOf(add).getNextStartedActivityForResult();

		shadowOf(add).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);

		// Either outcome of a cancel is accepted: the page restarts, or it stays as it is.
		add_story page = add.isFinishing() ? Host.follow(add, add_story.class) : add;
		assertShows(page, "2/pic.jpg.jpg", "192x144");
	}

	@Test
	public void videoFromFilesWritesFrameCopies() throws Exception {
		Host.putFile(R.raw.video, new File(card, "Movies/clip.mp4"));
		// Registered before the page opens, keyed by the path the video is copied to.
		videoFrame(Host.storage("2/letter.mp4"));
		add_story add = newStory();
		pictureMenu(add, VIDEO_FILES);
		AndroidFileBrowserVideo browser = Host.follow(add, AndroidFileBrowserVideo.class);
		Host.tapEntry(browser, "/Movies");
		Host.tapEntry(browser, "/clip.mp4");
		// Confirms the file browser's dialog, which starts add_story again.
		Host.press(DialogInterface.BUTTON_POSITIVE);
		add_story page = Host.follow(browser, add_story.class);

		assertVideoPage(page);
	}

	@Test
	public void videoFromGalleryTakesMp4AndRefusesOtherTypes() throws Exception {
		videoFrame(Host.storage("2/letter.mp4"));
		add_story add = newStory();
		// A pick given up once leaves the next one working.
		pictureMenu(add, VIDEO_GALLERY);
		// Cancelling the first pick must not block the second.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		media.data = Host.putFile(R.raw.video, new File(card, "Movies/clip.avi")).getPath();
		pickVideo(add);
		// An .avi file is refused with a toast, nothing is copied, and the page stays open.
		assertEquals(add.getString(R.string.Video_file_type_not_supported), ShadowToast.getTextOfLatestToast());
		assertFalse(Host.storage("2/letter.mp4").exists());
		assertFalse(add.isFinishing());

		media.data = Host.putFile(R.raw.video, new File(card, "Movies/clip.mp4")).getPath();
		pickVideo(add);
		assertVideoPage(Host.follow(add, add_story.class));
	}

	@Test
	public void rotateTurnsTheCopiesAndRemoveDeletesThePicture() {
		add_story page = newStory();
		runEditor(page, DRAW);

		pictureMenu(page, ROTATE);
		// Rotate swaps the shown copy to 144x192 and the thumbnail to 66x88. The full picture
		// keeps its 640x480.
		assertShows(page, "2/pic.jpg.jpg", "144x192");
		assertEquals("66x88", size(Host.storage("2/pic.jpg.PNG")));
		assertEquals("640x480", size(Host.storage("2/pic.jpg")));

		pictureMenu(page, REMOVE);
		assertFalse(Host.storage("2/pic.jpg").exists());
		assertFalse(Host.storage("2/pic.jpg.jpg").exists());
		assertFalse(Host.storage("2/pic.jpg.PNG").exists());
		// After Remove, all three files are deleted and the picture view is hidden.
		assertEquals(View.GONE, page.findViewById(R.id.i_title).getVisibility());
	}

	@Test
	public void longPressOnThePictureRotatesOrEdits() {
		add_story page = newStory();
		runEditor(page, DRAW);

		longPress(page);
		// Rotate and Edit; Annotate is left out on this brand.
		assertEquals(2, Host.dialog().getListView().getCount());
		Host.chooseItem(0);
		assertShows(page, "2/pic.jpg.jpg", "144x192");

		longPress(page);
		Host.chooseItem(1);
		IntentForResult edit = shadowOf(page).getNextStartedActivityForResult();
		// The same request code as the editor started from the picture menu.
		assertEquals(888888, edit.requestCode);
		assertEquals(FeatherActivity.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(Host.storage("2/pic.jpg").getPath(), edit.intent.getData().getPath());
	}

	@Test
	public void drawOnSamsungSavesTheDrawingAsThePagePicture() {
		samsung();
		add_story add = newStory();
		pictureMenu(add, DRAW);
		SPen_Example_SAMMEditor pen = Host.follow(add, SPen_Example_SAMMEditor.class);
		// The page finishes once the drawing screen opens.
		assertTrue(add.isFinishing());

		// The first child of the content view is the drawing screen's layout: child 1 takes the
		// stroke, and clicking child 0 reopens the page.
		ViewGroup screen = (ViewGroup) ((ViewGroup) pen.findViewById(android.R.id.content)).getChildAt(0);
		stroke(screen.getChildAt(1));
		screen.getChildAt(0).performClick();
		add_story page = Host.follow(pen, add_story.class);

		// The drawing is saved as a 320x240 picture and shown at 192x144, like the other landscape
		// pictures.
		assertEquals("320x240", size(Host.storage("2/pic.jpg")));
		assertShows(page, "2/pic.jpg.jpg", "192x144");
		assertTrue(Host.storage("2/pic.jpg.PNG").exists());
	}

	@Test
	public void annotateOnSamsungDrawsOnThePictureAtScreenSize() throws Exception {
		samsung();
		Host.putFile(R.raw.pic, new File(card, "DCIM/photo.jpg"));
		add_story page = Host.pictureFromFiles(newStory());

		pictureMenu(page, ANNOTATE_SAMSUNG);
		SPen_annot annot = Host.follow(page, SPen_annot.class);
		Intent started = annot.getIntent();
		// The annotation screen receives the page picture's path, and the width and height as
		// strings.
		assertEquals(new File(started.getStringExtra("ExtraSelectedPath")), Host.storage("2/pic.jpg"));
		assertEquals("320", started.getStringExtra("spen_w"));
		assertEquals("240", started.getStringExtra("spen_h"));

		// Back on the drawing screen saves as Save does.
		Host.back(annot);
		add_story annotated = Host.follow(annot, add_story.class);
		assertEquals("320x240", size(Host.storage("2/pic.jpg")));
		assertShows(annotated, "2/pic.jpg.jpg", "192x144");
	}

	// ---- steps

	/** From the list: Add, then a title typed on the new story's title page. */
	private add_story newStory() {
		// A fresh install holds only the sample story, so this new story is record 2.
		Storielle1Activity list = Host.launch();
		Host.tap(list, R.id.b_add_story);
		add_story add = Host.follow(list, add_story.class);
		Host.type(add, R.id.e_story_title, "Boat");
		return add;
	}

	private void pictureMenu(add_story page, int item) {
		Host.tap(page, R.id.bb_pict_gallery);
		// chooseItem idles the main looper, so the item's action has run when it returns.
		Host.chooseItem(item);
	}

	/** Runs the photo editor the menu item starts and hands its result back; returns its intent. */
	private Intent runEditor(add_story page, int item) {
		pictureMenu(page, item);
		// Builds the editor from the intent the page started, so the editor can set its result
		// code and result intent.
		IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(888888, started.requestCode);
		FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, started.intent).setup().get();
		// Hands back whatever the editor set, as Android would deliver it to the page.
		shadowOf(page).receiveResult(started.intent, shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		return started.intent;
	}

	/** Video from gallery: the gallery answers with a media Uri whose DATA is media.data. */
	private void pickVideo(add_story add) {
		pictureMenu(add, VIDEO_GALLERY);
		IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		// Video picks use request code 998, unlike the 999 of pictures.
		assertEquals(998, pick.requestCode);
		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/5")));
	}

	private void longPress(add_story page) {
		page.findViewById(R.id.i_title).performLongClick();
		// Idling lets the long-click's menu dialog show before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void samsung() {
		ReflectionHelpers.setStaticField(Build.class, "BRAND", "samsung");
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
	}

	private static void stroke(View drawing) {
		// One stroke from (20,20) through (120,90) to (200,150), with event times of 0, 10 and 20
		// ms.
		drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 150, 0));
	}

	/**
	 * The host's part: Robolectric decodes no video, so the frame the device would read from the
	 * page's letter.mp4 (320x240, 2 s, frame at the middle) is registered for that path.
	 */
	private static void videoFrame(File video) {
		// The registration is keyed by the absolute path, which must match the path the app reads
		// from.
		String path = video.getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// 1,000,000 µs is 1 s, the middle of the 2000 ms duration given above.
		ShadowMediaMetadataRetriever.addFrame(path, 1000000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
	}

	// ---- checks

	private static void assertVideoPage(add_story page) throws Exception {
		// letter.mp4 must be as long as the picked clip, so the video is copied whole.
		assertEquals(Files.size(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4").toPath()),
				Host.storage("2/letter.mp4").length());
		assertShows(page, "2/pic.jpg.jpg", "192x144");
		assertEquals("88x66", size(Host.storage("2/pic.jpg.PNG")));
		// A page with a video shows the speaker and hides the sound-gallery button.
		assertEquals(View.VISIBLE, page.findViewById(R.id.i_speaker).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.bb_sound_gallery).getVisibility());
	}

	/** The page's picture view is visible and shows that file, at that size. */
	private static void assertShows(add_story page, String file, String size) {
		ImageView picture = (ImageView) page.findViewById(R.id.i_title);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// The view's Uri is compared as a path with the expected file.
		assertEquals(Host.storage(file), new File(ReflectionHelpers.getField(picture, "mUri").toString()));
		assertEquals(size, size(Host.storage(file)));
		// The drawable's intrinsic size must equal the file's size, so the view holds the decoded
		// file at its own size.
		assertEquals(size, picture.getDrawable().getIntrinsicWidth() + "x" + picture.getDrawable().getIntrinsicHeight());
	}

	private static String size(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Reads only the image's bounds, without decoding its pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		return bounds.outWidth + "x" + bounds.outHeight;
	}
}
