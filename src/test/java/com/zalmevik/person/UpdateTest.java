/*
 * Exercises UpdateServices and the app-update offer that Main shows when the stub server publishes
 * a build. UpdateServices copies the bundled HTML pages to local storage and refreshes them from
 * the update server. The service test runs the service three times and empties the copied pages
 * between runs, so only a fetch can restore their sizes. The offer test publishes a build and
 * withdraws it in finally, because the stub server is one static instance for the whole test JVM.
 */
package com.zalmevik.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalmevik.Main;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.support.Backend;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 69: the HTML hot update from the update server and the app update check. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends PersonBase {

    @Test
    public void laterStartsOnWifiFetchTheUpdatedPagesTheUpdateFileLists() throws Exception {
        // localStoragePath is a static field, so it is saved and restored even when
        // startThreeTimes fails.
        String before = UpdateServices.localStoragePath;
        try {
            startThreeTimes();
        } finally {
            UpdateServices.localStoragePath = before;
        }
    }

    private static void startThreeTimes() throws Exception {
        // The first start runs before any Wi-Fi network info is set; the walk after it must find
        // more than 50 copied pages.
        Robolectric.buildService(UpdateServices.class).create().startCommand(0, 1);
        Path html = Paths.get(UpdateServices.localStoragePath, "html");
        List<Path> pages;
        try (Stream<Path> all = Files.walk(html)) {
            pages = all.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        assertTrue("the first start copies the bundled pages", pages.size() > 50);
        // Every copy is emptied so that a non-zero length later can only come from a fresh fetch.
        for (Path page : pages) {
            Files.write(page, new byte[0]);
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow connectivity manager reports a connected Wi-Fi network for the second and
        // third starts.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The first fetched update.txt is kept as the local copy and applied; a later start applies one that differs from it.
        Robolectric.buildService(UpdateServices.class).create().startCommand(0, 2);
        File list = new File(UpdateServices.localStoragePath + "/update.txt");
        // Each emptied page must regain the byte length of its source, matched through its path
        // under html. For example html/a/b.html is compared with src/main/assets/html/a/b.html.
        Backend.await(() -> list.isFile() && pages.stream().allMatch(p -> p.toFile().length() == new File("src/main/assets/html/" + html.relativize(p)).length()));
        for (Path page : pages) {
            Files.write(page, new byte[0]);
        }
        // Overwriting the local update.txt with {} makes it differ from the server's list, so the
        // third start must apply the update again.
        Files.write(list.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildService(UpdateServices.class).create().startCommand(0, 3);
        Backend.await(() -> pages.stream().allMatch(p -> p.toFile().length() == new File("src/main/assets/html/" + html.relativize(p)).length()));
        // user_home.html is also compared by content, and the refreshed local list must name it.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/html/user_home.html")), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(Paths.get(UpdateServices.localStoragePath, "html/user_home.html")), StandardCharsets.UTF_8));
        assertTrue(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8).contains("user_home.html"));
    }

    @Test
    public void aNewerAppOnTheUpdateServerIsOfferedForDownload() {
        try {
            // Version 1.10 with three bytes is published; publishing null in finally withdraws it.
            Backend.SERVER.publishApp("1.10", new byte[] {1, 2, 3});
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            // Main's startup check must show the offer dialog. Clicking its 下载 text must start
            // ACTION_VIEW on the apk URL under files/ and close the dialog.
            Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog offer = ShadowDialog.getLatestDialog();
            assertTrue(Backend.clickText(offer.getWindow().getDecorView(), "下载"));
            Intent download = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(Backend.SERVER.baseUrl() + "files/app-1.10.apk", download.getDataString());
            assertFalse(offer.isShowing());

        } finally {
            Backend.SERVER.publishApp(null, null);
        }
    }

}
