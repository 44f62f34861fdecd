/*
 * Runs the app's page script in Rhino against a stubbed window, location and document, and checks
 * the one-line summary it leaves. Each test builds one context and scope. run defines the stubs,
 * evaluates script.js with the test's calls appended, and reads back the bridge reports, the final
 * href and the number of head elements.
 */
package com.app;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The page script run on a page stubbed in JavaScript, with a bridge that records its reports.
 */
public class PageScriptTest {
    private final Context js = Context.enter();
    private final Scriptable page = js.initStandardObjects();

    private String run(String host, String path, String calls) throws Exception {
        // host and path go inside single-quoted JavaScript literals, so they must contain no
        // single quote. getElementById returns the first appended head element only for app-dark,
        // and querySelector finds nothing.
        js.evaluateString(page, "var reports = [], params = {tab: '1'}, dark = true, head = [];"
                + "var window = {appBridge: {getParameter: function (k) { return params[k]; },"
                + " isDark: function () { return dark; },"
                + " onPageReported: function (n) { reports.push('page:' + n); },"
                + " onCountersReported: function (a, b, c, d) { reports.push([a, b, c, d].join()); },"
                + " onFullSizeReported: function (u) { reports.push('full:' + u); }}};"
                + "var location = {hostname: '" + host + "', pathname: '" + path + "', href: ''};"
                + "var document = {getElementById: function (id) { return id == 'app-dark' && head[0] || null; },"
                + " querySelector: function () { return null; }, createElement: function () { return {}; },"
                + " head: {appendChild: function (s) { head.push(s); }}};", "page", 1, null);
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/script.js")), StandardCharsets.UTF_8);
        // Naming the source after the asset makes script errors point at it.
        js.evaluateString(page, script + calls, AppConstants.SCRIPT_ASSET, 1, null);
        // For example, "full:  1" is one full-size report with an empty URL, an unchanged empty
        // href and one appended head element.
        return Context.toString(js.evaluateString(page, "reports.join(' ') + ' ' + location.href + ' ' + head.length", "result", 1, null));
    }

    @After
    public void exit() {
        Context.exit();
    }

    @Test
    public void mainPageReportsItsAccountAndCountersAndOpensActions() throws Exception {
        assertEquals("page: 0,0,0,0 /friends/center/requests/ 1", run("m.facebook.com", "/", "inject(0); run(1);"));
    }

    @Test
    public void basicSitePageWithoutAPhotoReportsNoFullSize() throws Exception {
        assertEquals("full:  1", run("mbasic.facebook.com", "/home.php", "inject(100);"));
    }
}
