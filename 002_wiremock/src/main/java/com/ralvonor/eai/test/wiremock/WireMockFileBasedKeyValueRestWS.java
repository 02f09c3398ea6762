package com.ralvonor.eai.test.wiremock;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.client.MappingBuilder;
import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.common.Slf4jNotifier;
import com.github.tomakehurst.wiremock.core.WireMockConfiguration;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class starts a wiremock server on the given port serving the contents
 * of the given folder.
 *
 * Can be started by running the main method that takes a folder and a port as its arguments. Starts the server with the
 * given folder (defaults to wiremock) on the given port (defaults to 8080).
 */
public class WireMockFileBasedKeyValueRestWS {

    private static final Logger LOG = LoggerFactory.getLogger(WireMockFileBasedKeyValueRestWS.class);

    /**
     * Shared by startServer and stopServer. It stays null until startServer runs, which is why
     * stopServer checks it.
     */
    private static WireMockServer wireMockServer = null;

    /**
     * Helper to execute as a java main method.
     *
     * @param args String folder [port]
     */
    public static void main(String[] args) throws Exception {
        String baseDir = "wiremock";
        int port = 8080;
        if (args.length > 0) {
            baseDir = args[0];
        }
        if (args.length > 1) {
            port = Integer.parseInt(args[1]);
        }
        runServer(baseDir, port);
    }

    public static void runServer(String baseDir, int port) throws Exception {
    	Set<String> uris = WireMockHelper.getUrisFromFolder(WireMockFileBasedKeyValueRestWS.class, baseDir);
        runServer(baseDir, port, uris);
    }

    public static void runServer(String baseDir, int port, Set<String> uris) throws Exception {

        LOG.info("Starting WireMockServer on port " + port + " using files from " + baseDir);

        try {
            startServer(baseDir, port, uris);

            // Keep running main thread until interrupted
            while (true) {
                // This loop never ends normally. An InterruptedException is caught and logged, any
                // other exception reaches the caller, and the finally block stops the server.
                Thread.sleep(1_000);
            }
        } catch (InterruptedException e) {
            LOG.warn(e.getMessage());
        } finally {
            stopServer();
        }

    }

    public static void startServer(String baseDir, int port, Set<String> uris) throws Exception {

        wireMockServer = new WireMockServer(WireMockConfiguration.options()
                .port(port)
                .notifier(new Slf4jNotifier(true))
        );
        wireMockServer.start();

        for (String uri : uris) {
            String file = uri;
            // Example: file "target/classes/wiremock/a;b/c" with baseDir "wiremock" gives the URL
            // "/a:b/c". The path is cut just after baseDir, backslashes become "/" and ";" becomes
            // ":".
            int i = uri.indexOf(baseDir);
            i += baseDir.length();
            uri = uri.replace(";", ":").replace("\\", "/").substring(i);
            LOG.info("File: " + file);
            LOG.info("Stubbing:  " + uri);

            List<String> elements;
            try (InputStream systemResourceAsStream = ClassLoader.getSystemResourceAsStream(file)) {
                // The system class loader returns null for a file not on the class path. readLines
                // then throws NullPointerException, and the catch reads the same string as a
                // file-system path.
                elements = IOUtils.readLines(systemResourceAsStream);
            } catch (NullPointerException e) {
                elements = Files.readAllLines(Paths.get(file));
            }
            // Lines are joined with "\n", so a trailing newline in the file is not served.
            String join = String.join("\n", elements);

            ResponseDefinitionBuilder responseDefBuilder = WireMock.aResponse()
                    .withHeader("Content-Type", "text/plain")
                    .withBody(join);

            // Only GET requests whose URL matches exactly are answered with this body.
            MappingBuilder mappingBuilder = WireMock.get(WireMock.urlEqualTo(uri))
                    .willReturn(responseDefBuilder);

            wireMockServer.stubFor(mappingBuilder);
        }

        LOG.info("Server started.");
    }

    public static void stopServer() {
        LOG.info("Stopping server...");
        if (wireMockServer != null) {
            wireMockServer.stop();
        } else {
            LOG.info("Didn't stop - server is null.");
        }
    }

}
