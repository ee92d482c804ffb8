/*
 * The first test runs a whole upload. It signs in with a tree, adds two persons on the ApiStub
 * server, saves a scan that tags both through TestUploads, and then runs UploadService on the
 * intent that Save started. It compares what the server stored with the row, the processed file
 * and the details that savedScan set, and it checks the final broadcast. The second test checks
 * that the provider's single-row update also applies the caller's where clause.
 */
package com.jalbetix.shoebox.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.jalbetix.shoebox.TestApi;
import com.jalbetix.shoebox.data.Tree;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.data.UploadingContentProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistub.StubData;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    @Test
    public void uploadsSavedScanWithDetailsTagsAndDefaultPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Tree tree = TestApi.signInWithTree(app, "Service Tree");
        String john = TestApi.stub().addPerson(tree.getTreeId(), "John", "Smith", "1920-1990");
        String mary = TestApi.stub().addPerson(tree.getTreeId(), "Mary", "Smith", "1925-2001");

        Intent intent = TestUploads.savedScan(new Person("John Smith", john), new Person("Mary Smith", mary));
        assertEquals(UploadService.class.getName(), intent.getComponent().getClassName());
        // Before the service runs, the saved row has status 0.
        assertEquals(0, TestUploads.row(intent.getLongExtra("upload_id", -1)).getStatus());

        Upload upload = TestUploads.runService(intent);
        // runService reads the row back after the service, which leaves status 5 when the upload
        // succeeds.
        assertEquals(5, upload.getStatus());
        StubData.Attachment attachment = TestApi.stub().attachment(tree.getTreeId(), upload.getAttachmentId());
        // The warped photo's bytes.
        assertArrayEquals(Files.readAllBytes(Paths.get(upload.getProcessedFilename())), attachment.bytes);
        assertEquals("image/jpeg", attachment.contentType);
        // The 4 July 1956 set in savedScan, sent as year-month-day with zero padding.
        assertEquals("1956-07-04", attachment.date);
        assertEquals("Springfield, Illinois", attachment.place);
        assertEquals("portrait", attachment.subCategory);
        // References follow the order in which the tags were passed to savedScan.
        assertEquals(Arrays.asList(john, mary), attachment.references);
        // Each tagged person gets this upload as their default photo on the server.
        assertEquals(upload.getAttachmentId(), TestApi.stub().defaultPhoto(tree.getTreeId(), john));
        assertEquals(upload.getAttachmentId(), TestApi.stub().defaultPhoto(tree.getTreeId(), mary));

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so completion must be the final broadcast that the
        // service sends.
        Intent done = broadcasts.get(broadcasts.size() - 1);
        assertEquals(UploadService.UPLOAD_COMPLETED_BROADCAST, done.getAction());
        assertEquals(upload.getId(), done.getLongExtra(UploadService.UPLOAD_ID, -1));
    }

    /** The rows that the service updates by id: a caller's where narrows the update further. */
    @Test
    public void oneRowUpdateAppliesTheCallersWhere() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("status", 3);
        // Insert returns the new row's URI, whose last segment is its id, read back with parseId.
        Uri row = resolver.insert(UploadingContentProvider.UPLOADS_URI, values);
        values.put("status", 1);
        // The row holds status 3, so the clause status = 5 matches nothing: update returns 0 and
        // the row keeps its status.
        assertEquals(0, resolver.update(row, values, "status = ?", new String[] { "5" }));
        assertEquals(3, TestUploads.row(ContentUris.parseId(row)).getStatus());
        // With a matching clause exactly one row is updated, and its status becomes 1.
        assertEquals(1, resolver.update(row, values, "status = ?", new String[] { "3" }));
        assertEquals(1, TestUploads.row(ContentUris.parseId(row)).getStatus());
    }
}
