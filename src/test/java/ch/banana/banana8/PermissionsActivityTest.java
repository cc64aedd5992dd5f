/*
 * Checks how PermissionsActivity handles the external storage read and write permissions under
 * Robolectric. When both are already granted it finishes at once with RESULT_OK. Otherwise it
 * requests them with code 8 and finishes only when the answer to that code arrives.
 */
package ch.banana.banana8;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

//==============================================================================================
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest
//==============================================================================================
{
  /**
   * Order matters, since the requested array is compared element by element.
   */
  static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE };

  //--------------------------------------------------------------------------------------------
  @Test
  public void grantedPermissionsFinishAtOnceWithOk()
  {
    // The permissions are granted before the activity is built, so it should finish without
    // requesting them.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    Activity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  //--------------------------------------------------------------------------------------------
  @Test
  public void missingPermissionsAreAskedForAndOnlyTheAnswerToRequest8SetsTheResult()
  {
    // Three answers to request 8: both granted gives OK, both denied gives cancelled, and an empty
    // grant array also gives cancelled.
    int[][] answers  = { {PERMISSION_GRANTED, PERMISSION_GRANTED}, {PERMISSION_DENIED, PERMISSION_DENIED}, {} };
    int[]   expected = { Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_CANCELED };
    for( int i = 0; i < answers.length; i++) {
      Activity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      assertEquals(8, request.requestCode);
      assertArrayEquals(PERMISSIONS, request.requestedPermissions);
      // An answer under another request code must be ignored: the activity keeps running and its
      // result stays at the default RESULT_CANCELED.
      activity.onRequestPermissionsResult(9, PERMISSIONS, answers[0]);
      assertFalse(activity.isFinishing());
      assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
      activity.onRequestPermissionsResult(8, PERMISSIONS, answers[i]);
      assertTrue(activity.isFinishing());
      assertEquals(expected[i], shadowOf(activity).getResultCode());
    }
  }

} // PermissionsActivityTest
