/*
 * Exercises WireMockHelper and the file-backed server. Files in a folder, file paths and classpath
 * resources become stubbed endpoints whose paths are the file names relative to a base folder.
 * They are served either by the static server, controlled through startServer and stopServer, or
 * by a per-test WireMockRule on a dynamic port. The other test class reuses freePort and call from
 * here. Temporary files live under target and are removed by the TemporaryFolder rule.
 */
package com.ralvonor.eai.test.wiremock;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.github.tomakehurst.wiremock.junit.WireMockRule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WireMockHelperTest {

    // Below the build folder, so paths are relative to the module folder, whose name holds "wiremock"
    @Rule
    public TemporaryFolder temp = new TemporaryFolder(new File("target"));

    @Rule
    public WireMockRule wireMockRule = new WireMockRule(options().dynamicPort());

    /**
     * Binds port 0 to learn a free port, then closes the socket, so the port is only likely to
     * still be free when the server binds it.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sends a request with no body using a new client each time. Any status, including 404, is
     * returned rather than thrown.
     */
    static HttpResponse<String> call(String method, int port, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static void write(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    @Test
    public void serverAnswersGetForEachFileOfAFolder() throws Exception {
        File dir = temp.newFolder("data");
        write(new File(dir, "top"), "first line\nsecond line\n");
        write(new File(dir, "sub/inner"), "inner");
        write(new File(dir, "a;b"), "colon");
        int port = freePort();

        // stopServer is called in finally because the server is static and would otherwise keep
        // the port open for later tests.
        WireMockFileBasedKeyValueRestWS.startServer(dir.getPath(), port, WireMockHelper.getUrisFromFolder(dir.getPath()));
        try {
            // The trailing newline of the file is dropped, while the inner newline is kept.
            assertEquals("first line\nsecond line", call("GET", port, "/top").body());
            assertEquals("inner", call("GET", port, "/sub/inner").body());
            // The file named "a;b" is served at "/a:b", so ';' in a file name becomes ':' in the
            // path.
            assertEquals("colon", call("GET", port, "/a:b").body());
            // The file server stubs only GET, so a POST to an existing path gets 404.
            assertEquals(404, call("POST", port, "/top").statusCode());
            assertEquals(404, call("GET", port, "/missing").statusCode());
        } finally {
            WireMockFileBasedKeyValueRestWS.stopServer();
        }
        // A folder that does not exist yields null, not an empty set.
        assertNull(WireMockHelper.getUrisFromFolder(new File(dir, "missing").getPath()));
    }

    @Test
    public void ruleIsStubbedWithFileAndClassPathResource() throws Exception {
        File file = new File(temp.getRoot(), "wiremock-test/fs");
        write(file, "from the file system");
        File folder = new File(temp.getRoot(), "wiremock");
        write(new File(folder, "sub/inner"), "from a subfolder");

        // Mixes a file-system path with a classpath resource name. Both are cut at the base folder
        // name, so ".../wiremock-test/fs" becomes "/fs" and "wiremock-test/one" becomes "/one".
        WireMockHelper.stubRuleWithFiles(wireMockRule, "wiremock-test", List.of(file.getPath(), "wiremock-test/one"));
        WireMockHelper.stubRuleWithFiles(wireMockRule, "wiremock", WireMockHelper.getUrisFromFolder(folder.getPath()));

        assertEquals("from the file system", call("GET", wireMockRule.port(), "/fs").body());
        assertEquals("from a subfolder", call("GET", wireMockRule.port(), "/sub/inner").body());
        // The rule's stubs also answer PUT, and the classpath resource wiremock-test/one has the
        // body "one".
        HttpResponse<String> fromClassPath = call("PUT", wireMockRule.port(), "/one");
        assertEquals(200, fromClassPath.statusCode());
        assertEquals("one", fromClassPath.body());
    }

    @Test
    public void resourcesOfAFolderAreFoundAndServed() throws Exception {
        Set<String> uris = WireMockHelper.getUrisFromResources(WireMockHelperTest.class, "wiremock-test");
        // Only files are returned, including those in subfolders, each prefixed with the folder
        // name.
        assertEquals(Set.of("wiremock-test/one", "wiremock-test/sub/two"), uris);

        int port = freePort();
        WireMockFileBasedKeyValueRestWS.startServer("wiremock-test", port, uris);
        try {
            assertEquals("one", call("GET", port, "/one").body());
            assertEquals("two", call("GET", port, "/sub/two").body());
        } finally {
            WireMockFileBasedKeyValueRestWS.stopServer();
        }
    }

    @Test
    public void jarFileEntriesUnderTheFolderAreFound() throws Exception {
        File jar = temp.newFile("files.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // "wiremock/" is a directory entry, "wiremockx/d" shares the prefix without the slash,
            // and "other/c" lies outside, so only the two files under "wiremock/" may be returned.
            for (String name : List.of("wiremock/", "wiremock/a", "wiremock/sub/b", "other/c", "wiremockx/d")) {
                out.putNextEntry(new JarEntry(name));
                out.closeEntry();
            }
        }
        assertEquals(Set.of("wiremock/a", "wiremock/sub/b"), WireMockHelper.getUrisFromJarFile(jar, "wiremock"));
    }
}
