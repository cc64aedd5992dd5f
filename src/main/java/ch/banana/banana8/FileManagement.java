/*
 * Copies document bytes between Android content URIs and local file paths through the
 * ContentResolver. GetExternalFile pulls a content URI into a local file, and SaveExternalFile
 * writes a local file back to a URI, both streaming in 4096-byte chunks. An instance keeps state
 * across calls: the last local path, display name, read-only flag and error text. Callers read
 * these through the getters after a call returns. The static helpers GetDisplayName and CanWrite
 * serve both directions.
 */
package ch.banana.banana8;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

//==============================================================================================
class FileManagement {
//==============================================================================================
  private String  m_localPath     = "";
  /**
   * Display name of the last imported or saved document; it can be null when the provider supplies
   * no display name.
   */
  private String  m_fileName      = "";
  private String  m_errorMessage  = "";
  /**
   * Set by GetExternalFile: it is true unless the URI is a document URI with write permission
   * granted, so any other URI counts as read-only.
   */
  private boolean m_fileReadOnly  = false;

  //--------------------------------------------------------------------------------------------
  String  getLocalPath()    { return m_localPath; }
  String  getFileName()     { return m_fileName; }
  String  getErrorMessage() { return m_errorMessage; }
  boolean isFileReadOnly()  { return m_fileReadOnly; }

  //--------------------------------------------------------------------------------------------
  static String GetDisplayName( ContentResolver resolver, Uri uri)
  {
    String displayName = null;
    // A null or empty URI yields an empty string rather than null.
    if( uri == null || uri.equals(Uri.EMPTY))
      return "";
    String fullPath = uri.toString();
    // A content URI carries no usable file name, so the provider is queried for its DISPLAY_NAME
    // column. Any other string is treated as a file path and its last segment is used, e.g.
    // /sdcard/books/a.ac2 gives a.ac2.
    if (fullPath.startsWith("content://")) {
      Cursor cursor = null;
      try {
        cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          // A missing column (index -1) or an empty cursor leaves displayName null, and null is
          // returned.
          if (nameIndex >= 0)
            displayName = cursor.getString(nameIndex);
        }
      } catch (NullPointerException e) {
        e.printStackTrace();
      } finally {
        // The cursor is closed on every path, including after a caught exception.
        if (cursor != null) {
          cursor.close();
        }
      }
    } else {
      File file = new File(fullPath);
      displayName = file.getName();
    }

    return displayName;
  }

  //--------------------------------------------------------------------------------------------
  static boolean CanWrite( Context context, Uri uri)
  {
    boolean canWrite = false;
    // Only document URIs are checked; null or any other URI reports false.
    if( uri != null && DocumentsContract.isDocumentUri(context, uri)) {
      canWrite = context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
              == PackageManager.PERMISSION_GRANTED;
    }
    return canWrite;
  }

  //--------------------------------------------------------------------------------------------
  boolean GetExternalFile( Context context, String externalPath, String localPath)
  {
    m_localPath     = localPath;
    m_fileName      = "";
    m_errorMessage  = "";

    boolean ok = true;
    Uri uri = Uri.parse(externalPath);
    String scheme = uri.getScheme();
    InputStream input = null;
    // This fallback name lasts only until a content URI is opened; it is then replaced by the
    // provider's display name.
    m_fileName = "fromMail.ac2";
    // This is computed before the scheme test, so the flag is set even when the import then fails.
    m_fileReadOnly = !CanWrite(context, uri);
    if ("content".equals(scheme)) {
      try {
        ContentResolver resolver = context.getContentResolver();
        input = resolver.openInputStream(uri);
        m_fileName = GetDisplayName( resolver, uri);
      } catch (FileNotFoundException e) {
        // giving up
        m_errorMessage = "File not found";
        return false;
      } catch (Exception e) {
        m_errorMessage = e.toString();
        e.printStackTrace();
        if( input != null)
          try {input.close();} catch(Exception closeError) {closeError.printStackTrace();}
        return false;
      }
    }
    if( input == null) {
      m_errorMessage = "Unable to read the selected file";
      return false;
    }

    FileOutputStream output = null;
    try {
      // Any existing file at the local path is overwritten.
      output = new FileOutputStream( m_localPath);
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1)
        output.write(buffer, 0, read);
      output.flush();
    } catch (Exception e) {
      m_errorMessage = e.toString();
      e.printStackTrace();
      ok = false;
    } finally {
      // Both streams are closed whether the copy succeeded or not; only ok tells the caller about
      // failure.
      if( input != null)
        try {input.close();} catch(Exception e) {e.printStackTrace();}
      if( output != null)
        try {output.close();} catch(Exception e) {e.printStackTrace();}
    }

    return ok;
  }

  //--------------------------------------------------------------------------------------------
  boolean SaveExternalFile(Context context, String localPath, String externalPath)
  {
    return SaveExternalFile(context, localPath, Uri.parse(externalPath));
  }

  //--------------------------------------------------------------------------------------------
  boolean SaveExternalFile(Context context, String localPath, Uri uri)
  {
    boolean ok = true;
    OutputStream output = null;
    InputStream input = null;
    try {
      ContentResolver resolver = context.getContentResolver();
      // The target is opened through the provider, so any URI the resolver accepts in mode w can
      // be a destination.
      output = resolver.openOutputStream( uri, "w");

      int read;
      byte[] buffer = new byte[4096];

      File inputFile = new File( localPath);
      input = new FileInputStream( inputFile);
      while ((read = input.read(buffer)) != -1)
        output.write(buffer, 0, read);

      // The name is updated only after all bytes are written; on failure m_fileName keeps its
      // earlier value and ok becomes false.
      m_fileName = GetDisplayName( resolver, uri);
    } catch (Exception e) {
      // getMessage can be null for some exceptions, unlike the toString text stored by
      // GetExternalFile.
      m_errorMessage = e.getMessage();
      e.printStackTrace();
      ok = false;
    } finally {
      if( output != null)
        try {output.close(); } catch(Exception e) {e.printStackTrace();}
      if( input != null)
        try {input.close();} catch(Exception e) {e.printStackTrace();}
    }
    return ok;
  }

} // FileManagement
