/*
 * Robolectric tests that drive the app's learning screens against a local BackendServer on port
 * 8080, whose replies can be replaced per request with server.reply and whose received requests
 * are read back with server.requests(). Most tests open a screen by tapping a row on the main list
 * and following the activity that tap starts, then check rows by building each one through the
 * list's adapter with the helpers at the bottom of the class. Storage setup matters for order:
 * useSdcard and grantStorage must run before the tap that downloads or asks for permission. The
 * server field is shared state, and one test stops and replaces it.
 */
package app.garrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.folioreader.ui.folio.activity.FolioActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BackendServer;

/** Jobs of learning: courses, contents, players, bare acts, constitution, glossaries, upload, subscribe. */
public class LearningTest extends AppTest {
    /**
     * The glossary as shown when unfiltered, in order. The single letters are section header rows
     * placed before their words, at positions 0, 4, 7, 10 and 13, which the glossary test asserts.
     * waitForRows compares against this exact sequence.
     */
    private static final String[] GLOSSARY_ROWS = {"A", "Acquittal", "Adjournment", "Affidavit", "B", "Bail", "Bona fide", "C", "Caveat",
            "Cognizable offence", "D", "Decree", "Deponent", "E", "Estoppel"};

    @Test
    public void courseRowListsCoursesUnderRowHeader() {
        // Row 0 of the list is a header that shows the category and a count. It has no
        // R.id.heading view, so texts() returns only the three course rows, while the adapter
        // count of 4 includes the header.
        Details details = openRow(guest(), "Audio Lectures", Details.class);
        ListView list = details.findViewById(R.id.listView);
        waitFor("courses", () -> list.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Audio Lectures", "2"), Arrays.asList(text(list, 0, R.id.category), text(list, 0, R.id.counts)));
        assertEquals(Arrays.asList("Constitutional Law", "Criminal Law", "Legal Basics"), texts(list, R.id.heading));
    }

    @Test
    public void courseRowListsCoursesWhoseNamesHaveDoubledSpaces() {
        // One course object. The shortnames arrive in lower case, and one has two spaces. The
        // expected headings show each word capitalised while the doubled gap is kept, so "family
        // law" becomes "Family  Law".
        String course = "{\"id\":%d,\"shortname\":\"%s\",\"locked\":0,\"summary\":\"\",\"picture\":\"\",\"max_image\":\"\"}";
        server.reply("wsfunction=wsapp_get_courses", "[" + String.format(course, 21, "family  law") + "," + String.format(course, 22, "tax law") + "]");
        ListView list = openRow(guest(), "Audio Lectures", Details.class).findViewById(R.id.listView);
        waitFor("courses", () -> texts(list, R.id.heading).equals(Arrays.asList("Family  Law", "Tax Law")));
    }

    @Test
    public void courseRowReloadsOnceWhenSeveralReconnectsFollowAnOfflineError() throws Exception {
        // The tap only records the Details intent. startedIntent takes it so the screen can be
        // opened after the server is stopped, which makes its first load fail with the offline
        // message.
        tapRow(guest().findViewById(R.id.listView), R.id.category, "Audio Lectures");
        Intent intent = startedIntent(Details.class);
        server.stop();
        Details details = open(intent);
        waitForMessage("No Internet Connection");
        server = BackendServer.start(8080);
        // The new server knows none of the old tokens: take a public one, as the app's start does.
        try (InputStream in = new URL("http://127.0.0.1:8080/login/public_token.php").openStream()) {
            prefs().edit().putString("public_token", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("token")).commit();
        }
        // A connected Wi-Fi NetworkInfo, sent as EXTRA_NETWORK_INFO. The loop sends it twice to
        // stand for several reconnects arriving after the error.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        for (int i = 0; i < 2; i++) {
            details.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        }
        ListView list = details.findViewById(R.id.listView);
        waitFor("courses", () -> texts(list, R.id.heading).size() >= 3);
        // After the first three headings appear, a further second lets any extra reload finish.
        // The exact list of three then shows that no second reload added its rows.
        runFor(1000);
        assertEquals(Arrays.asList("Constitutional Law", "Criminal Law", "Legal Basics"), texts(list, R.id.heading));
    }

