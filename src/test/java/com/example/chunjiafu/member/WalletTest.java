/*
 * Checks the wallet figures on the member tab and the ViewPersonIncome screen, whose ViewPager2
 * holds a ListView page per tab. The first test adds fifteen balance bonuses for user 1 through
 * the backend, follows the ready entry, pages page 0 from 15 rows to 17, and then checks the
 * single row on page 1 and the intro link. The second logs in as another user, follows the
 * collected entry to page 1, and expects the empty view and the tip instead of the upgrade offer.
 */
package com.example.chunjiafu.member;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.mime.mime.imcome.ViewPersonIncome;
import com.example.chunjiafu.mime.mime.privacy.IncomIntro;

import org.junit.Test;

/** Wallet income in two tabs. */
public class WalletTest extends MemberTestBase {

    @Test
    public void tabsListIncomePageOnScrollAndOfferTheUpgradeToNonVip() {
        for (int i = 0; i < 15; i++) {
            // Fifteen identical 1.00 balance bonuses from user 3, all carrying the same remark.
            call("admin_add_bonus", "user_id", 1, "from_id", 3, "amount", "1.00", "status", "balance", "remark", "好友下单奖励");
        }
        loginSeededUser();
        MainActivity main = openMemberTab();
        waitForHeader(main);
        assertEquals("￥143.50", text(main, R.id.ready_txt));
        tap(main.findViewById(R.id.ready));
        Intent intent = nextStarted(main);
        // The ready entry passes profitFlag 1.
        assertEquals(1, intent.getIntExtra("profitFlag", 0));
        ViewPersonIncome wallet = start(ViewPersonIncome.class, intent);

        ListView balance = waitForList(wallet, 0, 15);
        View page = page(wallet, 0);
        // The balance on page 0 must match the figure already shown on the member tab.
        assertEquals("￥143.50", ((android.widget.TextView) page.findViewById(R.id.can_use_amount)).getText().toString());
        // For this user the upgrade offer shows and, on page 1 below, layout_tip stays hidden; the
        // second test expects the reverse.
        assertEquals(View.VISIBLE, page.findViewById(R.id.vip_upgrade).getVisibility());
        scrollToEnd(balance, 17);
        // The last row, at index 16, carries +100.00, so it is not one of the 1.00 bonuses added
        // above.
        assertEquals("+100.00", TeamTest.row(balance, 16, R.id.lm_income_bonus));
        assertEquals("139****0000", TeamTest.row(balance, 16, R.id.lm_income_mobile));

        ((ViewPager2) wallet.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        ListView frozen = waitForList(wallet, 1, 1);
        assertEquals("好友下单奖励（待确认收货）", TeamTest.row(frozen, 0, R.id.lm_income_remark));
        assertEquals(View.GONE, page(wallet, 1).findViewById(R.id.layout_tip).getVisibility());

        // The intro link on page 1 is clicked directly and must start IncomIntro.
        page(wallet, 1).findViewById(R.id.tvIntro).performClick();
        assertEquals(IncomIntro.class.getName(), nextStarted(wallet).getComponent().getClassName());
    }

    @Test
    public void vipSeesTheBadgeAndTheTipNotTheUpgradeAndAnEmptyListShowsItsView() {
        Helper.setUserInfo(context(), "test-token-13900000000", "13900000000", false);
        MainActivity main = openMemberTab();
        waitForHeader(main);
        // vip_img shows for this user, and the page checks below are flipped from the first test.
        assertEquals(View.VISIBLE, main.findViewById(R.id.vip_img).getVisibility());
        tap(main.findViewById(R.id.collected));
        ViewPersonIncome wallet = start(ViewPersonIncome.class, nextStarted(main));
        waitFor(() -> page(wallet, 1) != null && page(wallet, 1).findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        // The collected entry opens the screen on page 1.
        assertEquals(1, ((ViewPager2) wallet.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.GONE, page(wallet, 1).findViewById(R.id.vip_upgrade).getVisibility());
        assertEquals(View.VISIBLE, page(wallet, 1).findViewById(R.id.layout_tip).getVisibility());
    }

    /**
     * Works like TeamTest's waitForList but reads income_list, returning once the page exists and
     * its adapter holds exactly rows entries.
     */
    private static ListView waitForList(ViewPersonIncome wallet, int position, int rows) {
        waitFor(() -> page(wallet, position) != null
                && ((ListView) page(wallet, position).findViewById(R.id.income_list)).getAdapter().getCount() == rows);
        return page(wallet, position).findViewById(R.id.income_list);
    }
}
