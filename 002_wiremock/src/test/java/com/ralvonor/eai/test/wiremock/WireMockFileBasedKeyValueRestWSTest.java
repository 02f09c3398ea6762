/*
 * Runs WireMockFileBasedKeyValueRestWS.main on a background thread with a folder name and a free
 * port. It polls until two files are served, then interrupts the thread and expects it to end. The
 * folder is created inside the location the server class was loaded from, because main is given
 * only the folder's name and not its full path.
 */
package com.ralvonor.eai.test.wiremock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class WireMockFileBasedKeyValueRestWSTest {

    /**
     * Tries up to 100 times, 100 ms apart, so about ten seconds. Refused connections and non-200
     * answers both lead to a retry. Returns null on timeout, which then fails the assertEquals.
     */
    private static String awaitOk(int port, String path) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                HttpResponse<String> response = WireMockHelperTest.call("GET", port, path);
                if (response.statusCode() == 200) {
                    return response.body();
                }
            } catch (IOException notYetListening) {
                // the server is still starting
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void mainServesTheFilesOfAFolderInTheClassFolder() throws Exception {
        // Converts the server class's code-source URL to a File, which is the directory holding
        // the compiled classes.
        File classFolder = new File(WireMockFileBasedKeyValueRestWS.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File folder = Files.createTempDirectory(classFolder.toPath(), "wiremock-main").toFile();
        try {
            FileUtils.writeStringToFile(new File(folder, "top"), "top text", StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(folder, "customers/1"), "customer one", StandardCharsets.UTF_8);
            int port = WireMockHelperTest.freePort();
            Thread server = new Thread(() -> {
                try {
                    // Checked exceptions from main are rethrown unchecked because a Runnable
                    // cannot throw them.
                    WireMockFileBasedKeyValueRestWS.main(new String[] {folder.getName(), String.valueOf(port)});
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            server.start();

            assertEquals("top text", awaitOk(port, "/top"));
            assertEquals("customer one", awaitOk(port, "/customers/1"));

            // Stopping relies on main returning once its thread is interrupted; join waits up to
            // 10 seconds for it.
            server.interrupt();
            server.join(10_000);
            assertFalse(server.isAlive());
        } finally {
            // Deletes the folder even when an assertion fails, so no files are left among the
            // compiled classes.
            FileUtils.deleteDirectory(folder);
        }
    }
}