    @Test
    public void courseContentsOpenPdfInViewerAndEpubInReader() {
        // useSdcard deletes an earlier copy of the file, so the length check at the end proves
        // that this run downloaded it.
        useSdcard("constitution.epub");
        grantStorage();
        CourseDetail course = course(login("asha", "asha1234"), "Class Notes", "Constitutional Law");
        ListView list = course.findViewById(R.id.listView);
        waitFor("modules", () -> texts(list, R.id.content).size() == 2);
        assertEquals(Arrays.asList("Notes on the Preamble", "The Constitution text"), texts(list, R.id.content));
        tapRow(list, R.id.content, "Notes on the Preamble");
        WebViewPdf pdf = follow(WebViewPdf.class);
        // The PDF row opens WebViewPdf, and the URL its WebView last loaded is the module's file
        // on the local server.
        assertEquals("http://127.0.0.1:8080/files/notes.pdf", shadowOf((android.webkit.WebView) pdf.findViewById(R.id.web_view)).getLastLoadedUrl());
        tapRow(list, R.id.content, "The Constitution text");
        // readerText reads the first child of the reader's content view. Here it shows the name of
        // the EPUB that was opened.
        assertEquals("constitution.epub", readerText(follow(FolioActivity.class)));
        assertTrue(new File("/sdcard/Garrero/constitution.epub").length() > 0);
    }

    @Test
    public void courseContentRowWithoutBarsClearsContentAndDurationOfRecycledRow() {
        // Module names are split on '|' into topic, content and duration. The second module has no
        // bars, so it has only a topic.
        server.reply("wsfunction=wsapp_get_course_contents", "[{\"modules\":[{\"name\":\"Preamble|Notes on the Preamble|8 pages\",\"instance\":1104},"
                + "{\"name\":\"Schedules\",\"instance\":1105}]}]");
        ListView list = course(guest(), "Class Notes", "Legal Basics").findViewById(R.id.listView);
        waitFor("modules", () -> texts(list, R.id.topic).size() == 2);
        // Position 1 is the barred module, so all three of its fields are filled. Passing that row
        // as convertView for position 2 must return the same view with content and duration
        // blanked. Otherwise the row would keep "Notes on the Preamble" and "8 pages" under the
        // topic "Schedules".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(row, list.getAdapter().getView(2, row, list));
        assertEquals(Arrays.asList("Schedules", "", ""), Arrays.asList(((TextView) row.findViewById(R.id.topic)).getText().toString(),
                ((TextView) row.findViewById(R.id.content)).getText().toString(), ((TextView) row.findViewById(R.id.duration)).getText().toString()));
    }

    @Test
    public void courseEpubThatCannotBeDownloadedShowsMessageInsteadOfReader() {
        useSdcard("missing.epub");
        grantStorage();
        // The view call points at a file the local server does not serve, so the download fails
        // and the reader must not open.
        server.reply("wsfunction=mod_classnotes_view", "{\"url\":\"http://127.0.0.1:8080/files/missing.epub\"}");
        tapRow(course(login("asha", "asha1234"), "Class Notes", "Constitutional Law").findViewById(R.id.listView), R.id.content, "The Constitution text");
        waitForMessage("Content is not available at this moment,Please try later");
    }

