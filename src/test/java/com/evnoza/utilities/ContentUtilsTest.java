/*
 * Tests ContentUtils against a ContentProvider registered under two authorities, "com.evnoza.test"
 * and "media", both serving one temporary PNG. The tests cover three things. First, resolving
 * file, MediaStore and other content Uris to files. Second, thumbnails whose width comes from
 * power-of-two subsampling. Third, copying a Uri's data into external or internal app storage
 * under an MD5-based name with a 96 by 96 thumbnail. Unreadable Uris are expected to give null.
 * The provider's image and last cursor are static and shared. So setUp sets the image afresh, and
 * a test reads the cursor only right after the call that queried it.
 */
package com.evnoza.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentUtilsTest {
    /** Serves the test's image for every Uri but ".../missing", with MediaStore's DATA column. */
    public static class ImageProvider extends ContentProvider {
        /**
         * Shared by every provider instance, since setupContentProvider creates a new instance on
         * each of the two calls.
         */
        static File image;
        /**
         * Holds the last cursor handed out, so a test can check that ContentUtils closed it.
         */
        static MatrixCursor cursor;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection and selection are ignored: every query gives one row whose _data column,
            // the column MediaStore uses for a file path, holds the image's path.
            cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {image.getAbsolutePath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any path ending in "missing" fails to open, which the tests expect ContentUtils to
            // turn into null.
            if (uri.getPath().endsWith("missing")) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    Context context = RuntimeEnvironment.getApplication();
    Uri picture = Uri.parse("content://com.evnoza.test/pictures/1");

    static File image(int width, int height) throws Exception {
        File file = File.createTempFile("image", ".png");
        // A new BufferedImage is all black; only its width and height matter to these tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Before
    public void registerProvider() throws Exception {
        ImageProvider.image = image(200, 150);
        Robolectric.setupContentProvider(ImageProvider.class, "com.evnoza.test");
        // The same class serves both authorities, so MediaStore-style Uris and the test's own Uris
        // read the same image.
        Robolectric.setupContentProvider(ImageProvider.class, "media");
    }

    @Test
    public void resolvesUrisToFiles() throws Exception {
        File file = ImageProvider.image;
        assertEquals(file, ContentUtils.getFile(context, Uri.fromFile(file)));
        for (String media : new String[] {"images", "video"}) {
            // Images and video Uris under media are expected to resolve through the _data column
            // to the image's own path, with the cursor closed afterwards.
            assertEquals(file, ContentUtils.getFile(context, Uri.parse("content://media/external/" + media + "/media/7")));
            assertTrue(ImageProvider.cursor.isClosed());
        }

        // Other authorities are expected to be copied into "temp" in the cache dir, even though
        // this provider would answer a _data query for them too.
        File copy = ContentUtils.getFile(context, picture);
        assertEquals(new File(context.getCacheDir(), "temp"), copy);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
        assertNull(ContentUtils.getFile(context, Uri.parse("content://com.evnoza.test/missing")));
        assertEquals("image/png", ContentUtils.getType(context, picture));
    }

    @Test
    public void thumbnailsAreSubsampledByPowersOfTwo() throws Exception {
        // Each row is width, height and the expected thumbnail width; a two-entry row expects its
        // own width. 800x600 gives 400 (sample 2), 2000x1500 gives 500 (sample 4), and 4000x100
        // gives 500 (sample 8).
        int[][] sizes = {{384, 384}, {800, 600, 400}, {2000, 1500, 500}, {4000, 100, 500}};
        for (int[] size : sizes) {
            Bitmap thumbnail = ContentUtils.getThumbnail(context, Uri.fromFile(image(size[0], size[1])));
            assertEquals(size[size.length - 1], thumbnail.getWidth());
        }
    }

    @Test
    public void copiesIntoStorageUnderTheMd5NameWithAThumbnail() throws Exception {
        Uri copied = ContentUtils.copyUriToFile(context, picture, "images", "image/png");
        // A hex digest plus the type's extension; the fixed value pins down whatever the copy
        // hashes.
        String name = "8d50ce73c638b8646168ce6ca610a99e.png";
        // The returned Uri is relative: just the subfolder and the file name, not the full storage
        // path.
        assertEquals(Uri.fromFile(new File("images", name)), copied);
        File stored = new File(context.getExternalFilesDir("images"), name);
        assertArrayEquals(Files.readAllBytes(ImageProvider.image.toPath()), Files.readAllBytes(stored.toPath()));
        Bitmap thumb = BitmapFactory.decodeFile(new File(context.getExternalFilesDir("images"), "thumbs/" + name).getPath());
        // 96 by 96 from a 200 by 150 source, so the thumbnail is expected square rather than
        // scaled to keep the ratio.
        assertEquals(96, thumb.getWidth());
        assertEquals(96, thumb.getHeight());

        // A second copy of the same Uri reuses the stored file.
        ImageProvider.image = image(10, 10);
        ContentUtils.copyUriToFile(context, picture, "images", "image/png");
        // The new image is smaller, yet the stored file keeps the first image's length, so the
        // second copy did not overwrite it.
        assertFalse(Files.readAllBytes(ImageProvider.image.toPath()).length == stored.length());

        ContentUtils.copyUriToFileInternal(context, picture, "images", "image/png");
        // The internal variant is expected to use the same name and thumbs subfolder under
        // getFilesDir.
        assertTrue(new File(context.getFilesDir(), "images/thumbs/" + name).exists());
    }

    @Test
    public void otherTypesGetNoThumbnailAndUnreadableUrisNoFile() {
        Uri uri = Uri.parse("content://com.evnoza.test/notes/1");
        // Takes the data from the given stream rather than the provider; text/plain is expected to
        // get a .txt extension and no thumbnail.
        Uri copied = ContentUtils.copyStreamToFile(context, uri, new ByteArrayInputStream("note".getBytes()), "docs", "text/plain");
        // The returned Uri's last segment is the stored file's name.
        File stored = new File(context.getExternalFilesDir("docs"), copied.getLastPathSegment());
        assertTrue(stored.exists());
        assertTrue(stored.getName().endsWith(".txt"));
        assertFalse(new File(context.getExternalFilesDir("docs"), "thumbs/" + stored.getName()).exists());

        Uri missing = Uri.parse("content://com.evnoza.test/missing");
        // Both copy variants are expected to return null when the provider cannot open the Uri.
        assertNull(ContentUtils.copyUriToFile(context, missing, "images", "image/png"));
        assertNull(ContentUtils.copyUriToFileInternal(context, missing, "images", "image/png"));
    }
}
