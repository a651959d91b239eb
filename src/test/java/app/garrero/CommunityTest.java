/*
 * Robolectric scenarios for the forum, thread, profile, password, address, picture, invite, help,
 * feedback, push and notification-list screens, each run end to end against the BackendServer that
 * AppTest sets up. Most tests log in as asha, whose forum has two discussions; meena stands for a
 * user who is not enrolled. Push tests feed RemoteMessages straight into PushMessageService and
 * read the NewsDatabase rows back as JSON, newest first. The private helpers at the end open
 * screens, fill the question dialog, build message data and read list rows through the adapter, so
 * checks do not depend on which rows are laid out.
 */
package app.garrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.esafirm.imagepicker.features.ImagePickerActivity;
import com.folioreader.ui.folio.activity.FolioActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs of the community and account sections: forum, thread, profile, invite, help, push, notifications. */
public class CommunityTest extends AppTest {

    @Test
    public void forumListsDiscussionsAndPostsAQuestion() {
        NavigationActivity main = login("asha", "asha1234");
        // Drawer position 7 leads to the forum, whose discussion list is read below.
        section(main, 7);
        ListView list = main.findViewById(R.id.discussion_listview);
        // Discussion rows arrive from the server, so the row count is awaited before any cell is
        // read.
        waitFor("discussions", () -> rows(list) == 2);
        assertEquals("Revising bare acts", cell(list, 0, R.id.heading));
        assertEquals("Which case first laid down the basic structure doctrine?", cell(list, 1, R.id.content));
        assertEquals("1", cell(list, 1, R.id.views));

        // The returned dialog is checked after the post; assertFalse confirms it closes once the
        // post succeeds.
        Dialog post = askQuestion(main, "Is the preamble enforceable?", "Asking for the exam.");
        waitForMessage("Your Question was successfully posted.");
        assertFalse(post.isShowing());
        // The forum reloads after a post, and the new discussion appears first, as row 0.
        waitFor("the new discussion", () -> rows(list) == 3);
        assertEquals("Is the preamble enforceable?", cell(list, 0, R.id.heading));
        assertEquals("Asking for the exam.", cell(list, 0, R.id.content));
    }

    @Test
    public void forumOffersSubscriptionToAUserNotEnrolled() {
        NavigationActivity main = login("meena", "meena1234");
        section(main, 7);
        // A user who is not enrolled gets a popup instead of discussions. It is found by its
        // R.id.content view, because messages() only reads platform message views.
        waitFor("subscribe popup", () -> shownWith(R.id.content) != null);
        assertEquals(0, rows(main.findViewById(R.id.discussion_listview)));
        // Tapping the popup's content must start the subscription screen.
        shownWith(R.id.content).findViewById(R.id.content).performClick();
        startedIntent(Sub.class);
    }

    @Test
    public void threadListsPostsAndTakesAReply() {
        NavigationActivity main = login("asha", "asha1234");
        // openThread returns with the thread's three posts already loaded.
        ForumReply thread = openThread(main);
        ListView posts = thread.findViewById(R.id.discussion_posts_listview);
        assertText("Revising bare acts", thread, R.id.question);
        // Posts are listed newest first: the latest reply is row 0 and the opening question is row
        // 2.
        assertEquals("Thanks, that helps.", cell(posts, 0, R.id.content));
        assertEquals("How do you plan the revision of bare acts before exams?", cell(posts, 2, R.id.content));

        type(thread, R.id.reply, "Past papers help too.");
        tap(thread, R.id.send);
        waitForMessage("Your reply was successfully posted");
        // The thread reloads after a reply, giving four posts with the new one first and the
        // current user's name as its heading.
        waitFor("the reply listed", () -> rows(posts) == 4);
        assertEquals("Past papers help too.", cell(posts, 0, R.id.content));
        assertEquals("Asha Rao", cell(posts, 0, R.id.heading));
        // The reply box is cleared after a successful post.
        assertText("", thread, R.id.reply);
    }

