/*
 * Makes sure the app holds the read and write external storage permissions, then reports the
 * outcome to the starting activity as an activity result. onCreate checks at once and finishes
 * with RESULT_OK if both are held. Otherwise it asks the system and waits for
 * onRequestPermissionsResult, which finishes with RESULT_OK or RESULT_CANCELED.
 */
package ch.banana.banana8;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

//==============================================================================================
public class PermissionsActivity extends Activity
//==============================================================================================
{

  /**
   * Request code that ties the permission request to its callback; results carrying any other code
   * are ignored.
   */
  final int MY_PERMISSIONS_REQUEST_ID = 8;

  //--------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    checkSelfPermission();
  }

  //--------------------------------------------------------------------------------------------
  private void setReturnValue( boolean ok)
  {
    if( ok) {
      setResult( RESULT_OK);
      Log.i( "BananaAndroid", "PERMISSIONS ok");
    } else {
      setResult( RESULT_CANCELED);
      Log.i( "BananaAndroid", "PERMISSIONS no");
    }
    // Finishing right after setting the result hands control and the result back to the starting
    // activity.
    finish();
  }

  //--------------------------------------------------------------------------------------------
  private void checkSelfPermission() {
    try {
      if (hasPerms()) {
        setReturnValue( true);
      } else {
        Log.e("PERMS", "Missing permissions");
        // The dialog is asynchronous, so the activity stays open until onRequestPermissionsResult
        // arrives.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
            MY_PERMISSIONS_REQUEST_ID);
      }
    } catch( Exception e) {
      e.printStackTrace();
    }
  }

  //--------------------------------------------------------------------------------------------
  private boolean hasPerms() {
    // The two check results are OR-ed bitwise. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is
    // -1, so 0 | -1 = -1, and the result equals GRANTED only when both permissions are held.
    return ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
           | ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE))
           == PackageManager.PERMISSION_GRANTED;
  }

  //--------------------------------------------------------------------------------------------
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch( requestCode) {
      case MY_PERMISSIONS_REQUEST_ID: {
        // Only the first entry, READ_EXTERNAL_STORAGE, decides the result. An empty array, as
        // returned when the request is interrupted, counts as refused.
        if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setReturnValue( true);
        } else {
          setReturnValue( false);
        }
      }
    }
  }

} // PermissionsActivity
