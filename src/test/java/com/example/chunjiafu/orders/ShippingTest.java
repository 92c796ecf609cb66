/*
 * Follows a split order from the to-be-received tab to its package list, then into each package's
 * tracking screen. One package has carrier traces; the other has none and shows only the shipped
 * entry. The checks cover the package count and title, each row's number, item count and state,
 * the masked address, the order of the traces, and copying the tracking number.
 */
package com.example.chunjiafu.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.mime.order.my_order.MyOrder;
import com.example.chunjiafu.mime.order.order_ship.OrderShipping;
import com.example.chunjiafu.mime.order.ship_detail.ShippingDetail;

import org.junit.Test;

/** The packages of a split order and one package's tracking. */
public class ShippingTest extends OrdersTestSupport {

    /**
     * Entry every tracking list ends with, and the only one when a package has no carrier traces.
     */
    private static final String SHIPPED = "商家已发货，正在通知快递公司取件";

    @Test
    public void packagesOfASplitOrderAndTheirTracking() {
        MyOrder my = openFromMember(R.id.order_to_received, MyOrder.class);
        // Row 1 of tab 3 is the split order; its ship button opens the package list.
        click(row(orderList(my, 3), 1), R.id.order_shipBtn);
        OrderShipping parcels = follow(my, OrderShipping.class);
        RecyclerView rv = parcels.findViewById(R.id.orderShip_rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("以下商品被拆分成2个包裹", text(parcels, R.id.slide_title));
        assertEquals("CJF2024030100004", text(row(rv, 0), R.id.order_sn));
        assertEquals("共2件商品", text(row(rv, 0), R.id.good_num));
        assertEquals("待签收", text(row(rv, 1), R.id.accept_state));

        click(row(rv, 0), R.id.order_shipBtn);
        ShippingDetail zt = follow(parcels, ShippingDetail.class);
        RecyclerView traces = zt.findViewById(R.id.ship_detail_rv);
        // Two carrier traces plus the shipped entry give 2 + 1 rows, newest first, with the
        // shipped entry last.
        waitFor(() -> traces.getAdapter().getItemCount() == 2 + 1);
        assertEquals("ZT7000000001", text(zt, R.id.ship_order));
        assertEquals("中通快递", text(zt, R.id.ship_cn));
        // The phone shows only its first three and last four digits; the address between them is
        // not pinned.
        assertTrue(text(zt, R.id.user_address).matches("【收货地址】北京市.*  138\\*\\*\\*\\*0000"));
        assertEquals("【北京市】快件已到达【北京转运中心】", text(row(traces, 0), R.id.AcceptStation));
        assertEquals("运输中", text(row(traces, 0), R.id.accept_state));
        assertEquals("已揽件", text(row(traces, 1), R.id.accept_state));
        assertEquals(SHIPPED, text(row(traces, 2), R.id.AcceptStation));
        click(zt.getWindow().getDecorView(), R.id.copyBtn);
        assertEquals("ZT7000000001", clipboard());

        click(row(rv, 1), R.id.order_shipBtn);
        ShippingDetail yt = follow(parcels, ShippingDetail.class);
        RecyclerView none = yt.findViewById(R.id.ship_detail_rv);
        // The second package has no traces, so only the shipped entry remains.
        waitFor(() -> none.getAdapter().getItemCount() == 1);
        assertEquals(SHIPPED, text(row(none, 0), R.id.AcceptStation));
    }
}