    @Test
    public void courseWithoutAccessOffersSubscriptionThatBillingLeavesUnpaid() {
        course(login("meena", "meena1234"), "Class Notes", "Constitutional Law");
        // The check for an ImageView under R.id.content picks out the subscribe popup from any
        // other dialog that may be showing, such as a progress dialog.
        waitFor("subscribe popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.content) instanceof ImageView);
        ShadowDialog.getLatestDialog().findViewById(R.id.content).performClick();
        Sub sub = follow(Sub.class);
        // Without a recorded purchase, tapping buy leaves buy enabled and the next button
        // disabled. After recordPurchase("book"), the same tap swaps their states, and no purchase
        // remains listed afterwards.
        tap(sub, R.id.buybtn);
        assertTrue(sub.findViewById(R.id.buybtn).isEnabled());
        assertFalse(sub.findViewById(R.id.clickbtn).isEnabled());
        BillingService.recordPurchase("book");
        tap(sub, R.id.buybtn);
        assertFalse(sub.findViewById(R.id.buybtn).isEnabled());
        assertTrue(sub.findViewById(R.id.clickbtn).isEnabled());
        assertTrue(BillingService.getPurchases().isEmpty());
    }

    @Test
    public void guestCannotListCourseContents() {
        course(guest(), "Class Notes", "Legal Basics");
        waitForMessage("Unable to list course content,Please try later");
    }

    @Test
    public void videoAndAudioModulesPlayTheirConfiguredFile() {
        // Registering a duration lets ShadowMediaPlayer prepare these URLs. The 1000 ms duration
        // gives the "00:01" total shown in timeView.
        addMedia("http://127.0.0.1:8080/media/v1101.mp4", 1000);
        addMedia("http://127.0.0.1:8080/media/a1103.mp4", 1000);
        grantStorage();
        NavigationActivity main = login("asha", "asha1234");
        tapRow(course(main, "Video Lectures", "Constitutional Law").findViewById(R.id.listView), R.id.content, "Introduction to the Preamble");
        PlayVideoScreen video = follow(PlayVideoScreen.class);
        waitFor("video playing", () -> video.player.mediaPlayer != null && video.player.mediaPlayer.isPlaying());
        assertFalse(video.progressDialog.isShowing());
        assertEquals("00:00 / 00:01", video.player.timeView.getText().toString());
        tapRow(course(main, "Audio Lectures", "Constitutional Law").findViewById(R.id.listView), R.id.content, "Lecture on the Preamble");
        PlayVimeoAudioScreen audio = follow(PlayVimeoAudioScreen.class);
        waitFor("audio playing", () -> audio.player.mediaPlayer != null && audio.player.mediaPlayer.isPlaying());
        assertFalse(audio.progressDialog.isShowing());
        // The audio module is played from a config fetched under /video/a1103/config. The request
        // log proves that fetch happened.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /video/a1103/config")));
    }

    @Test
    public void bareActsSearchAndShareDownloadedPdf() {
        useSdcard("act.pdf");
        grantStorage();
        // Bare Acts opens CourseDetail directly. Its row 0 is a header holding the title "Bare
        // Acts" and the search box, followed by four act rows.
        CourseDetail acts = openRow(login("asha", "asha1234"), "Bare Acts", CourseDetail.class);
        ListView list = acts.findViewById(R.id.listView);
        waitFor("all acts", () -> texts(list, R.id.topic).size() == 4);
        assertEquals("Bare Acts", text(list, 0, R.id.heading));
        BareActsSearch query = new BareActsSearch(list);
        // An empty query must produce the prompt message. "maritime" matches nothing and must
        // produce the "No results" toast.
        query.search("");
        waitForMessage("Please enter a search term");
        query.search("penal");
        waitFor("search result", () -> texts(list, R.id.topic).equals(Arrays.asList("Indian Penal Code")));
        query.search("maritime");
        waitForToast("No results");
        // The search for "penal" is repeated so that position 1, the first row after the header,
        // is the single matching act whose share action is clicked.
        query.search("penal");
        waitFor("search result", () -> texts(list, R.id.topic).size() == 1);
        list.getAdapter().getView(1, null, list).findViewById(R.id.action).performClick();
        // Sharing wraps an ACTION_SEND in a chooser. The send intent carries the downloaded PDF's
        // file URI as its stream and text that starts with the act's title.
        Intent chooser = startedAction(Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/Garrero/act.pdf")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Indian Penal Code"));
        assertTrue(new File("/sdcard/Garrero/act.pdf").length() > 0);
    }

