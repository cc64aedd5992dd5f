/*
 * Drives MainActivity under Robolectric against an in-process content provider that serves files
 * from the application's cache folder, so each test can check opening, saving and saving-as by
 * reading those files back. Each test starts the activity with an intent and answers the
 * PermissionsActivity request it launches. It then compares the shown text and the file contents
 * with what it expects. setUp must run first so that the "docs" authority and the source document
 * exist.
 */
package ch.banana.banana8;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

//==============================================================================================
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
//==============================================================================================
{
  //--------------------------------------------------------------------------------------------
  // Serves the files of the cache folder under their own names.
  public static class DocumentProvider extends ContentProvider
  {
    static File file(Uri uri) { return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment()); }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      // Returns one row whose display name is the last path segment, which is the name the
      // activity is expected to show, such as "copy.ac2".
      MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[]{uri.getLastPathSegment()});
      return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The caller's mode is passed through, so reading a missing file throws
      // FileNotFoundException while a write mode creates the file, as Save as needs for copy.ac2.
      return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
    /**
     * These tests never insert, delete or update, so these do nothing.
     */
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  static final Uri DOCUMENT = Uri.parse("content://docs/report.ac2");
  static final Uri NEW_DOCUMENT = Uri.parse("content://docs/copy.ac2");

  private MainActivity m_activity;

  //--------------------------------------------------------------------------------------------
  @Before
  public void setUp() throws Exception
  {
    // Registers the provider under the "docs" authority used by both document URIs; without it
    // those content URIs would not resolve.
    Robolectric.setupContentProvider(DocumentProvider.class, "docs");
    // Every test starts with the source document holding "opened".
    Files.write(DocumentProvider.file(DOCUMENT).toPath(), "opened".getBytes());
  }

  //--------------------------------------------------------------------------------------------
  private String start(Intent intent, int permissionsResult)
  {
    // setup() runs the activity through resume, so onCreate has already requested
    // PermissionsActivity by the time this returns.
    m_activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    ShadowActivity.IntentForResult permissions = shadowOf(m_activity).getNextStartedActivityForResult();
    assertEquals(PermissionsActivity.class.getName(), permissions.intent.getComponent().getClassName());
    // Delivering the permission result triggers the open; no data is passed because MainActivity
    // reads the URI from its launch intent.
    shadowOf(m_activity).receiveResult(permissions.intent, permissionsResult, null);
    return text();
  }

  private Intent view(Uri uri)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream");
    // Checks that the package manager routes a view of this type to MainActivity, so the tests
    // launch it the way another app would.
    assertEquals(MainActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    return intent;
  }

  private String text()
  {
    ViewGroup content = m_activity.findViewById(android.R.id.content);
    // The first child of the content frame is the TextView installed by onCreate.
    return ((TextView) content.getChildAt(0)).getText().toString();
  }

  /**
   * Must match the path MainActivity builds in onCreate.
   */
  private File localCopy() { return new File(m_activity.getFilesDir(), "fromMail.ac2"); }

  private void click(String title)
  {
    Menu menu = shadowOf(m_activity).getOptionsMenu();
    // Looks items up by title and calls the handler directly, so a title that matches nothing does
    // nothing.
    for( int i = 0; i < menu.size(); i++)
      if( title.equals(menu.getItem(i).getTitle().toString()))
        m_activity.onOptionsItemSelected(menu.getItem(i));
  }

  //--------------------------------------------------------------------------------------------
  @Test
  public void openingADocumentCopiesItLocally() throws Exception
  {
    assertEquals("report.ac2 (read only)", start(view(DOCUMENT), Activity.RESULT_OK));
    assertEquals("opened", new String(Files.readAllBytes(localCopy().toPath())));
  }

  //--------------------------------------------------------------------------------------------
  @Test
  public void openingFailuresShowTheError()
  {
    // A content URI whose cache file does not exist and a bare path with no scheme each produce
    // their own message; each call starts a fresh activity.
    assertEquals("File not found", start(view(Uri.parse("content://docs/missing.ac2")), Activity.RESULT_OK));
    assertEquals("Unable to read the selected file",
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("/sdcard/report.ac2")), Activity.RESULT_OK));
  }

  //--------------------------------------------------------------------------------------------
  @Test
  public void refusedPermissionsOpenNothing()
  {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("ch.banana.banana8");
    // With permissions refused the document is never read, so no local copy is made.
    assertEquals("Permissions refused", start(launch.setData(DOCUMENT), Activity.RESULT_CANCELED));
    assertFalse(localCopy().exists());
  }

  //--------------------------------------------------------------------------------------------
  @Test
  public void saveAndSaveAsWriteTheLocalCopy() throws Exception
  {
    start(view(DOCUMENT), Activity.RESULT_OK);
    // Simulates an edit by changing the private copy directly.
    Files.write(localCopy().toPath(), "edited".getBytes());
    click("Save");
    assertEquals("report.ac2 (read only)", text());
    // Save writes the private copy back through the provider to the originally opened document.
    assertEquals("edited", new String(Files.readAllBytes(DocumentProvider.file(DOCUMENT).toPath())));

    click("Save as");
    ShadowActivity.IntentForResult picker = shadowOf(m_activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
    // A cancelled picker must not create the target document.
    shadowOf(m_activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    assertFalse(DocumentProvider.file(NEW_DOCUMENT).exists());
    shadowOf(m_activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(NEW_DOCUMENT));
    // After Save as, the status shows the new document's display name.
    assertEquals("copy.ac2 (read only)", text());
    assertEquals("edited", new String(Files.readAllBytes(DocumentProvider.file(NEW_DOCUMENT).toPath())));
  }

} // MainActivityTest
