/*
 * Reads every main Java source into a map keyed by file name and finds which classes name each
 * page. For each page it joins the HTML with its js scripts and checks the android.X calls against
 * the JavascriptInterface methods gathered along each loader's extends chain. Faults are collected
 * so one assertion reports every broken page.
 */
package com.zalmevik;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Every page a class loads (an "html/NAME.html" literal) is in assets/html, and every android.X( the
 * page and its js/ scripts call is a @JavascriptInterface method of a class loading it or of its base
 * class. A call guarded by if (android.X) is optional.
 */
public class PagesContractTest {

	private static final Path HTML = Paths.get("src/main/assets/html");
	/**
	 * Takes the word before .html" in any string literal, so "html/login.html" yields login.
	 */
	private static final Pattern PAGE = Pattern.compile("(\\w+)\\.html\"");
	/**
	 * Allows at most one access modifier and an optional synchronized, and the return type must be
	 * a single word.
	 */
	private static final Pattern METHOD = Pattern.compile(
			"@JavascriptInterface\\s+(?:public\\s+|private\\s+|protected\\s+)?(?:synchronized\\s+)?\\w+\\s+(\\w+)\\s*\\(");
	private static final Pattern EXTENDS = Pattern.compile("class\\s+\\w+\\s+extends\\s+(\\w+)");
	private static final Pattern SCRIPT = Pattern.compile("<script src=\"(js/[\\w.]+)\"");
	private static final Pattern CALL = Pattern.compile("android\\.(\\w+)\\(");
	private static final Pattern GUARD = Pattern.compile("if \\(android\\.(\\w+)\\)");

	private static String read(Path p) throws IOException {
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}

	private static Set<String> all(Pattern p, String text) {
		Set<String> found = new HashSet<>();
		Matcher m = p.matcher(text);
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	@Test
	public void pagesCallOnlyWhatTheirScreensExpose() throws IOException {
		Map<String, String> sources = new HashMap<>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				// Keys are file names without .java, which matches the simple names that EXTENDS
				// captures.
				sources.put(f.getFileName().toString().replace(".java", ""), read(f));
			}
		}
		Map<String, List<String>> loaders = new TreeMap<>();
		for (Map.Entry<String, String> e : sources.entrySet()) {
			for (String page : all(PAGE, e.getValue())) {
				loaders.computeIfAbsent(page, k -> new ArrayList<>()).add(e.getKey());
			}
		}
		// Stops a vacuous pass when the source root is wrong or no literal matches.
		assertTrue("no page is loaded", !loaders.isEmpty());
		List<String> faults = new ArrayList<>();
		for (Map.Entry<String, List<String>> e : loaders.entrySet()) {
			Path page = HTML.resolve(e.getKey() + ".html");
			if (!Files.exists(page)) {
				faults.add(page + " missing (loaded by " + e.getValue() + ")");
				continue;
			}
			String text = read(page);
			for (String script : all(SCRIPT, text)) {
				// Script paths are resolved against the html folder, so js/app.js is read from
				// html/js/app.js.
				text += read(HTML.resolve(script));
			}
			Set<String> exposed = new HashSet<>();
			for (String cls : e.getValue()) {
				// Follows superclasses while each one is among the scanned sources; a framework
				// base class such as Activity ends the walk.
				for (String c = cls; sources.containsKey(c); ) {
					exposed.addAll(all(METHOD, sources.get(c)));
					Matcher m = EXTENDS.matcher(sources.get(c));
					c = m.find() ? m.group(1) : null;
				}
			}
			Set<String> calls = all(CALL, text);
			// A guarded name is dropped everywhere on the page, not only at its guarded use.
			calls.removeAll(all(GUARD, text));
			calls.removeAll(exposed);
			if (!calls.isEmpty()) {
				faults.add(e.getKey() + ".html calls " + calls + ", not exposed by " + e.getValue());
			}
		}
		assertTrue(String.join("\n", faults), faults.isEmpty());
	}
}
