/*
 * Exercises the asset pack bridge against packs made as folders in a temporary directory. Each
 * test writes packs with makePack, drives the bridge, and waits with the main looper running
 * through Hosts.until until the callbacks have arrived. Updates records every download status
 * callback in arrival order, and Query keeps the single status-query result, so assertions can
 * read a pack's sequence of statuses and byte counts afterwards. A pack's size is its data.bin
 * plus the nine bytes of levels/1.txt, which is why a 10-byte pack reports 19.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.weltaria.common.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AssetPackTest {
    /**
     * Root folder of all packs; each pack is the subfolder named after it.
     */
    private static final File SOURCE;

    static {
        try {
            SOURCE = Files.createTempDirectory("asset-packs").toFile();
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the failure is wrapped.
            throw new ExceptionInInitializerError(e);
        }
        // Class initialization runs before any instance field such as bridge is built, so the
        // folder path is in this property before the bridge is first used.
        System.setProperty(AssetPackManager.SOURCE_DIR_PROPERTY, SOURCE.getPath());
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AssetPackBridge bridge = AssetPackManagerWrapper.getInstance(app);

    /** The updates a C# download status callback receives: name, status, total, downloaded, percent, error. */
    private static class Updates implements IAssetPackManagerDownloadStatusCallback {
        /**
         * names and updates grow in step: the i-th name belongs to the i-th array, which holds
         * status, total bytes, downloaded bytes, progress and error code.
         */
        final List<long[]> updates = Collections.synchronizedList(new ArrayList<>());
        final List<String> names = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStatusUpdate(String packName, int status, long totalBytes, long bytesDownloaded,
                                   int transferProgress, int errorCode) {
            names.add(packName);
            updates.add(new long[]{status, totalBytes, bytesDownloaded, transferProgress, errorCode});
        }

        /**
         * Copies one pack's updates in arrival order while holding the updates list's lock, which
         * is also the lock that list's add takes, so no add to it lands mid-copy.
         */
        List<long[]> of(String name) {
            synchronized (updates) {
                List<long[]> result = new ArrayList<>();
                for (int i = 0; i < names.size(); i++) {
                    if (names.get(i).equals(name)) {
                        result.add(updates.get(i));
                    }
                }
                return result;
            }
        }

        List<Long> statuses(String name) {
            return of(name).stream().map(u -> u[0]).collect(Collectors.toList());
        }

        /**
         * Null when the pack has had no update yet, which ended treats as not finished.
         */
        long[] last(String name) {
            List<long[]> of = of(name);
            return of.isEmpty() ? null : of.get(of.size() - 1);
        }

        boolean ended(String name, long status) {
            long[] last = last(name);
            return last != null && last[0] == status;
        }
    }

    private static final class Query implements IAssetPackManagerStatusQueryCallback {
        /**
         * -1 means no result yet; onStatusResult writes it last, and with every field volatile, a
         * reader that sees zero or more also sees the arrays written before it.
         */
        volatile long totalBytes = -1;
        volatile String[] names;
        volatile int[] statuses;
        volatile int[] errorCodes;

        @Override
        public void onStatusResult(long totalBytes, String[] packNames, int[] statuses, int[] errorCodes) {
            this.names = packNames;
            this.statuses = statuses;
            this.errorCodes = errorCodes;
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Example: makePack("packB", 10) writes a 10-byte data.bin and the 9-byte levels/1.txt, a
     * 19-byte pack.
     */
    private static void makePack(String name, int bytes) throws IOException {
        File levels = new File(SOURCE, name + "/levels");
        levels.mkdirs();
        Files.write(new File(SOURCE, name + "/data.bin").toPath(), new byte[bytes]);
        Files.write(new File(levels, "1.txt").toPath(), "level one".getBytes());
    }

    private void download(String name, Updates updates) throws Exception {
        bridge.getDownloadStatus(new String[]{name}, updates);
        // Waits until the pack's latest update has status 4, the status these tests treat as
        // complete.
        Hosts.until(name + " to complete", () -> updates.ended(name, 4));
    }

    private Query query(String... names) throws Exception {
        Query query = new Query();
        bridge.queryStatus(names, query);
        Hosts.until("the status query", () -> query.totalBytes >= 0);
        return query;
    }

    @Test
    public void downloadStatusFetchesMissingPacksAndReportsInstalledOnesAtOnce() throws Exception {
        makePack("packA", 150_000);
        makePack("packB", 10);
        Updates first = new Updates();
        // packB is fetched first so that the later request finds it already on the device.
        download("packB", first);

        Updates updates = new Updates();
        // One request mixing a missing pack, an installed one and a name with no folder.
        bridge.getDownloadStatus(new String[]{"packA", "packB", "nowhere"}, updates);
        Hosts.until("packA to complete", () -> updates.ended("packA", 4));
        // The installed pack gets a single update, status 4 with 19 of 19 bytes and zero progress
        // and error, without being fetched again.
        assertEquals(Collections.singletonList(4L), updates.statuses("packB"));
        assertArrayEquals(new long[]{4, 19, 19, 0, 0}, updates.last("packB"));
        // The missing pack starts at status 1, passes through 2 and ends with all 150_000 + 9
        // bytes.
        assertEquals(1L, (long) updates.statuses("packA").get(0));
        assertTrue(updates.statuses("packA").contains(2L));
        assertEquals(150_009, updates.last("packA")[1]);
        assertEquals(150_009, updates.last("packA")[2]);
        // A name with no folder gets status 0 and zero sizes, with PACK_UNAVAILABLE as its error
        // code.
        assertArrayEquals(new long[]{0, 0, 0, 0, AssetPackException.PACK_UNAVAILABLE}, updates.last("nowhere"));

        makePack("packC", 10);
        download("packC", new Updates());
        // Once its packs have ended, the callback passed to getDownloadStatus receives nothing
        // from later fetches.
        assertTrue("the shared listener was dropped with packA", updates.of("packC").isEmpty());
    }

    @Test
    public void queryReportsEachPackOrTheOneThatFailed() throws Exception {
        makePack("installed", 100);
        makePack("remote", 50);
        download("installed", new Updates());

        // Sizes add over the packs, 109 for installed plus 59 for remote, 168 in all; 8 is the
        // status of a pack not fetched yet.
        Query query = query("installed", "remote");
        List<String> names = List.of(query.names);
        assertEquals(4, query.statuses[names.indexOf("installed")]);
        assertEquals(8, query.statuses[names.indexOf("remote")]);
        assertEquals(109 + 59, query.totalBytes);

        // When one name is unknown, the result holds only that pack and not the known one.
        query = query("remote", "unknown");
        assertArrayEquals(new String[]{"unknown"}, query.names);
        assertArrayEquals(new int[]{0}, query.statuses);
        assertArrayEquals(new int[]{AssetPackException.PACK_UNAVAILABLE}, query.errorCodes);
    }

    @Test
    public void installedPacksHaveAPathUntilRemoved() throws Exception {
        makePack("maps", 20);
        // A pack that exists only as a source folder has the empty string as its path until it is
        // fetched.
        assertEquals("", bridge.getPackPath("maps"));
        download("maps", new Updates());
        File path = new File(bridge.getPackPath("maps"));
        // The fetched copy keeps the pack's folder layout and file contents.
        assertEquals("level one", new String(Files.readAllBytes(new File(path, "levels/1.txt").toPath())));
        assertEquals(20, new File(path, "data.bin").length());

        // After removal the path is empty again and the query reports 8, as for a pack never
        // fetched.
        bridge.removePack("maps");
        assertEquals("", bridge.getPackPath("maps"));
        assertArrayEquals(new int[]{8}, query("maps").statuses);
    }

    @Test
    public void cancelEndsAFetchInProgress() throws Exception {
        makePack("movies", 300_000);
        // Cancels from inside the first status-2 callback, so the cancel lands while the fetch is
        // running; the flag keeps later status-2 updates from cancelling again.
        Updates updates = new Updates() {
            boolean canceled;

            @Override
            public void onStatusUpdate(String packName, int status, long totalBytes, long bytesDownloaded,
                                       int transferProgress, int errorCode) {
                super.onStatusUpdate(packName, status, totalBytes, bytesDownloaded, transferProgress, errorCode);
                if (status == 2 && !canceled) {
                    canceled = true;
                    bridge.cancelPacks(new String[]{packName});
                }
            }
        };
        bridge.getDownloadStatus(new String[]{"movies"}, updates);
        Hosts.until("the cancel", () -> updates.ended("movies", 6));
        // The fetch ends at 6 with no path left, and a fresh fetch afterwards still delivers the
        // whole 300_000-byte file.
        assertEquals(List.of(1L, 2L, 6L), updates.statuses("movies"));
        assertEquals("", bridge.getPackPath("movies"));

        download("movies", new Updates());
        assertEquals(300_000, new File(bridge.getPackPath("movies"), "data.bin").length());
    }

    @Test
    public void registeredListenersGetLaterFetchesUntilUnregistered() throws Exception {
        makePack("music", 30);
        makePack("voices", 30);
        Updates listener = new Updates();
        // The handle returned here is what unregisterListener takes.
        Object handle = bridge.registerListener(listener);
        download("music", new Updates());
        // The registered listener hears about a fetch that was started with a different callback.
        Hosts.until("the listener's updates", () -> listener.ended("music", 4));

        bridge.unregisterListener(handle);
        download("voices", new Updates());
        // After unregistering, a later fetch sends the listener no updates.
        assertTrue(listener.of("voices").isEmpty());
    }

    @Test
    public void mobileDataConfirmationFollowsTheButtonPressed() throws Exception {
        // setup takes the activity through its start-up lifecycle so the dialog has a live
        // activity to show in.
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        List<Boolean> answers = Collections.synchronizedList(new ArrayList<>());
        bridge.showMobileDataConfirmation(activity, answers::add);
        // The answer is awaited with the main looper running, since the callback can come through
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.until("the answer to OK", () -> answers.size() == 1);

        // A second dialog: the negative button answers false and dismisses it, so answers holds
        // true then false.
        bridge.showMobileDataConfirmation(activity, answers::add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Hosts.until("the answer to cancel", () -> answers.size() == 2);
        assertEquals(List.of(true, false), answers);
        assertFalse(dialog.isShowing());
    }
}