    @Test
    public void bareActsSearchKeepsTheListConsistentUntilResultsArrive() {
        CourseDetail acts = openRow(login("asha", "asha1234"), "Bare Acts", CourseDetail.class);
        ListView list = acts.findViewById(R.id.listView);
        waitFor("all acts", () -> texts(list, R.id.topic).size() == 4);
        new BareActsSearch(list).search("penal");
        // Tapping the screen after typing with keys puts the list in touch mode, which lays it out.
        list.onTouchModeChanged(true);
        waitFor("search result", () -> texts(list, R.id.topic).equals(Arrays.asList("Indian Penal Code")));
    }

    @Test
    public void bareActOpensOnceWhenStorageIsGrantedInSettings() {
        tapRow(login("asha", "asha1234").findViewById(R.id.listView), R.id.category, "Bare Acts");
        // Exactly one view request must be made, even though the screen is resumed twice after
        // storage is granted in settings.
        assertEquals(1, requestsAfterGrantInSettings(CourseDetail.class, R.id.topic, "Indian Penal Code", WebViewPdf.class, "wsfunction=mod_bareacts_view"));
    }

    @Test
    public void constitutionOpensInReaderWhenStorageIsGranted() {
        useSdcard("constitution.epub");
        NavigationActivity main = guest();
        tapRow(main.findViewById(R.id.listView), R.id.category, "Constitution");
        // Without the permission, tapping Constitution asks for both storage permissions. The same
        // request code and permissions are then handed back with grants, as the system would do.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        grantStorage();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("constitution.epub", readerText(follow(FolioActivity.class)));
    }

    @Test
    public void constitutionIsFetchedOnceWhenStorageIsGrantedInSettings() {
        useSdcard("constitution.epub");
        // No storage permission is granted here. The home tap is what starts the
        // NavigationActivity that the helper opens.
        tap(launch(), R.id.home);
        assertEquals(1, requestsAfterGrantInSettings(NavigationActivity.class, R.id.category, "Constitution", FolioActivity.class, "wsfunction=mod_constitution_view"));
    }

    @Test
    public void constitutionThatCannotBeDownloadedShowsMessageInsteadOfReader() {
        useSdcard("missing.epub");
        grantStorage();
        server.reply("wsfunction=mod_constitution_view", "{\"url\":\"http://127.0.0.1:8080/files/missing.epub\"}");
        tapRow(guest().findViewById(R.id.listView), R.id.category, "Constitution");
        waitForMessage("Constitution is not available at this moment,Please try later");
    }

