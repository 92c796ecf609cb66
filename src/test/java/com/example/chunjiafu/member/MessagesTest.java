/*
 * Tests the message list reached from the member centre: listing, adding through the AddMsg form,
 * deleting by long press, showing replies, paging on scroll, the empty view and a server that
 * cannot be reached. openMessages logs in the seeded user only when no token is stored, then taps
 * the entry and starts LeaveWords from the recorded intent. The form's result is handed back by
 * hand through receiveResult, as the system would do when the form finishes. shown builds a fresh
 * row from the adapter so any position can be read, while rowView finds a child that is on screen.
 */
package com.example.chunjiafu.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.mime.mime.leaveword.AddMsg;
import com.example.chunjiafu.mime.mime.leaveword.LeaveWords;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

/** The user's messages. */
public class MessagesTest extends MemberTestBase {

    @Test
    public void listAddAndDeleteByLongPress() {
        LeaveWords words = openMessages();
        ListView list = words.findViewById(R.id.leave_words_list);
        // The seeded user has two messages, newest first.
        waitForRows(list, 2);
        assertEquals("希望增加更多水果品种", shown(list, 0, R.id.title));

        tap(words.findViewById(R.id.add_msg));
        ShadowActivity.IntentForResult add = shadowOf(words).getNextStartedActivityForResult();
        AddMsg form = start(AddMsg.class, add.intent);
        ((EditText) form.findViewById(R.id.title)).setText("发票");
        form.findViewById(R.id.save_msg).performClick();
        // With only a title filled in, the form refuses to save and stays open.
        assertEquals("留言标题和内容都要填写哦", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.content)).setText("可以开电子发票吗？");
        form.findViewById(R.id.save_msg).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The form's result is passed back to the list by hand, which starts the reload that
        // brings in the new message.
        shadowOf(words).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // The count is awaited before the rows, because the adapter gets the new row before the
        // list has drawn it.
        waitFor(() -> list.getCount() == 3);
        waitForRows(list, 3);
        assertEquals("发票", shown(list, 0, R.id.title));

        // Threads alive now are remembered, so the wait at the end covers only the workers the
        // delete starts.
        Set<Thread> before = liveThreads();
        // rowView turns the position into a child index, since children are numbered from the
        // first visible row.
        rowView(list, 1).findViewById(R.id.leave_words_card).performLongClick();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_delete).performClick();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        waitForRows(list, 2);
        assertEquals("发票", shown(list, 0, R.id.title));
        assertEquals("配送时间咨询", shown(list, 1, R.id.title));
        // The server also holds two, so the delete reached it and did not only change the adapter.
        assertEquals(2, call("getUserMsgList", "user_token", TOKEN).optJSONArray("data").length());
        waitForWorkersToEnd(before);
    }

    @Test
    public void repliesShowUnderTheirMessagesAndTheListPagesOnScroll() {
        // Thirteen added plus the two seeded make fifteen, more than the first page holds, so a
        // second page must load.
        for (int i = 0; i < 13; i++) {
            call("addMsg", "user_token", TOKEN, "msg-title", "留言" + i, "msg-content", "内容" + i);
        }
        LeaveWords words = openMessages();
        ListView list = words.findViewById(R.id.leave_words_list);
        // The first page holds fourteen rows, and scrolling to the end must bring the list to
        // fifteen.
        waitForRows(list, 14);
        scrollToEnd(list, 15);
        // The two seeded messages come after the thirteen new ones, at positions 13 and 14, and
        // only the older one, at 14, has a reply.
        View answered = list.getAdapter().getView(14, null, list);
        assertEquals(View.VISIBLE, answered.findViewById(R.id.reply).getVisibility());
        assertEquals(View.GONE, answered.findViewById(R.id.noreply).getVisibility());
        assertEquals("您好，工作日下单一般48小时内发货。",
                ((TextView) answered.findViewById(R.id.feedback)).getText().toString().trim());
        View waiting = list.getAdapter().getView(13, null, list);
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.noreply).getVisibility());
        assertEquals(View.GONE, waiting.findViewById(R.id.feedback).getVisibility());
    }

    @Test
    public void noMessagesShowsTheEmptyView() {
        // A different user is stored before opening, so openMessages keeps that login instead of
        // the seeded one.
        Helper.setUserInfo(context(), "test-token-13900000000", "13900000000", false);
        LeaveWords words = openMessages();
        waitFor(() -> words.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, words.findViewById(R.id.leave_words_list).getVisibility());
        assertEquals(View.VISIBLE, words.findViewById(R.id.add_msg).getVisibility());
    }

    @Test
    public void anUnreachableServerLeavesTheMessagesAsTheyWere() {
        // Crashes on worker threads are recorded instead of ending the run, so the last check can
        // show that the failed requests were handled.
        List<Throwable> crashes = recordWorkerCrashes();
        LeaveWords words = openMessages();
        ListView list = words.findViewById(R.id.leave_words_list);
        waitForRows(list, 2);
        // The list has loaded by now, so only the delete that follows runs against a base URL no
        // server answers.
        Helper.baseUrl = "http://127.0.0.1:1/";
        Set<Thread> before = liveThreads();
        rowView(list, 1).findViewById(R.id.leave_words_card).performLongClick();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_delete).performClick();
        waitForWorkersToEnd(before);
        // The failed delete leaves both rows in place.
        assertEquals(2, list.getAdapter().getCount());

        // Opening the screen again while the server is still unreachable must still show the add
        // button.
        LeaveWords again = start(LeaveWords.class, new Intent(context(), LeaveWords.class));
        waitForWorkersToEnd(before);
        assertEquals(View.VISIBLE, again.findViewById(R.id.add_msg).getVisibility());
        assertTrue(crashes.isEmpty());
    }

    private LeaveWords openMessages() {
        // A token that is already stored, as in the empty-list test, is kept as it is.
        if (Helper.getUserInfo(context(), "user_token").isEmpty()) {
            loginSeededUser();
        }
        MainActivity main = openMemberTab();
        waitForHeader(main);
        tap(main.findViewById(R.id.leave_words));
        Intent intent = nextStarted(main);
        return start(LeaveWords.class, intent);
    }

    private static void waitForRows(ListView list, int rows) {
        // One laid-out child is enough here, since a long list shows only some of its rows.
        waitAsTimePasses(() -> list.getAdapter().getCount() == rows && list.getChildCount() > 0);
    }

    private static View rowView(ListView list, int position) {
        // getChildAt counts from the first visible row, so a position above it or below the last
        // shown row gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String shown(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate and bind a fresh row, so a position can be
        // read whether or not it is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