    @Test
    public void forumAndReplyRefuseEmptyFields() {
        NavigationActivity main = login("asha", "asha1234");
        section(main, 7);
        waitFor("discussions", () -> rows(main.findViewById(R.id.discussion_listview)) == 2);
        // The dialogs pile up, because each call taps new_post again; getLatestDialog always picks
        // the newest one.
        askQuestion(main, "", "A comment");
        waitForToast("Please enter Question");
        askQuestion(main, "A question", "");
        waitForToast("Please enter Comment");
        // A question made only of spaces is not caught as empty; it ends in the failure message
        // instead of a toast.
        askQuestion(main, "   ", "A comment");
        waitForMessage("Unable to post your question, Please try later");

        ForumReply thread = openThread(main);
        tap(thread, R.id.send);
        waitForToast("Please enter your reply");
        // An empty reply adds nothing, so the thread keeps its three posts.
        assertEquals(3, rows(thread.findViewById(R.id.discussion_posts_listview)));
    }

    @Test
    public void threadReloadOfNoPostsTellsTheListItsRowsWereCleared() {
        ForumReply thread = openThread(login("asha", "asha1234"));
        ListView posts = thread.findViewById(R.id.discussion_posts_listview);
        // From here the server answers post fetches with an empty list, so the reload after the
        // reply yields no rows.
        server.reply("wsfunction=mod_forum_get_forum_discussion_posts", "{\"posts\":[]}");
        type(thread, R.id.reply, "Past papers help too.");
        tap(thread, R.id.send);
        waitForMessage("Your reply was successfully posted");
        waitFor("the reload", () -> !thread.progressDialog.isShowing());
        // The ListView's own count matches the adapter's only if the adapter told the list that it
        // emptied.
        assertEquals(rows(posts), posts.getCount());
    }

    @Test
    public void forumLeftBeforeItsDiscussionsArriveDropsTheirReply() {
        NavigationActivity main = login("asha", "asha1234");
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // With both the server and the queue stopped, the discussion request cannot go out while
        // the user leaves the forum for section 1.
        server.stop();
        queue.stop();
        ForumFragment forum = (ForumFragment) section(main, 7);
        section(main, 1);
        // Once restarted, the queue sends the request to the stopped server; the wait ends when
        // the request is cancelled or its error is delivered.
        queue.start();
        waitFor("the load to end", () -> answered(forum.discussionRequest));
        shadowOf(Looper.getMainLooper()).idle();
        // A reply that arrives after the forum was replaced must not leave its progress dialog
        // showing.
        assertFalse(forum.progressDialog.isShowing());
    }

    @Test
    public void profileShowsTheUserAndSavesEdits() {
        NavigationActivity main = login("asha", "asha1234");
        // openProfile waits until the name field reads Asha, which shows the profile has loaded.
        openProfile(main);
        assertText("Rao", main, R.id.last_name);
        assertText("asha@example.com", main, R.id.change_email);
        assertText("9876500001", main, R.id.phone_number);
        assertText("12 Lake View, MG Road, Bangalore, Karnataka", main, R.id.change_address);
        assertText("Hindu", main, R.id.change_belief);

        type(main, R.id.user_name, "Asha Devi");
        type(main, R.id.phone_number, "9876500099");
        tap(main, R.id.change_belief);
        // The belief picker is a dialog with its own list; row 1 is Buddhism, as the check after
        // the reload shows.
        ListView beliefs = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        beliefs.performItemClick(null, 1, 1);
        tap(main, R.id.save);
        waitForMessage("Profile was updated successfully !");

        // Selecting the profile section again reloads it, and the wait below sees the saved name.
        section(main, 1);
        waitFor("the profile reloaded", () -> text(main, R.id.user_name).equals("Asha Devi"));
        assertText("9876500099", main, R.id.phone_number);
        assertText("Buddhism", main, R.id.change_belief);
    }

