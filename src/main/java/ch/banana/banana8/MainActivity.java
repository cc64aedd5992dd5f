/*
 * Shows one document handed over by another app. On creation it asks PermissionsActivity for a
 * result, and only when that result arrives does it copy the document named by the launch intent's
 * data into a fixed private file. It then shows the document's name or an error. The menu's Save
 * writes the private copy back to the original location, and Save as writes it to a location
 * picked in the system document picker. After each step, FileManagement supplies the text that is
 * shown.
 */
package ch.banana.banana8;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;

//==============================================================================================
public class MainActivity extends Activity
//==============================================================================================
{
  /**
   * Request codes and menu ids reuse the values 1 and 2 without clashing, because they are matched
   * in separate callbacks.
   */
  final int REQUEST_PERMISSIONS_ID = 1;
  final int REQUEST_SAVE_AS_ID     = 2;
  final int MENU_SAVE_ID           = 1;
  final int MENU_SAVE_AS_ID        = 2;

  private TextView       m_textView;
  private FileManagement m_fileManagement = new FileManagement();
  /**
   * Every opened document is copied to this same private file, so opening another one replaces the
   * previous copy.
   */
  private String         m_localPath;
  /**
   * Stays null until a document has been opened; Save checks it and does nothing while it is null.
   */
  private String         m_externalPath;

  //--------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    m_textView = new TextView( this);
    setContentView( m_textView);
    m_localPath = new File( getFilesDir(), "fromMail.ac2").getPath();
    // The document is not opened here; that waits for the permission result in onActivityResult.
    startActivityForResult( new Intent( this, PermissionsActivity.class), REQUEST_PERMISSIONS_ID);
  }

  //--------------------------------------------------------------------------------------------
  private void showResult( boolean ok)
  {
    // On success the text is the file name with a read-only suffix, as in "report.ac2 (read
    // only)"; on failure it is the message FileManagement recorded.
    if( ok)
      m_textView.setText( m_fileManagement.getFileName()
                          + (m_fileManagement.isFileReadOnly() ? " (read only)" : ""));
    else
      m_textView.setText( m_fileManagement.getErrorMessage());
  }

  //--------------------------------------------------------------------------------------------
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch( requestCode) {
      case REQUEST_PERMISSIONS_ID: {
        // The URI comes from the intent that launched this activity; the permission result's data
        // is never read.
        Uri uri = getIntent().getData();
        // If permissions were granted but the launch carried no URI, nothing is opened and the
        // text stays empty.
        if( resultCode != RESULT_OK) {
          m_textView.setText( "Permissions refused");
        } else if( uri != null) {
          m_externalPath = uri.toString();
          showResult( m_fileManagement.GetExternalFile( this, m_externalPath, m_localPath));
        }
        break;
      }
      case REQUEST_SAVE_AS_ID: {
        // A cancelled picker, or a result without data, changes nothing. Save as leaves
        // m_externalPath as it was, so a later Save still targets the document opened at start.
        if( resultCode == RESULT_OK && data != null)
          showResult( m_fileManagement.SaveExternalFile( this, m_localPath, data.getData()));
        break;
      }
    }
  }

  //--------------------------------------------------------------------------------------------
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Both items exist even before a document is open; Save guards against that case itself.
    menu.add( Menu.NONE, MENU_SAVE_ID, Menu.NONE, "Save").setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM);
    menu.add( Menu.NONE, MENU_SAVE_AS_ID, Menu.NONE, "Save as").setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return super.onCreateOptionsMenu( menu);
  }

  //--------------------------------------------------------------------------------------------
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch( item.getItemId()) {
      case MENU_SAVE_ID:
        if( m_externalPath != null)
          showResult( m_fileManagement.SaveExternalFile( this, m_localPath, m_externalPath));
        return true;
      case MENU_SAVE_AS_ID:
        Intent intent = new Intent( Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory( Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted, and the openable category limits the picker to documents that
        // can be opened as a stream.
        intent.setType( "*/*");
        startActivityForResult( intent, REQUEST_SAVE_AS_ID);
        return true;
    }
    return super.onOptionsItemSelected( item);
  }

} // MainActivity
