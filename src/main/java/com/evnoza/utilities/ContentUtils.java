/*
 * Builds thumbnails for content or file URIs and copies URI content into app storage under a key
 * derived from the URI string. getThumbnail asks the platform for a thumbnail of document and
 * media URIs, and for other schemes it decodes a subsampled bitmap from the file that getFile
 * returns. The three copy methods share one pattern: hash the URI into a file name, add an
 * extension from the MIME type, copy only if that file is missing, then have createThumbnail write
 * a 96x96 JPEG into a thumbs subfolder. The returned Uri is relative to the type folder, so
 * callers must resolve it against the same storage root.
 */
package com.evnoza.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lombok.SneakyThrows;

public class ContentUtils
{
    /**
     * Lombok's SneakyThrows lets checked exceptions, such as a FileNotFoundException from
     * getDocumentThumbnail, leave this method without being declared.
     */
    @SneakyThrows
    @SuppressLint("NewApi")
    public static Bitmap getThumbnail(Context context, Uri uri)
    {
        Bitmap thumbnail = null;
        // The checks run in a fixed order, and each URI takes only the first branch that matches.
        // A content URI whose authority is not "media", or whose path holds neither "images" nor
        // "video", matches nothing here and returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri))
        {
            thumbnail = DocumentsContract.getDocumentThumbnail(context.getContentResolver(), uri, new Point(96,96), null);
        }
        else if (uri.getScheme().equals("content"))
        {
            if (uri.getAuthority().equals("media"))
            {
                if (uri.getPath().contains("images"))
                {
                    // The last path segment must be a numeric row id. A URI ending in
                    // "images/media/42" asks for the micro thumbnail of row 42, and a non-numeric
                    // segment throws NumberFormatException.
                    thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Long.parseLong(uri.getLastPathSegment()), MediaStore.Images.Thumbnails.MICRO_KIND, null );
                }
                else if (uri.getPath().contains("video"))
                {
                    thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Long.parseLong(uri.getLastPathSegment()), MediaStore.Images.Thumbnails.MICRO_KIND, null );
                }
            }
        }
        else
        {
            // For a file URI, getFile returns new File(uri.getPath()), so the decode below reads
            // that path directly.
            File uriFile = getFile(context, uri);

            // Decode a subsampled bitmap from the file so as little memory as possible is used
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Make sure to define inJustDecodeBounds as true so we don't actually malloc due to BitmapFactory
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(uriFile.getAbsolutePath(), options);

            int inSampleSize = 1;

            // The sample size is 1, 2, 4 or 8, chosen from how far the longer side exceeds 384.
            // For a 3000x2000 image, amount = 3000 / 384 = 7.81, which gives 4 and a decode of
            // about 750x500. A 700x500 image gives amount 1.82 and stays at 1.
            if (options.outWidth > 384 || options.outHeight > 384)
            {
                int length = Math.max(options.outWidth, options.outHeight);
                float amount = length / 384.0f;

                if (amount >= 8)
                {
                    inSampleSize = 8;
                }
                else if (amount >= 4)
                {
                    inSampleSize = 4;
                }
                else if (amount >= 2)
                {
                    inSampleSize = 2;
                }
            }

            // The bounds-only flag must be cleared before the second decode, or decodeFile would
            // again return no pixels.
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;

            thumbnail = BitmapFactory.decodeFile(uriFile.getAbsolutePath(), options);
        }

        return thumbnail;
    }

    @SuppressLint("NewApi")
    public static File getFile(Context context, Uri uri)
    {
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri))
        {
            // Every call writes to the same cache file named "temp", so a later call overwrites
            // the copy an earlier call returned.
            file = new File(context.getCacheDir(), "temp");
            try
            {
                StreamUtils.copyStream(context.getContentResolver().openInputStream(uri), new FileOutputStream(file));
            }
            catch (FileNotFoundException ea)
            {
                file = null;
            }
        }
        // This test is an if, not an else-if, so a document URI also reaches the scheme checks
        // below. A document URI with the content scheme has file set again in one of those
        // branches.
        if (uri.getScheme().equals("content"))
        {
            if (uri.getAuthority().equals("media"))
            {
                if (uri.getPath().contains("images"))
                {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
                    // The file path is read from the DATA column of the first row. If the query
                    // finds no row, file keeps its earlier value.
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst())
                    {
                        file = new File(cursor.getString(column_index));
                    }
                    cursor.close();
                }
                else if (uri.getPath().contains("video"))
                {
                    String[] proj = {MediaStore.Video.Media.DATA};
                    Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    if (cursor.moveToFirst())
                    {
                        file = new File(cursor.getString(column_index));
                    }
                    cursor.close();
                }
            }
            else
            {
                // A content URI from any other authority is streamed into the shared "temp" file,
                // and file becomes null if the stream cannot be opened.
                file = new File(context.getCacheDir(), "temp");
                try
                {
                    StreamUtils.copyStream(context.getContentResolver().openInputStream(uri), new FileOutputStream(file));
                }
                catch (FileNotFoundException ea)
                {
                    file = null;
                }
            }
        }
        else
        {
            file = new File(uri.getPath());
        }
        return file;
    }

    public static String getType(Context context, Uri uri)
    {
        return context.getContentResolver().getType(uri);
    }

    /**
     * The URI is stored under the app's external files folder for the given type. The same URI
     * string always maps to the same file name, so a second call reuses the existing copy.
     */
    public static Uri copyUriToFile(Context context, Uri uri, String type, String mimeType)
    {
        File fileUri = null;
        File cacheFile = null;
        File cacheDir = context.getExternalFilesDir(type);
        if (cacheDir.mkdirs() || cacheDir.isDirectory())
        {
            String key = hashKeyForSource(uri.toString());
            // For "image/png" the key becomes the 32-character hash plus ".png". An unknown MIME
            // type leaves the key without an extension.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) key += "." + extension;

            cacheFile = new File(cacheDir, key);
            // The returned Uri is built only from type and key, not from the storage directory. It
            // is null when the source cannot be opened.
            fileUri = new File(type, key);
            try
            {
                // The exists() check comes first and short-circuits, so an existing file means the
                // source is not opened again and no new thumbnail is made. The thumbnail is
                // written only after copyStream reports success.
                if (!cacheFile.exists() && StreamUtils.copyStream(context.getContentResolver().openInputStream(uri), new FileOutputStream(cacheFile)))
                {
                    File cacheThumbsDir = new File(cacheDir, "thumbs");
                    if (cacheThumbsDir.mkdirs() || cacheThumbsDir.isDirectory())
                    {
                        File thumbsFile = new File(cacheThumbsDir, key);
                        createThumbnail(cacheFile, thumbsFile, type);
                    }
                }
            }
            catch (FileNotFoundException ea)
            {
                fileUri = null;
            }
        }
        return (fileUri != null ? Uri.fromFile(fileUri) : null);
    }

    /**
     * Works like copyUriToFile, but the copy goes under the internal files folder, so the returned
     * relative Uri must be resolved against getFilesDir().
     */
    public static Uri copyUriToFileInternal(Context context, Uri uri, String type, String mimeType)
    {
        File fileUri = null;
        File cacheFile = null;
        File cacheDir = new File(context.getFilesDir(), type);
        if (cacheDir.mkdirs() || cacheDir.isDirectory())
        {
            String key = hashKeyForSource(uri.toString());
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) key += "." + extension;

            cacheFile = new File(cacheDir, key);
            fileUri = new File(type, key);
            try
            {
                if (!cacheFile.exists() && StreamUtils.copyStream(context.getContentResolver().openInputStream(uri), new FileOutputStream(cacheFile)))
                {
                    File cacheThumbsDir = new File(cacheDir, "thumbs");
                    if (cacheThumbsDir.mkdirs() || cacheThumbsDir.isDirectory())
                    {
                        File thumbsFile = new File(cacheThumbsDir, key);
                        createThumbnail(cacheFile, thumbsFile, type);
                    }
                }
            }
            catch (FileNotFoundException ea)
            {
                fileUri = null;
            }
        }
        return (fileUri != null ? Uri.fromFile(fileUri) : null);
    }

    /**
     * Copies from the caller's stream, and uses the URI only to build the file name. If the file
     * already exists, the stream is never read.
     */
    public static Uri copyStreamToFile(Context context, Uri uri, InputStream inputStream, String type, String mimeType)
    {
        File fileUri = null;
        File cacheFile = null;
        File cacheDir = context.getExternalFilesDir(type);
        if (cacheDir.mkdirs() || cacheDir.isDirectory())
        {
            String key = hashKeyForSource(uri.toString());
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) key += "." + extension;

            cacheFile = new File(cacheDir, key);
            fileUri = new File(type, key);
            try
            {
                if (!cacheFile.exists() && StreamUtils.copyStream(inputStream, new FileOutputStream(cacheFile)))
                {
                    File cacheThumbsDir = new File(cacheDir, "thumbs");
                    if (cacheThumbsDir.mkdirs() || cacheThumbsDir.isDirectory())
                    {
                        File thumbsFile = new File(cacheThumbsDir, key);
                        createThumbnail(cacheFile, thumbsFile, type);
                    }
                }
            }
            catch (FileNotFoundException ea)
            {
                // do nothing
            }
        }
        return (fileUri != null ? Uri.fromFile(fileUri) : null);
    }

    /**
     * Only the type names "images" and "videos" produce a thumbnail. Any other type writes
     * nothing.
     */
    public static void createThumbnail(File file, File thumb, String type)
    {
        Bitmap fullSize = null;
        Bitmap thumbnail = null;
        try
        {
            if (type.equals("images"))
            {
                // Decode a subsampled bitmap from the file so as little memory as possible is used
                BitmapFactory.Options options = new BitmapFactory.Options();

                // Make sure to define inJustDecodeBounds as true so we don't actually malloc due to BitmapFactory
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                // The subsample gets the decode near 96x96. extractThumbnail then center-crops and
                // scales the result to exactly 96x96.
                options.inSampleSize = ImageUtils.calculateInSampleSize(options, 96, 96);
                options.inJustDecodeBounds = false;

                fullSize = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                thumbnail = ThumbnailUtils.extractThumbnail(fullSize, 96, 96);
                // extractThumbnail can return the same bitmap it was given, so fullSize is
                // recycled only when it differs from the thumbnail.
                if (thumbnail != fullSize) fullSize.recycle();
            }
            if (type.equals("videos")) thumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
            if (thumbnail != null)
            {
                FileOutputStream output = new FileOutputStream(thumb);
                // The JPEG is written at quality 100 to the thumbs file. The file has the same
                // name as the copied file, including its extension.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.close();
                thumbnail.recycle();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the MD5 of the string as 32 lowercase hex characters. If MD5 is unavailable, it
     * falls back to String.hashCode in decimal, which can be negative, for example "-1045".
     */
    private static String hashKeyForSource(String source)
    {
        String cacheKey;
        try
        {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform's default charset, so the key depends on that charset
            // for non-ASCII URIs.
            mDigest.update(source.getBytes());
            cacheKey = bytesToHexString(mDigest.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            cacheKey = String.valueOf(source.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking with 0xFF turns the signed byte into 0 to 255. Byte -1 becomes "ff", and
            // byte 10 becomes "a", which the padding below turns into "0a" so every byte takes
            // exactly two characters.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1)
            {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
