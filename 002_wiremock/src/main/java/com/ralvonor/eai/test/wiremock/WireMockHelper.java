/*
 * Collects the relative paths of every file under a base folder and registers WireMock stubs that
 * answer with those files' text. The two-argument getUrisFromFolder picks a lookup by where the
 * given class was loaded from: a jar file, a directory of compiled classes, or neither, in which
 * case the class loader's resource listing is walked. Each lookup returns paths that still start
 * with baseDir. stubRuleWithFiles then turns each path into a URL by cutting out baseDir and
 * turning ";" into ":".
 */
package com.ralvonor.eai.test.wiremock;

import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.junit.WireMockRule;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WireMockHelper {

    private static final Logger LOG = LoggerFactory.getLogger(WireMockHelper.class);

	/**
	 * Returns null rather than an empty set when dataDir is missing or not a directory, so callers
	 * must check for null. Returned paths keep the dataDir prefix.
	 */
	public static Set<String> getUrisFromFolder(String dataDir) throws Exception {
        File resourceDirectory = new File(dataDir);
        if (!resourceDirectory.exists()) {
            LOG.info("resourceDirectory '" + resourceDirectory + "' doesn't exist, not loading anything.");
            return null;
        }
        if (!resourceDirectory.isDirectory()) {
            LOG.info("resourceDirectory '" + resourceDirectory + "' isn't a directory, not loading anything.");
            return null;
        }

		Set<File> files = new HashSet<File>();
		listFiles(dataDir, files);
        Set<String> set = new HashSet<String>();
		for (File f: files){
			set.add(f.getPath());
			LOG.info("Loading file... " + f);
		}
		LOG.info("Found " + set.size() + " files in " + dataDir);
		return set;
	}
	
	/**
	 * Collects regular files only. Every file keeps a path prefixed with directoryName, in
	 * subdirectories too.
	 */
	public static void listFiles(String directoryName, Set<File> files) {
        File directory = new File(directoryName);

        // get all the files from a directory
        File[] fList = directory.listFiles();
        // listFiles() yields null when the path is not a readable directory, so directoryName must
        // name one.
        for (File file : fList) {
            if (file.isFile()) {
                files.add(file);
            } else if (file.isDirectory()) {
                listFiles(file.getPath(), files);
            }
        }
    }


	public static Set<String> getUrisFromFolder(Class<?> clazz, String baseDir) throws Exception {
		File clazzFile = new File(clazz.getProtectionDomain().getCodeSource().getLocation().getPath());
        Set<String> uris;
        // A code-source location that is a regular file is read as a jar. A directory is read as a
        // build output folder.
        if(clazzFile.isFile()) {
    		LOG.info("getUrisFromJarFile");
        	uris = getUrisFromJarFile(clazzFile, baseDir);
        }
        else if(clazzFile.isDirectory()){
        	LOG.info("getUrisFromJarFile");
        	uris = getUrisFromTargetFolder(clazzFile, baseDir);
        }
        else {
        	LOG.info("getUrisFromResources");
        	uris = getUrisFromResources(clazz, baseDir);
        }

        return uris;
	}
	
	public static Set<String> getUrisFromJarFile(File jarFile, String baseDir) throws Exception {
		Set<String> uris = new HashSet<String>();
		JarFile jar = new JarFile(jarFile);
		Enumeration<JarEntry> entries = jar.entries();
		while(entries.hasMoreElements()) {
			String name = entries.nextElement().getName();
			// Directory entries end in "/" and are skipped. The kept names keep the baseDir
			// prefix, for example "wiremock/api/item".
			if(name.startsWith(baseDir + "/")&& !name.endsWith("/")) {
				LOG.info("File found: " + name);
				uris.add(name);
			}
		}
		jar.close();
		return uris;
	}	
	
	public static Set<String> getUrisFromTargetFolder(File clazzFile, String baseDir) throws Exception {
		Set<String> uris = new HashSet<String>();
		// The regex matches every name and DirectoryFileFilter.DIRECTORY descends into all
		// subdirectories, so every file below baseDir is returned.
		Collection<File> resources = FileUtils.listFiles(new File(clazzFile.getAbsolutePath() + "/" + baseDir), new RegexFileFilter("^(.*?)"), DirectoryFileFilter.DIRECTORY);
		for (File resource : resources) {
			String uri = resource.getAbsolutePath().replace("\\", "/");
			// Strips the absolute prefix so the URI keeps baseDir, as the jar branch does, e.g.
			// ".../classes/wiremock/x/y" becomes "wiremock/x/y".
			uri = uri.replace(clazzFile.getAbsolutePath() + "/", "");
			LOG.info("File found: " + uri);
			uris.add(uri);
		}
		return uris;
	}

	public static Set<String> getUrisFromResources(Class<?> clazz, String baseDir) throws Exception {
		Set<String> uris = new HashSet<String>();
		List<String> resources;
		// The stream for baseDir is read as a listing of child names, one per line, and each name
		// is then classified.
		try (InputStream stream = clazz.getClassLoader().getResourceAsStream(baseDir)) {
			resources = IOUtils.readLines(stream, Charsets.UTF_8);
		}
		for (String resource : resources) {
			// Names containing "&" are taken as files at once, with no folder lookup.
			if (resource.contains("&")) {
				uris.add(baseDir + "/" + resource);
				continue;
			}
			// A child counts as a folder when a resource with a trailing slash exists and its
			// content is non-empty. Such a folder is walked recursively with the longer prefix.
			boolean isFolder = null != WireMockFileBasedKeyValueRestWS.class.getClassLoader().getResource(baseDir + "/" + resource + "/");
			if (isFolder && IOUtils.toString(clazz.getClassLoader().getResource(baseDir + "/" + resource), Charsets.UTF_8).length() > 0) {
				uris.addAll(getUrisFromResources(clazz, baseDir + "/" + resource));
			} else {
				// If no resource is found for the child, baseDir itself is added instead.
				String uri = baseDir;
				if (null != WireMockFileBasedKeyValueRestWS.class.getClassLoader().getResource(baseDir + "/" + resource)) {
					uri = baseDir + "/" + resource;
				}
				LOG.info("File found: " + uri);
				uris.add(uri);
			}
		}
		return uris;
	}	

	
	public static void stubRuleWithFiles(WireMockRule wireMockRule, String baseDir, Collection<String> uris) throws Exception {
		for (String uri : uris) {
			// Paths found on disk are cut to start at the first baseDir. Then every occurrence of
			// baseDir is removed, for example "/tmp/wiremock/api/x;1" becomes "/api/x:1".
			if (new File(uri).exists() && uri.contains(baseDir)) {
				File file = new File(uri);
				uri = uri.substring(uri.indexOf(baseDir));
				uri = uri.replace(";", ":").replace(baseDir, "");
				LOG.info("Stubbing " + uri);
				// Matches any HTTP method and returns status 200. Because lines are joined with
				// "\n", a trailing newline is dropped.
				wireMockRule.stubFor(WireMock.any(WireMock.urlEqualTo(uri)).willReturn(WireMock.aResponse().withStatus(200).withBody(String.join("\n", FileUtils.readLines(file)))));
			} else {
				// Other paths are kept as system class-loader resource names, and only the URL is
				// rewritten.
				String file = uri;
				uri = uri.replace(";", ":").replace(baseDir, "");
				LOG.info("Stubbing " + uri);
				try (InputStream stream = ClassLoader.getSystemResourceAsStream(file)) {
					wireMockRule.stubFor(WireMock.any(WireMock.urlEqualTo(uri)).willReturn(WireMock.aResponse().withStatus(200).withBody(String.join("\n", IOUtils.readLines(stream)))));
				}
			}
		}
	}

}
