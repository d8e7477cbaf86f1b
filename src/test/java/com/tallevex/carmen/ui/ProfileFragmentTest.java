/*
 * Robolectric tests of the profile screen, opened from the home screen through AppHarness. They
 * check the username and heart counts the screen shows for a canned /updateaccount reply. They
 * also submit the rating dialog and check the feedback request. Two tests pick a file through the
 * gallery chooser, feeding the result back by hand: a real picture must replace the avatar file,
 * and a file that does not decode must leave it unchanged. Many views are reached by raw resource
 * ids, and text reads a TextView's text by id.
 */
package com.tallevex.carmen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.StartScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/**
	 * The view is cast to TextView, so the id must belong to a TextView or a subclass; an id
	 * missing from the layout gives null and then a NullPointerException on getText.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theProfileShowsTheUserAndTheHeartsTheServerCounts() throws Exception {
		// The three counts in this reply feed the checks below, where 1200 is expected back with a
		// grouping comma as 1,200.
		harness.replies.put("/updateaccount", "{\"heartsCount\":1200,\"heartsBoughtCount\":300,\"heartsSpentCount\":500}");
		StartScreenActivity home = AppHarness.startHome();
		// The profile is opened only after the app has taken in the reply's heartsCount, so the
		// screen reads the updated total and not an earlier value.
		AppHarness.runMainUntil(() -> CarmenApp.getUserLifetimeHearts() == 1200);
		AppHarness.openProfile(home);

		assertEquals("@maria", text(home, 2131297940));
		assertEquals("1,200", text(home, 2131297231));
		assertEquals("1,000", text(home, 2131296693));
	}

	@Test
	public void feedbackFromTheProfileGoesToTheServer() throws Exception {
		StartScreenActivity home = AppHarness.startHome();
		AppHarness.openProfile(home);
		// This click opens the rating dialog, which ShadowDialog.getLatestDialog returns as the
		// dialog shown most recently.
		home.findViewById(2131296817).performClick();
		Dialog rating = ShadowDialog.getLatestDialog();
		((RatingBar) rating.findViewById(2131296723)).setRating(4);
		((EditText) rating.findViewById(2131297455)).setText("More games");
		// Submitting a rating of 4 with a comment must post the account id, the rating, the
		// comment and the Profile source to the feedback path, and must close the dialog.
		rating.findViewById(2131297459).performClick();

		String feedback = harness.awaitRequest("POST /secure/rest/v1/feedback");
		assertTrue(feedback, feedback.contains("\"id\":\"+12025550100\"") && feedback.contains("\"rating\":4")
				&& feedback.contains("\"comment\":\"More games\"") && feedback.contains("\"source\":\"Profile\""));
		assertFalse(rating.isShowing());
	}

	@Test
	public void aPictureFromTheGalleryBecomesTheAvatarAndANewScreenNameIsRegistered() throws Exception {
		// The write-storage permission is granted up front so the picture flow does not stop at a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A real 400 by 300 JPEG is written so that the picked file decodes as an image.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		StartScreenActivity home = AppHarness.startHome();
		AppHarness.openProfile(home);
		// This click must leave an avatar file in the files directory; its bytes are saved so the
		// test can later tell whether the pick rewrote the file.
		home.findViewById(2131297419).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File avatar = new File(home.getFilesDir(), "LR_Profile.jpg");
		byte[] before = Files.readAllBytes(avatar.toPath());

		home.findViewById(R.id.profile_pic).performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the choice dialog is the option that leads to the ACTION_PICK intent checked
		// below.
		shadowOf(choice.getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		// The started activity is a chooser, so the pick intent is read from its EXTRA_INTENT.
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// receiveResult hands the activity RESULT_OK and the file's URI, as though the user had
		// picked that file in the gallery.
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertFalse(Arrays.equals(before, Files.readAllBytes(avatar.toPath())));

		((EditText) home.findViewById(R.id.screenname_input)).setText("Maria K");
		home.findViewById(R.id.done_button).performClick();
		// The looper is idled only after the request has been seen, so the handling of the reply
		// has run before the screen name, the picture flag and the fragment's removal are checked.
		harness.awaitRequest("POST /secure/rest/v1/screenName");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Maria K", CarmenApp.loadScreenname());
		assertTrue(CarmenApp.isProfilePicAdded());
		assertNull(home.getSupportFragmentManager().findFragmentByTag("profile_input_fragment"));
	}

	@Test
	public void aGalleryFileThatIsNotAPictureLeavesTheAvatarAsItWas() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
		Files.write(notes.toPath(), "shopping list: bread, milk".getBytes("UTF-8"));
		// With invalid image data disallowed, Robolectric's BitmapFactory returns null for the
		// text file instead of a placeholder bitmap, so the pick meets a real decode failure.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		StartScreenActivity home = AppHarness.startHome();
		AppHarness.openProfile(home);
		home.findViewById(2131297419).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File avatar = new File(home.getFilesDir(), "LR_Profile.jpg");
		byte[] before = Files.readAllBytes(avatar.toPath());

		home.findViewById(R.id.profile_pic).performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choice.getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
		shadowOf(Looper.getMainLooper()).idle();

		// Equal bytes show that the avatar file was not rewritten for the file that failed to
		// decode.
		assertTrue(Arrays.equals(before, Files.readAllBytes(avatar.toPath())));
	}
}
