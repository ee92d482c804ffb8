/*
 * Checks FileUploader against TestApi's stub server. A 100000-byte file arrives whole, and its
 * progress callbacks end at 100. Failures tell an HTTP error answer, which is not a network error,
 * apart from a refused connection, which is. waitForResult blocks and either returns the response
 * body or throws FileUploadException.
 */
package com.jalbetix.shoebox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.jalbetix.shoebox.TestApi;
import com.jalbetix.shoebox.communication.APIURL;
import com.jalbetix.shoebox.data.Tree;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {

    /**
     * Returns the exception from an upload that must fail, with no progress listener. The return
     * null after fail() is never reached, since fail throws.
     */
    private static FileUploader.FileUploadException failure(String url, File file) {
        try {
            new FileUploader(url, file, null).waitForResult();
        } catch (FileUploader.FileUploadException e) {
            return e;
        }
        fail("no failure");
        return null;
    }

    @Test
    public void reportsProgressAndTellsNetworkFailuresFromRefusals() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Tree tree = TestApi.signInWithTree(app, "Uploader Tree");
        File file = new File(app.getFilesDir(), "photo.jpg");
        Files.write(file.toPath(), new byte[100000]);
        String url = APIURL.getUploadURL(app, tree.getTreeId());

        final List<Integer> progress = new ArrayList<Integer>();
        String body = new FileUploader(url, file, new FileUploader.ProgressListener() {
            public void progressChanged(int percent) {
                progress.add(percent);
            }
        }).waitForResult();
        // Stripping the tags from the body leaves the attachment id, which is used to fetch the
        // stored bytes back from the stub.
        String id = body.replaceAll("<[^>]*>", "");
        assertEquals(100000, TestApi.stub().attachment(tree.getTreeId(), id).bytes.length);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // More than five callbacks shows that progress is reported in steps during the upload, not
        // only at its end.
        assertTrue(progress.size() > 5);

        // The server answers with an error status: not a network error.
        TestApi.stub().setUploadRefused(true);
        try {
            assertFalse(failure(url, file).isNetworkError());
        } finally {
            // Resetting the refusal flag in finally keeps later uploads to the stub accepted even
            // if the assertion fails.
            TestApi.stub().setUploadRefused(false);
        }

        // Nothing listens on the port: a network error.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        assertTrue(failure("http://127.0.0.1:" + closedPort + "/trees/1.0/attachment.file/1", file).isNetworkError());
    }
}
