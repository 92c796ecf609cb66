/*
 * Checks the team counter on the member tab and the ViewPersonPromotion screen it opens, whose
 * ViewPager2 holds one ListView page per tab. The first test registers sixteen users invited by
 * user 1 through the backend, follows the normal entry, pages the first list from 15 rows to 17,
 * and then reads page 1. The second logs in as a user with no invitees and expects the empty view
 * on page 2. row is shared with WalletTest for reading one cell of a list row.
 */
package com.example.chunjiafu.member;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.mime.mime.promo.ViewPersonPromotion;

import org.junit.Test;

/** The team lists in three tabs. */
public class TeamTest extends MemberTestBase {

    @Test
    public void tabsListInvitedUsersMaskedAndPageOnScroll() {
        // i runs from 10 to 25, which gives 16 registrations, 13500000010 through 13500000025,
        // each with invitation_id 1. The "17人" below therefore counts one invitee besides these.
        for (int i = 10; i < 26; i++) {
            call("reg", "mobile", "135000000" + i, "password", "pw" + i + "xyz", "invitation_id", 1);
        }
        loginSeededUser();
        MainActivity main = openMemberTab();
        waitForHeader(main);
        assertEquals("17人", text(main, R.id.normal_txt));
        tap(main.findViewById(R.id.normal));
        Intent intent = nextStarted(main);
        assertEquals(1, intent.getIntExtra("promFlag", 0));
        ViewPersonPromotion team = start(ViewPersonPromotion.class, intent);

        // The first load yields 15 rows, and scrolling to the end must fetch the remaining two.
        // The last row, at index 16, is not one of the 135 numbers, and its mobile shows with the
        // middle digits masked.
        ListView normal = waitForList(team, 0, 15);
        scrollToEnd(normal, 17);
        assertEquals("短信用户", row(normal, 16, R.id.lm_promo_nickname));
        assertEquals("137****0000", row(normal, 16, R.id.lm_promo_mobile));

        ((ViewPager2) team.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        ListView vip = waitForList(team, 1, 1);
        assertEquals("会员用户", row(vip, 0, R.id.lm_promo_nickname));
        assertEquals("139****0000", row(vip, 0, R.id.lm_promo_mobile));
    }

    @Test
    public void noInvitedUsersShowsTheEmptyView() {
        // The session is written straight through Helper.setUserInfo instead of loginSeededUser,
        // which selects a different user.
        Helper.setUserInfo(context(), "test-token-13900000000", "13900000000", false);
        MainActivity main = openMemberTab();
        waitForHeader(main);
        tap(main.findViewById(R.id.total));
        ViewPersonPromotion team = start(ViewPersonPromotion.class, nextStarted(main));
        // page(team, 2) is null until the pager has built that page, so the condition checks for
        // null before findViewById.
        waitFor(() -> page(team, 2) != null && page(team, 2).findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertEquals(2, ((ViewPager2) team.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.GONE, page(team, 2).findViewById(R.id.promotion_list).getVisibility());
    }

    /**
     * Waits until the page exists and its promotion_list adapter holds exactly rows entries, then
     * returns that list. If the count never equals rows, the condition stays false.
     */
    private static ListView waitForList(ViewPersonPromotion team, int position, int rows) {
        waitFor(() -> page(team, position) != null
                && ((ListView) page(team, position).findViewById(R.id.promotion_list)).getAdapter().getCount() == rows);
        return page(team, position).findViewById(R.id.promotion_list);
    }

    static String row(ListView list, int position, int id) {
        // Building the row straight from the adapter with no convertView works even for rows that
        // are not laid out on screen. id must name a TextView, or the cast throws.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