    @Test
    public void legalGlossaryListsWordsUnderLettersAndShowsMeaning() {
        Glossary glossary = openRow(guest(), "Legal Glossary", Glossary.class);
        PinnedHeaderListView list = glossary.findViewById(R.id.list_view);
        waitForRows(glossary, GLOSSARY_ROWS);
        List<Integer> headers = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Header rows are disabled items in the adapter, so their positions can be collected
            // by checking isEnabled.
            if (!list.getAdapter().isEnabled(i)) {
                headers.add(i);
            }
        }
        assertEquals(Arrays.asList(0, 4, 7, 10, 13), headers);
        IndexBarView bar = (IndexBarView) list.indexBarView;
        List<String> letters = new ArrayList<>();
        // Each index bar position maps to a label. One label per section, A to E, must come out in
        // order.
        for (int position : bar.positions) {
            letters.add(bar.getLabel(position));
        }
        assertEquals(Arrays.asList("A", "B", "C", "D", "E"), letters);
        // Filtering hides the index bar. Clearing the search brings it back, as the filter test
        // asserts at its end.
        type(glossary, R.id.search_view, "b");
        waitForRows(glossary, "B", "Bail", "Bona fide");
        assertFalse(list.indexBarVisible);
        // In the filtered rows [B, Bail, Bona fide], position 2 is "Bona fide".
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertMeaning("Bona fide", "In good faith.");
    }

    @Test
    public void legalGlossaryShowsAnErrorWhenTheServerRefusesTheToken() {
        assertFalse(openRefused(Glossary.class).progressDialog.isShowing());
    }

    @Test
    public void liftingTheFingerFromTheIndexBarJumpsAndOpensNoMeaning() {
        Glossary glossary = openGlossary();
        IndexBarView bar = (IndexBarView) glossary.listView.indexBarView;
        // The touch lands one pixel inside the bar's left edge and at 30% of its height. If the
        // five letters share the height evenly, 0.3 falls in the second slot, from 0.2 to 0.4,
        // which is B. Two full taps, each followed by a second of idling, must scroll to B's words
        // without opening a meaning dialog.
        float x = bar.getLeft() + 1, y = bar.getTop() + bar.getMeasuredHeight() * 0.3f;
        for (int touch = 0; touch < 2; touch++) {
            glossary.listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            glossary.listView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertFalse(glossary.meaningDialog.isShowing());
        assertEquals("Bail", ((TextView) glossary.listView.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void glossaryFilterKeepsWordsStartingWithTypedText() {
        Glossary glossary = openGlossary();
        // "DE" matching Decree shows that matching ignores case. "ad" keeps Adjournment but not
        // Acquittal, and "e" keeps Estoppel but not Decree, so words must start with the typed
        // text. Each match keeps its letter header.
        type(glossary, R.id.search_view, "DE");
        waitForRows(glossary, "D", "Decree", "Deponent");
        type(glossary, R.id.search_view, "ad");
        waitForRows(glossary, "A", "Adjournment");
        type(glossary, R.id.search_view, "e");
        waitForRows(glossary, "E", "Estoppel");
        type(glossary, R.id.search_view, "x");
        waitFor("empty view", () -> glossary.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        type(glossary, R.id.search_view, "");
        waitForRows(glossary, GLOSSARY_ROWS);
        assertTrue(glossary.listView.indexBarVisible);
    }

    @Test
    public void glossaryFilterKeepsTheShownRowsWhileTheNextSearchIsBuilt() {
        Glossary glossary = openGlossary();
        List<Runnable> builds = new ArrayList<>();
        // Background builds are captured here instead of being run, so the test decides when each
        // search's build executes and in what order.
        ShadowPausedAsyncTask.overrideExecutor(builds::add);
        type(glossary, R.id.search_view, "a");
        waitFor("the build for a", () -> builds.size() == 1);
        type(glossary, R.id.search_view, "b");
        waitFor("the build for b", () -> builds.size() == 2);
        builds.get(0).run();
        waitForRows(glossary, "A", "Acquittal", "Adjournment", "Affidavit");
        // The build for "b" runs while the rows for "a" are shown.
        builds.get(1).run();
        // Running the build for "b" must leave the "a" rows on screen until its result is
        // delivered. The next wait then sees the "b" rows.
        assertEquals(Arrays.asList("A", "Acquittal", "Adjournment", "Affidavit"), texts(glossary.listView, R.id.row_title));
        waitForRows(glossary, "B", "Bail", "Bona fide");
    }

    @Test
    public void legalGlossarySearchListsMatchesAndShowsMeaning() {
        LegalGlossary glossary = openLegalGlossary();
        ListView list = glossary.findViewById(R.id.listView);
        // Matching a whole word ignores case. A single letter lists every word that starts with
        // it.
        for (String typed : new String[]{"Bail", "bail", "BAIL"}) {
            lookUp(glossary, typed);
            assertEquals(Arrays.asList("Bail"), texts(list, R.id.item));
        }
        lookUp(glossary, "b");
        assertEquals(Arrays.asList("Bail", "Bona fide"), texts(list, R.id.item));
        // The click passes a null view, so the handler must find the word from the position alone.
        list.performItemClick(null, 1, 1);
        assertMeaning("Bona fide", "In good faith.");
        lookUp(glossary, "");
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void legalGlossarySearchTellsTheListOfItsMatches() {
        LegalGlossary glossary = openLegalGlossary();
        ListView list = glossary.findViewById(R.id.listView);
        // type is not followed by idling the looper, unlike lookUp. The list's count must already
        // be updated by the time typing returns.
        type(glossary, R.id.search, "b");
        assertEquals(2, list.getCount());
    }

    @Test
    public void legalGlossarySearchShowsAnErrorWhenTheServerRefusesTheToken() {
        assertFalse(openRefused(LegalGlossary.class).progressDialog.isShowing());
    }

    @Test
    public void uploadRowShowsItsTitleAndDescription() {
        Upload upload = openRow(guest(), "Upload", Upload.class);
        assertText("Upload", upload, R.id.title);
        assertText("Send us your notes by e-mail to support", upload, R.id.description);
    }

    @Test
    public void localAudioPlaysPausesAndSeeks() {
        // A duration of 125000 ms shows as "02:05". Playback then advances one second per idle
        // second, forward adds 10 s (00:03 to 00:13), and rewind takes 10 s away.
        PlayAudioScreen player = openAudio(125000);
        assertText("02:05", player, R.id.audio_duration);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:03", pausedAt(player));
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        tap(player, R.id.forward);
        assertEquals("00:13", pausedAt(player));
        tap(player, R.id.rewind);
        assertEquals("00:03", pausedAt(player));
        tap(player, R.id.play);
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:05", pausedAt(player));
    }

    @Test
    public void localAudioThatCannotBePreparedShowsMessageAndKeepsPlayButton() {
        String path = "/sdcard/Garrero/broken.m4a";
        // Any attempt to prepare this path throws an IOException. The screen reads the path from
        // the AUDIO_PATH preference.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        AppController.getInstance().preferencesEditor.putString("AUDIO_PATH", path).commit();
        PlayAudioScreen player = open(PlayAudioScreen.class);
        waitForMessage("Unable to play the audio,Please try later");
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void mainActivityShowsItsLayout() {
        MainActivity main = open(MainActivity.class);
        // The first child of the content frame is the inflated layout, and the first child of that
        // holds the app name.
        ViewGroup layout = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Garrero", ((TextView) layout.getChildAt(0)).getText().toString());
    }

    @Test
    public void indexedListShowsTermsInLetterSections() {
        // There are twenty sections, A to T. The first letters of all rows, upper-cased, must
        // already be sorted, and each section's position must equal the first index of its letter.
        // For example, section 0 "A" maps to row 0.
        ListView list = open(IndexedList.class).findViewById(R.id.listview);
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        assertEquals("ABCDEFGHIJKLMNOPQRST", String.join("", (String[]) index.getSections()));
        StringBuilder letters = new StringBuilder();
        for (int row = 0; row < list.getCount(); row++) {
            letters.append(text(list, row, android.R.id.text1).substring(0, 1).toUpperCase());
        }
        assertEquals("abandon ", text(list, 0, android.R.id.text1));
        char[] sorted = letters.toString().toCharArray();
        Arrays.sort(sorted);
        assertEquals(new String(sorted), letters.toString());
        for (int section = 0; section < index.getSections().length; section++) {
            assertEquals(letters.indexOf((String) index.getSections()[section]), index.getPositionForSection(section));
        }
    }

    @Test
    public void indexedListTapLeftOfTheSidebarClicksTheTerm() {
        // openIndexedList draws the list, which places the sidebar before any touch is sent.
        FastSearchListView list = openIndexedList();
        List<Integer> clicked = new ArrayList<>();
        list.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
        View row = list.getChildAt(2);
        // x = 10 lies far left of the sidebar at the right edge, and y is the middle of child 2.
        // The tap must therefore reach the item click listener with position 2.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(2), clicked);
    }

    @Test
    public void indexedListSidebarWithPaddingJumpsToTheLetterUnderTheFinger() {
        FastSearchListView list = openIndexedList();
        list.setPadding(0, 60, 0, 60);
        draw(list);
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        // With 60 px of padding above and below, each of the 20 letters gets (height - 120) / 20
        // px. A touch at 60 + slot × 5.5 is in the middle of slot 5 (F), and moving to slot 9.5
        // selects J. x = width - 5 keeps the finger on the sidebar.
        float x = list.getWidth() - 5, slot = (list.getHeight() - 120) / 20;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 60 + slot * 5.5f, 0));
        draw(list);
        assertEquals(index.getPositionForSection(5), list.getFirstVisiblePosition());
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 60 + slot * 9.5f, 0));
        draw(list);
        assertEquals(index.getPositionForSection(9), list.getFirstVisiblePosition());
    }

    @Test
    public void timeFormatterShowsWholeMinutesAndSeconds() {
        // Arguments are milliseconds and a sign flag. 59999 ms is cut to 59 whole seconds. 3725000
        // ms shows as 62 minutes and 5 seconds without rolling over into hours. true adds a
        // leading minus.
        assertEquals("00:00", TimeFormatter.formatTime(0, false));
        assertEquals("00:59", TimeFormatter.formatTime(59999, false));
        assertEquals("01:05", TimeFormatter.formatTime(65000, false));
        assertEquals("62:05", TimeFormatter.formatTime(3725000, false));
        assertEquals("-00:10", TimeFormatter.formatTime(10000, true));
    }

    private <T extends Activity> T openRow(NavigationActivity main, String title, Class<T> screen) {
        tapRow(main.findViewById(R.id.listView), R.id.category, title);
        return follow(screen);
    }

    /**
     * Opens the category row, then taps the course by its heading, and returns the CourseDetail
     * that tap starts.
     */
    private CourseDetail course(NavigationActivity main, String row, String course) {
        Details details = openRow(main, row, Details.class);
        tapRow(details.findViewById(R.id.listView), R.id.heading, course);
        return follow(CourseDetail.class);
    }

    /**
     * Opens the screen being started and taps the row, which needs storage; taps Grant in the dialog
     * that sends the user to the app settings, grants there, comes back, then leaves and comes back
     * once more. Waits for the screen the row opens, and returns how many requests named function.
     */
    private <T extends Activity> long requestsAfterGrantInSettings(Class<T> screen, int textId, String row, Class<?> opened, String function) {
        // The activity is built from the intent the previous tap started. setup() takes it through
        // create, start and resume so that the row tap is handled like on a live screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, startedIntent(screen)).setup();
        tapRow(controller.get().findViewById(R.id.listView), textId, row);
        waitFor("storage dialog", () -> messages().contains("Garrero needs storage permissions."));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = startedAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        grantStorage();
        controller.pause();
        // Settings returns no result, so RESULT_CANCELED is delivered between pause and resume, as
        // when the user comes back. The second pause and resume stand for leaving and returning
        // again. Neither may start another request.
        shadowOf(controller.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.resume();
        runFor(1000);
        controller.pause().resume();
        runFor(1000);
        startedIntent(opened);
        return server.requests().stream().filter(r -> r.contains(function)).count();
    }

    private Glossary openGlossary() {
        launch();
        Glossary glossary = open(Glossary.class);
        waitForRows(glossary, GLOSSARY_ROWS);
        return glossary;
    }

    private LegalGlossary openLegalGlossary() {
        launch();
        LegalGlossary glossary = open(LegalGlossary.class);
        // The screen is ready once its glossary JSON is held and the progress dialog is gone.
        waitFor("glossary", () -> glossary.glossaryJson != null && !glossary.progressDialog.isShowing());
        return glossary;
    }

    /** Opens the screen while every request gets 401, as from a server that refuses the token, and waits for the error. */
    private <T extends Activity> T openRefused(Class<T> screen) {
        // The empty fragment makes this reply apply to every request.
        server.reply("", 401, "{}");
        T opened = open(screen);
        waitForMessage("Error Occured, Please try later");
        return opened;
    }

    /** Opens the indexed list and draws it, which places its sidebar. */
    private static FastSearchListView openIndexedList() {
        FastSearchListView list = open(IndexedList.class).findViewById(R.id.listview);
        draw(list);
        return list;
    }

    /** Lays the view out again and draws it. */
    private static void draw(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The 100 ms idle lets pending layout run before drawing. The bitmap takes the view's
        // current size, so the view must already have a non-zero width and height, or createBitmap
        // throws.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void lookUp(LegalGlossary glossary, String text) {
        type(glossary, R.id.search, text);
        // Idling delivers the filter results posted back to the main thread before the caller
        // reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PlayAudioScreen openAudio(int durationMs) {
        String path = "/sdcard/Garrero/lecture.m4a";
        addMedia(path, durationMs);
        AppController.getInstance().preferencesEditor.putString("AUDIO_PATH", path).commit();
        PlayAudioScreen player = open(PlayAudioScreen.class);
        // Playback has started once the pause button is visible and the duration text has left
        // "00:00", which means the player was prepared.
        waitFor("playing", () -> player.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && !"00:00".equals(((TextView) player.findViewById(R.id.audio_duration)).getText().toString()));
        return player;
    }

    /** Pauses and returns the time the screen shows at its next refresh. */
    private static String pausedAt(PlayAudioScreen player) {
        // The first idle settles refreshes already due. After pausing, one second of idle lets the
        // next refresh write the paused time into progress_value.
        shadowOf(Looper.getMainLooper()).idle();
        tap(player, R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) player.findViewById(R.id.progress_value)).getText().toString();
    }

    private static void addMedia(String source, int durationMs) {
        // The second MediaInfo value is the preparation delay. 0 makes prepare finish at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Downloads go to /sdcard/Garrero (the code's path): make /sdcard the external storage, as on the device. */
    private static void useSdcard(String file) {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        // Removing the file means a later size check can only pass if the test itself wrote the
        // file.
        new File("/sdcard/Garrero", file).delete();
    }

    private static void grantStorage() {
        // Grants both storage permissions to the application, so later checks by the app find them
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static String readerText(FolioActivity reader) {
        return ((TextView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    private static void assertMeaning(String word, String meaning) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList(word, meaning), Arrays.asList(((TextView) dialog.findViewById(R.id.word)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.meaning)).getText().toString()));
    }

    private static void waitForRows(Glossary glossary, String... rows) {
        // All three conditions must hold together: loading hidden, list shown, and titles equal to
        // the rows in order. Rows from an earlier state that briefly match do not count while the
        // loading view is still showing.
        waitFor("rows " + Arrays.toString(rows), () -> glossary.findViewById(R.id.loading_view).getVisibility() == View.GONE
                && glossary.listView.getVisibility() == View.VISIBLE
                && texts(glossary.listView, R.id.row_title).equals(Arrays.asList(rows)));
    }

    private static void tapRow(ListView list, int textId, String text) {
        // After waiting for the text to appear, the first row with that text is clicked, using the
        // adapter's view and item id, as a user tap would report.
        waitFor("row " + text, () -> texts(list, textId).contains(text));
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(text(list, i, textId))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
    }

    private static String text(ListView list, int position, int textId) {
        // Each row is built fresh through getView with no convertView, so rows scrolled off screen
        // are read too. The result is null when the row layout lacks the view, as header rows do.
        TextView view = list.getAdapter().getView(position, null, list).findViewById(textId);
        return view == null ? null : view.getText().toString();
    }

    /** The texts of the given view in every row the list shows (headers without it are left out). */
    private static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Bounded by both the list's count and the adapter's count, and stopped when there is no
        // adapter. Polling while the two counts disagree or before the adapter is set returns a
        // shorter list instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < Math.min(list.getCount(), list.getAdapter().getCount()); i++) {
            String text = text(list, i, textId);
            if (text != null) {
                texts.add(text);
            }
        }
        return texts;
    }

    /** The bare-acts search box in CourseDetail's list header. */
    private static class BareActsSearch {
        /**
         * Row 0's view, the header holding the search box, is kept so that successive searches
         * type into and click the same view.
         */
        final View header;

        BareActsSearch(ListView list) {
            header = list.getAdapter().getView(0, null, list);
        }

        void search(String text) {
            ((TextView) header.findViewById(R.id.search_query)).setText(text);
            header.findViewById(R.id.search_btn).performClick();
        }
    }
}