    @Test
    public void changedPasswordIsSavedAndLogsIn() {
        NavigationActivity main = login("asha", "asha1234");
        openProfile(main);
        // The password change starts only after the profile has stored the username in
        // preferences.
        waitFor("user name stored", () -> "asha".equals(prefs().getString("username", "")));
        tap(main, R.id.change_password_layout);
        Password password = follow(Password.class);
        type(password, R.id.new_password, "asha5678");
        type(password, R.id.new_password_confirm, "asha5678");
        tap(password, R.id.update);
        waitForMessage("Password was reset successfully ");
        assertEquals("asha5678", prefs().getString("password", ""));
        // server.requests() holds the text of every request; none may contain the new password in
        // plain form.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("asha5678")));
        // A fresh LoginActivity shows that the new password now logs in.
        LoginActivity again = open(LoginActivity.class);
        type(again, R.id.email, "asha");
        type(again, R.id.password, "asha5678");
        tap(again, R.id.login);
        follow(NavigationActivity.class);
    }

    @Test
    public void passwordRulesAreChecked() {
        // Opened directly with a user_id extra, without logging in.
        Password password = open(new Intent(RuntimeEnvironment.getApplication(), Password.class).putExtra("user_id", "2"));
        // Each row holds the new password, its confirmation and the expected toast. For example,
        // asha5 has five characters, one short of the minimum of six.
        String[][] cases = {
                {"", "asha5678", "Please enter valid New Password"},
                {"asha5678", "", "Please enter valid Confirm New Password"},
                {"asha5", "asha5", "Password should be have minimum of 6 characters"},
                {"asha5678", "asha5679", "New Password and Confirm New Password should match"}};
        for (String[] c : cases) {
            type(password, R.id.new_password, c[0]);
            type(password, R.id.new_password_confirm, c[1]);
            tap(password, R.id.update);
            waitForToast(c[2]);
        }
        // None of the rejected inputs may reach the server's user update call.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("wsapp_update_users")));
    }

