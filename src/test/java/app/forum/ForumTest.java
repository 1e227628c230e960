/*
 * Drives the forum module's screens under Robolectric against a local ForumServer, covering sign
 * in, sign out, sign up, conversation paging, new conversations, signed-out errors, icon tinting
 * and the data screens. setUp starts the server on a free port and rewrites module 10's stored
 * JsonData so the module loaded from the database points at it; tearDown stops the server after
 * every test. Tests either open the forum through openForum or build activities straight from
 * captured intents with open. The helpers find views by exact text and climb to a clickable
 * ancestor. They also fill forms in child order and run each for-result form through a failing
 * submission and then a passing one before handing its result back.
 */
package app.forum;

import static com.appyet.TestSupport.await;
import static com.appyet.TestSupport.settle;
import static com.appyet.activity.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.MainActivityTest;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.context.ApplicationContext;
import com.wzayef.today.palestine_jobs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import app.data.forum.Conversation;
import app.data.forum.ForumModule;
import app.forum.account.ForumAccountFragment;
import app.util.DateUtils2;
import forumserver.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private ApplicationContext app;
    private ForumModule module;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick any free port, so the URL written below must be built from
        // the returned value rather than a fixed number.
        int port = ForumServer.start(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The row has to be updated before getForumModule reads it, so that the module object
        // carries the local /RPC2 URL used by every test.
        app.db.getWritableDatabase().execSQL("UPDATE Module SET JsonData = ? WHERE ModuleId = ?",
                new Object[]{"{\"url\":\"http://127.0.0.1:" + port + "/RPC2\"}", 10});
        module = app.forumManager.getForumModule(10);
    }

    @After
    public void tearDown() {
        ForumServer.stop();
    }

    private MainActivity openForum(String user, String password) {
        // Credentials are stored before MainActivity starts, so the forum opens already signed in,
        // or signed out when both are passed as null.
        app.preferences.setForumUserName(module, user);
        app.preferences.setForumPassword(module, password);
        MainActivity main = MainActivityTest.start();
        // settle runs the pending main-thread work, so the forum page is drawn before callers read
        // its texts.
        main.openModule("Forum", 10L, "forum", true, false);
        settle();
        return main;
    }

    private static List<String> page(MainActivity main) {
        return texts(main.findViewById(R.id.main_content_frame));
    }

    private static void tap(View root, String text) {
        // find returns null when no TextView has exactly that text, and the loop then throws. It
        // climbs from the matched label to the first ancestor with a click listener, because the
        // label inside a card usually has none of its own.
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    private static View find(View v, String text) {
        // Matching is full-string equality, searched depth first in child order, so the first
        // match wins when a text appears twice.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        // The activity class is taken from the intent's component, so the intent must be explicit;
        // setup takes the activity through create, start and resume.
        T a = (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        settle();
        return a;
    }

    /** Fills a form screen's fields and presses its button. */
    private static void submit(Activity a, String... values) {
        // Values are consumed in the order the EditText children appear in forum_body. A button
        // placed before the last field would submit early, and fewer values than fields throws
        // ArrayIndexOutOfBoundsException.
        ViewGroup body = a.findViewById(R.id.forum_body);
        int k = 0;
        for (int i = 0; i < body.getChildCount(); i++) {
            View c = body.getChildAt(i);
            if (c instanceof EditText) ((EditText) c).setText(values[k++]);
            else if (c instanceof Button) c.performClick();
        }
        settle();
    }

    /** Sends a form opened for a result first with wrong values, then right ones; hands its result back. */
    private static Activity form(Activity opener, int requestCode, String error, String[] wrong, String... right) throws Exception {
        // The next intent started for a result is the form the opener just launched, and its
        // request code is checked before the form is built from it.
        IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        Activity form = open(started.intent);
        submit(form, wrong);
        // Wrong values must leave the form open with the expected toast; right values must finish
        // it.
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        submit(form, right);
        assertTrue(form.isFinishing());
        // The form's result code is delivered to the opener as onActivityResult would receive it,
        // with no data intent.
        shadowOf(opener).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
        return form;
    }

    private static int rows(ListView list) {
        // The list's adapter wraps headers and footers, so counting the wrapped adapter gives data
        // rows only and leaves out the loading footer.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void signInChecksThePasswordAndTheCardsFollowTheState() throws Exception {
        MainActivity main = openForum(null, null);
        List<String> out = page(main);
        assertTrue(out.containsAll(List.of("Account", "Sign in", "Sign up", "Forum", "People", "Statistics")));
        assertFalse(out.contains("Sign out"));

        tap(main.findViewById(R.id.card_account), "Sign in");
        // "wrong" must be rejected with the toast; alice123 then signs in and is saved to
        // preferences.
        Activity signIn = form(main, MainActivity.REQUEST_SIGN_IN, "Wrong user name or password.", new String[]{"alice", "wrong"}, "alice", "alice123");
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("alice123", app.preferences.getForumPassword(module));
        // The account card refreshes asynchronously, so the test polls until the user name appears
        // instead of reading the page once.
        await(() -> page(main).contains("alice"));
        out = page(main);
        assertTrue(out.containsAll(List.of("Messages", "Conversations", "Profile", "Sign out", "People", "Statistics")));
        assertFalse(out.contains("Sign in"));
    }

    @Test
    public void signOutAsksClearsTheCredentialsAndSignUpSignsInTheNewMember() throws Exception {
        MainActivity main = openForum("alice", "alice123");
        tap(main.findViewById(R.id.card_account), "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(app.preferences.getForumUserName(module));
        await(() -> page(main).contains("Sign in"));
        assertFalse(page(main).contains("alice"));

        tap(main.findViewById(R.id.card_account), "Sign up");
        // "bob" is already a member, so sign up must fail first; "dave" is new, and signing up
        // also signs him in.
        Activity signUp = form(main, MainActivity.REQUEST_SIGN_UP, "That user name is taken.", new String[]{"bob", "secret1"}, "dave", "dave123");
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        await(() -> page(main).contains("dave"));
    }

    @Test
    public void conversationBoxPagesByTwentyAndOpensAConversation() throws Exception {
        MainActivity main = openForum("alice", "alice123");
        tap(main.findViewById(R.id.card_account), "Conversations");
        Activity box = open(shadowOf(main).getNextStartedActivity());
        ListView list = box.findViewById(R.id.list);
        // The first page holds 20 conversations, with the loading footer after them.
        assertEquals(20, rows(list));
        assertFalse("the loading footer takes no taps", list.getAdapter().isEnabled(list.getCount() - 1));
        List<String> first = texts(list);
        assertTrue(first.containsAll(List.of("Remote work", "alice", "Dec 22, 2024")));
        // Each pass selects the row just above the footer to ask for the next page, then advances
        // the main looper one second so the load can land. It runs at most five passes and stops
        // once 45 rows are loaded: 20, then 40, then 45.
        for (int i = 0; i < 5 && rows(list) < 45; i++) {
            list.setSelection(list.getCount() - 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
        Set<String> titles = new HashSet<>();
        // Positions start at 1 because position 0 is the header; collecting titles in a set makes
        // a page loaded twice show up as fewer than 45.
        for (int i = 1; i <= rows(list); i++) titles.add(((Conversation) list.getItemAtPosition(i)).title);
        assertEquals("20, 20 and the last 5, none twice", 45, titles.size());
        // Once the short last page arrives, the footer is removed.
        assertEquals(0, list.getFooterViewsCount());

        // Position 2 counts the header, so it is the second conversation row.
        list.performItemClick(null, 2, 0);
        Intent opened = shadowOf(box).getNextStartedActivity();
        assertEquals("3", opened.getStringExtra("ARG_CONVERSATION_ID"));
        List<String> messages = texts(open(opened).getWindow().getDecorView());
        assertTrue(messages.containsAll(List.of("Remote work", "alice · Any news on remote work? · Mar 3, 2024", "alice · Full time? · Dec 22, 2024")));
    }

    @Test
    public void aNewConversationRefreshesTheBoxWithTodaysTime() throws Exception {
        MainActivity main = openForum("alice", "alice123");
        tap(main.findViewById(R.id.card_account), "Conversations");
        ForumConversationActivity box = open(shadowOf(main).getNextStartedActivity());
        shadowOf(box).clickMenuItem(R.id.menu_new_conversation);
        // Request code 8 is the new-conversation form. The recipient "nobody" is not a member, so
        // the first send fails.
        Activity write = form(box, 8, "No other member is called nobody.", new String[]{"nobody", "Hello", "Hi"}, "carol", "Hello carol", "Hi");
        assertEquals(1, shadowOf(write).getResultCode());
        ListView list = box.findViewById(R.id.list);
        // After the send the box reloads its first page, so the new conversation sits first at
        // position 1 and the count stays 20.
        await(() -> rows(list) == 20 && "Hello carol".equals(((Conversation) list.getItemAtPosition(1)).title));
        Conversation made = (Conversation) list.getItemAtPosition(1);
        // The expected time is formatted with the same DateUtils2 call and default zone the list
        // uses, so the text matches whatever the current time is.
        assertTrue(texts(list).contains(DateUtils2.formatTime(app, made.time, TimeZone.getDefault())));
    }

    @Test
    public void signedOutTheBoxToastsTheForumsErrorAndNewConversationAsksToSignIn() throws Exception {
        MainActivity main = openForum(null, null);
        // The box is opened straight from an intent with only the module id, while no credentials
        // are stored.
        ForumConversationActivity box = open(new Intent(main, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 10L));
        assertEquals("Please sign in to the forum.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, box.findViewById(R.id.empty).getVisibility());
        shadowOf(box).clickMenuItem(R.id.menu_new_conversation);
        // The sign-in intent is read from the application's shadow, and the flag check confirms it
        // was started without FLAG_ACTIVITY_NEW_TASK.
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals("com.appyet.activity.forum.ForumSignInActivity", signIn.getComponent().getClassName());
        assertEquals("started from the box, in its task", 0, signIn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        shadowOf(box).clickMenuItem(android.R.id.home);
        assertTrue("up closes the screen", box.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBoxsMenuIconsStandOutFromAWhiteBar() throws Exception {
        // The bar color is set before the box opens, so the icon tint is chosen against a white
        // background.
        app.themeManager.getThemeSettings().ActionBarBgColor = "#FFFFFF";
        ForumConversationActivity box = open(new Intent(openForum("alice", "alice123"), ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 10L));
        Drawable icon = ((Toolbar) box.findViewById(R.id.forum_toolbar)).getMenu().findItem(R.id.menu_refresh).getIcon();
        Bitmap drawn = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(drawn));
        int opaque = 0;
        // The scan keeps the last fully opaque pixel found, column by column, and the tinted
        // icon's opaque color must be grey600.
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) if (Color.alpha(drawn.getPixel(x, y)) == 255) opaque = drawn.getPixel(x, y);
        assertEquals(app.getColor(R.color.grey600), opaque);
    }

    @Test
    public void eachScreenShowsTheForumsData() throws Exception {
        MainActivity main = openForum("alice", "alice123");
        // In each row the first text is the card label to tap, and every text in the row, label
        // included, must appear on the opened screen.
        String[][] screens = {
                {"Messages", "bob · Send me your CV. · Dec 20, 2024"},
                {"Profile", "alice · Ramallah", "Joined Jan 10, 2023", "32 posts"},
                {"People", "alice", "bob", "carol"},
                {"Statistics", "People: 3", "Conversations: 45", "Messages: 49"}};
        for (String[] screen : screens) {
            tap(main.findViewById(R.id.main_content_frame), screen[0]);
            List<String> shown = texts(open(shadowOf(main).getNextStartedActivity()).getWindow().getDecorView());
            assertTrue(shown.toString(), shown.containsAll(List.of(screen)));
        }

        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        ((ForumAccountFragment) host.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment")).onQueryTextSubmit("Int");
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals("Int", search.getStringExtra("ARG_SEARCH_QUERY"));
        assertTrue(texts(open(search).getWindow().getDecorView()).containsAll(List.of("Interview tips", "Internships")));

        Activity settings = open(new Intent(main, ForumSettingsActivity.class).putExtra("ARG_MODULE_ID", 10L));
        // module.url is the local URL written in setUp.
        assertTrue(texts(settings.getWindow().getDecorView()).containsAll(List.of("Jobs Forum", module.url, "Sign up: Yes")));
    }
}