    @Test
    public void changedAddressShowsInProfile() {
        NavigationActivity main = login("asha", "asha1234");
        openProfile(main);
        tap(main, R.id.change_address);
        // The request Intent is kept so that its result can be routed back to the main screen.
        Intent request = startedIntent(Address.class);
        Address address = open(request);
        assertText("12 Lake View", address, R.id.line1);
        assertText("Karnataka", address, R.id.state);
        type(address, R.id.city, "Mysuru");
        tap(address, R.id.save);
        waitForMessage("Address was successfully updated");
        assertTrue(address.isFinishing());
        // The Address screen's result is handed to main by hand, paired with the original request.
        shadowOf(main).receiveResult(request, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        // Only the city changes within the joined address line.
        waitFor("the new address", () -> text(main, R.id.change_address).equals("12 Lake View, MG Road, Mysuru, Karnataka"));
    }

    @Test
    public void profilePictureIsPickedCroppedAndUploaded() throws Exception {
        // Writes an 80x60 red PNG into the external Pictures folder, so the picker has exactly one
        // file to list.
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap image = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "me.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NavigationActivity main = login("asha", "asha1234");
        openProfile(main);
        tap(main, R.id.user_profile_pic);

        Intent pickRequest = startedIntent(ImagePickerActivity.class);
        Activity picker = open(pickRequest);
        // The picker's list is the first child of its content view, and its items are paths
        // relative to external storage.
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Pictures/me.png", files.getAdapter().getItem(0));
        files.performItemClick(null, 0, 0);
        // The result is routed by hand, as in changedAddressShowsInProfile.
        shadowOf(main).receiveResult(pickRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent cropRequest = startedIntent(Crop.class);
        Crop crop = open(cropRequest);
        tap(crop, R.id.ok);
        // Once the crop result is delivered, the upload runs and its success message is awaited.
        shadowOf(main).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitForMessage("Profile picture has been sucessfully updated");
        // After the upload the local picture view replaces the remote one; the stored crop is 60
        // wide, from an 80-wide source.
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_profile_pic_local).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.user_profile_pic).getVisibility());
        assertEquals(60, AppController.getInstance().croppedPicture.getWidth());
    }

    @Test
    public void leavingProfileBeforeItsRepliesArriveIsSafe() {
        NavigationActivity main = login("asha", "asha1234");
        openProfile(main);
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // A cropped picture is set directly, so the upload can start without the picker.
        AppController.getInstance().croppedPicture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        tap(main, R.id.save);
        // The crop result is fed straight to the fragment, which starts the upload while the save
        // is still in flight.
        profile.onActivityResult(203, Activity.RESULT_OK, null);
        // The user leaves for section 0 while both requests are outstanding.
        section(main, 0);
        // The test passes if delivering or cancelling both replies after the fragment has gone
        // throws nothing.
        waitFor("both replies", () -> answered(profile.updateRequest) && answered(profile.uploadRequest));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inviteShowsAndSharesTheReferralCode() {
        NavigationActivity main = login("asha", "asha1234");
        section(main, 4);
        // The code comes from the server, so its arrival is awaited.
        waitFor("referral code", () -> text(main, R.id.referalcode).equals("ASHA2024"));
        assertText("Invite your friends to Garrero", main, R.id.referaltitle);
        assertText("Valid till 31-12-2030", main, R.id.validity);
        tap(main, R.id.invite);
        // Invite wraps an ACTION_SEND in a chooser; the inner Intent carries the share text.
        Intent share = startedAction(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Referal Code :ASHA2024"));
    }

    @Test
    public void helpOpensFaqTermsAndPrivacy() {
        NavigationActivity main = login("asha", "asha1234");
        section(main, 5);
        int[] links = {R.id.faq, R.id.terms, R.id.privacy};
        int[] texts = {R.string.faq, R.string.terms, R.string.privacy};
        String[] titles = {"F.A.Q", "Terms & Conditions", "Privacy Policy"};
        // Each link opens its own Helps screen, whose content and title must match the tapped
        // link.
        for (int i = 0; i < links.length; i++) {
            tap(main, links[i]);
            Helps help = follow(Helps.class);
            assertText(main.getString(texts[i]), help, R.id.content);
            assertEquals(titles[i], help.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void feedbackIsHandedToAMailApp() {
        NavigationActivity main = login("asha", "asha1234");
        section(main, 5);
        tap(main, R.id.feedback);
        UserFeedback feedback = follow(UserFeedback.class);
        type(feedback, R.id.feedback_text, "Please add more bare acts.");
        tap(feedback, R.id.send);
        // Feedback never goes to the backend; a mailto Intent carries the typed text.
        Intent mail = startedAction(Intent.ACTION_SENDTO);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Please add more bare acts.", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void howWeWorkSlidesThreePictures() {
        NavigationActivity main = login("asha", "asha1234");
        section(main, 6);
        ViewGroup slider = main.findViewById(R.id.banner_slider);
        int[] pictures = {R.drawable.worka, R.drawable.workb, R.drawable.workc};
        // The slider holds three ImageViews, built from the drawables in order, with only the
        // first one visible.
        assertEquals(3, slider.getChildCount());
        for (int i = 0; i < 3; i++) {
            ImageView banner = (ImageView) slider.getChildAt(i);
            assertEquals(pictures[i], shadowOf(banner.getDrawable()).getCreatedFromResId());
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, banner.getVisibility());
        }
    }

    @Test
    public void pushMessageIsStoredAndNotified() throws Exception {
        // The message data goes straight to PushMessageService, with no Firebase delivery
        // involved.
        push(data("section", "reply", "name", "Forum", "id", "21", "discussionid", "2", "message", "Revising bare acts"), "New reply");
        JSONObject row = stored().getJSONObject(0);
        assertEquals("reply", row.getString("section"));
        assertEquals("Revising bare acts", row.getString("msg"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // The title joins the app name, the reply section and the message text.
        assertEquals("Garrero: New Reply on Revising bare acts",
                shown.get(0).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void notificationStoreKeepsEachSectionsFields() throws Exception {
        push(data("section", "custom", "name", "News", "message", "Exams postponed"), "Other body");
        push(data("section", "forum", "name", "Forum", "id", "11", "discussionid", "1", "message", "Basic structure"), "New post");
        push(data("section", "mod", "name", "Notes", "id", "1104", "format", "classnotes"), "New notes");
        push(data("section", "subscription", "name", "Annual", "id", "3", "summary", "All courses", "price", "999",
                "validity", "365 days", "discount", "10"), "Subscribe now");
        push(data("section", "discount", "name", "Sale", "id", "5", "code", "SAVE50", "startdate", "01-01-2024",
                "enddate", "31-12-2030", "discount", "50"), "Sale on");
        // The body may be null; the stored msg then comes from the data's name.
        push(data("section", "book", "name", "Constitutional Law Made Easy", "id", "1"), null);
        JSONArray rows = stored();
        // Rows come newest first. The first row is removed so that the rest are read from index 0:
        // discount, subscription, mod, forum, custom.
        assertEquals("1|Constitutional Law Made Easy", fields(rows.getJSONObject(0), "id", "msg"));
        rows.remove(0);
        assertEquals("SAVE50|01-01-2024|31-12-2030|50|Sale on", fields(rows.getJSONObject(0), "code", "startdate", "enddate", "discount", "msg"));
        assertEquals("3|All courses|999|365 days|10", fields(rows.getJSONObject(1), "id", "summary", "price", "validity", "discount"));
        assertEquals("1104|classnotes|Notes|New notes", fields(rows.getJSONObject(2), "id", "format", "name", "msg"));
        // For forum rows, the discussionid is stored under code.
        assertEquals("11|1|Basic structure", fields(rows.getJSONObject(3), "id", "code", "msg"));
        // A custom message with no id is stored with id 0 and its message text as msg.
        assertEquals("0|Exams postponed", fields(rows.getJSONObject(4), "id", "msg"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only one notification remains after the six pushes.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void notificationsListAndOpenTheirScreens() {
        push(data("section", "subscription", "name", "Annual", "id", "3", "summary", "All courses", "price", "999",
                "validity", "365 days", "discount", "10"), "Subscribe now");
        push(data("section", "forum", "name", "Forum", "id", "21", "discussionid", "2", "message", "Revising bare acts"), "New post");
        push(data("section", "book", "name", "Book", "id", "1"), "A new book");
        push(data("section", "mod", "name", "IPC", "id", "502", "format", "bareacts"), "Bare act added");
        push(data("section", "mod", "name", "Notes", "id", "1104", "format", "classnotes"), "New notes");
        // Storage permissions are granted in advance, so tapping content opens it instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login("asha", "asha1234");
        Details details = open(Details.class);
        // The notifications screen is reached from the Details menu.
        shadowOf(details).clickMenuItem(R.id.notifications);
        Notification screen = follow(Notification.class);
        ListView list = screen.findViewById(R.id.listView);
        // Headings run newest first, which reverses the order of the pushes above.
        String[] headings = {"New Course Material !", "New Course Material !", "New Book has been added !",
                "Forum: New discussion", "New Subscription offer !"};
        assertEquals(5, rows(list));
        for (int i = 0; i < 5; i++) {
            assertEquals(headings[i], cell(list, i, R.id.heading));
        }
        assertEquals("New notes", cell(list, 0, R.id.content));

        list.performItemClick(null, 0, 0);
        // Both course-material rows open WebViewPdf with the file URL from the server's reply.
        assertEquals("http://127.0.0.1:8080/files/notes.pdf", startedIntent(WebViewPdf.class).getStringExtra("file"));
        list.performItemClick(null, 1, 1);
        assertEquals("http://127.0.0.1:8080/files/act.pdf", startedIntent(WebViewPdf.class).getStringExtra("file"));
        list.performItemClick(null, 2, 2);
        ProductDetails book = follow(ProductDetails.class);
        assertText("Constitutional Law Made Easy", book, R.id.title);
        list.performItemClick(null, 3, 3);
        ForumReply thread = follow(ForumReply.class);
        waitFor("the thread's posts", () -> rows(thread.findViewById(R.id.discussion_posts_listview)) == 3);
        assertText("Revising bare acts", thread, R.id.question);
        list.performItemClick(null, 4, 4);
        startedIntent(Sub.class);
    }

    @Test
    public void notificationTextWithQuotesAndLineBreaksIsKept() throws Exception {
        push(data("section", "forum", "name", "Forum", "id", "11", "discussionid", "1", "message", "Is \"Article 21\"\nC:\\absolute?"), "New post");
        assertEquals("Is \"Article 21\"\nC:\\absolute?", stored().getJSONObject(0).getString("msg"));
    }

    @Test
    public void contentTappedBeforeStorageIsGrantedOpensOnceGranted() {
        push(data("section", "mod", "name", "Notes", "id", "1104", "format", "classnotes"), "New notes");
        login("asha", "asha1234");
        ActivityController<Notification> controller = Robolectric.buildActivity(Notification.class).setup();
        // With a rationale requested, tapping content shows an AlertDialog, and its positive
        // button is pressed before the permission is granted.
        shadowOf(controller.get().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        ((ListView) controller.get().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pausing and resuming lets the screen see the new grant and open the content tapped
        // earlier.
        controller.pause().resume();
        assertEquals("http://127.0.0.1:8080/files/notes.pdf", startedIntent(WebViewPdf.class).getStringExtra("file"));
    }

    @Test
    public void failedContentDownloadIsReportedNotOpened() {
        push(data("section", "mod", "name", "Constitution", "id", "1105", "format", "classnotes"), "New book");
        // The server now points classnotes at missing.epub, whose download fails.
        server.reply("mod_classnotes_view", "{\"url\":\"http://127.0.0.1:8080/files/missing.epub\"}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((ListView) open(Notification.class).findViewById(R.id.listView)).performItemClick(null, 0, 0);
        waitForMessage("Content is not available at this moment,Please try later");
        // FolioActivity must not be started for the failed file.
        assertNotStarted(FolioActivity.class);
    }

    /** Opens the forum's first discussion and waits for its posts. */
    private ForumReply openThread(NavigationActivity main) {
        section(main, 7);
        ListView list = main.findViewById(R.id.discussion_listview);
        waitFor("discussions", () -> rows(list) == 2);
        list.performItemClick(null, 0, 0);
        ForumReply thread = follow(ForumReply.class);
        // Three posts: the opening question and two replies.
        waitFor("posts", () -> rows(thread.findViewById(R.id.discussion_posts_listview)) == 3);
        return thread;
    }

    private static Dialog askQuestion(NavigationActivity main, String question, String comment) {
        tap(main, R.id.new_post);
        // The newest dialog is the question dialog that the tap just opened.
        Dialog post = ShadowDialog.getLatestDialog();
        ((TextView) post.findViewById(R.id.question)).setText(question);
        ((TextView) post.findViewById(R.id.comment)).setText(comment);
        // The dialog is returned so that callers can check whether it closed.
        post.findViewById(R.id.send).performClick();
        return post;
    }

    private static boolean answered(com.android.volley.Request<?> request) {
        // True once Volley has cancelled the request or delivered a response or an error to it.
        return request.isCanceled() || request.hasHadResponseDelivered();
    }

    private static void openProfile(NavigationActivity main) {
        section(main, 1);
        // The name field reading Asha shows that the profile has loaded.
        waitFor("the profile", () -> text(main, R.id.user_name).equals("Asha"));
    }

    private static Dialog shownWith(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Closed dialogs are skipped, because getShownDialogs keeps them as well.
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static void push(Map<String, String> data, String body) {
        // A new service is built through Robolectric's lifecycle for each message and handed the
        // message directly.
        Robolectric.setupService(PushMessageService.class).onMessageReceived(new RemoteMessage(data, body));
    }

    private static Map<String, String> data(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static JSONArray stored() throws Exception {
        // Opens the app's news store, parses all its rows as a JSON array and closes the store
        // even if parsing throws.
        NewsDatabase store = new NewsDatabase(RuntimeEnvironment.getApplication()).open();
        try {
            return new JSONArray(store.getAllNews());
        } finally {
            store.close();
        }
    }

    private static String fields(JSONObject row, String... keys) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String key : keys) {
            // Joins the values with a bar; for example, id 1 and msg X give "1|X". A missing key
            // throws JSONException.
            out.append(out.length() > 0 ? "|" : "").append(row.getString(key));
        }
        return out.toString();
    }

    private static int rows(ListView list) {
        // Counts adapter rows, whatever number of rows is laid out on screen.
        return list.getAdapter().getCount();
    }

    private static String cell(ListView list, int position, int id) {
        // Builds a new row view from the adapter, so cells can be read even for rows that are not
        // on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
