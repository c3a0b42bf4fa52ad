/*
 * Places orders against TestServer and follows them through the status screen, the promo code
 * screen, the list of my orders, order details and cancelling. setUp signs in user 9 in city 1 and
 * category 2, and adds an address through the server. It stores the returned address list as
 * SHARE_ALL_ADDRESS, fetches the first provider for tests 101 and 102, and sums that provider's
 * first two member prices into total. orderScreen builds an order from that provider and address,
 * place fills the patient fields and submits, and open waits for background tasks. Every screen
 * reached through open is therefore loaded before it is asserted on.
 */
package com.lantenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.lantenor.beans.BeanGsonOrderStatus;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanPlaceOrder;
import com.lantenor.beans.BeanPlacedOrderDetails;
import com.lantenor.beans.BeanPlacedOrderList;
import com.lantenor.beans.BeanProfileDetails;
import com.lantenor.beans.BeanProviderList;
import com.lantenor.beans.BeanTest;
import com.lantenor.beans.BeanUserAddress;
import com.lantenor.utils.GlobalData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

/** Placing an order, its status, my orders and cancelling, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    /**
     * Base of the service paths. setHttpPOSTCall posts to it directly to seed data and read it
     * back.
     */
    private static final String URL = "http://app.example:1000/Services1/index.php/";
    /**
     * Built but never created; it serves only as a context for preferences and intents.
     */
    private Activity app;
    private BeanProviderList.JsonArrayEntity provider;
    /**
     * Sum of the provider's first two member prices: for a test_md_price of "180#270" it would be
     * 450.
     */
    private int total;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // GlobalData is static and outlives a test, so its activity list is emptied first.
        GlobalData.activitiesList.clear();
        app = Robolectric.buildActivity(Activity.class).get();
        CommonUtil.setSharePreferenceString(app, "SHARE_USER_ID", "9");
        CommonUtil.setSharePreferenceString(app, "SHARE_CITY_ID", "1");
        CommonUtil.setSharePreferenceString(app, "SHARE_CATEGORY_ID", "2");
        WebCommunicator.setHttpPOSTCall(URL + "setNewAddress", "json", "{\"id_user\":\"9\",\"name\":\"Anil\",\"address\":\"Karve Road\","
                + "\"latitude\":\"18.5074\",\"longitude\":\"73.8077\",\"location_id\":\"1\"}");
        // The raw getAllAddress response is kept; orderScreen parses its first entry as the
        // default address.
        CommonUtil.setSharePreferenceString(app, "SHARE_ALL_ADDRESS", WebCommunicator.setHttpPOSTCall(URL + "getAllAddress",
                "id_user", "9", "is_default", "1", "location_id", "1"));
        provider = new Gson().fromJson(WebCommunicator.setHttpPOSTCall(URL + "getAllProvider", "catgory_id", "2", "lat", "18.5074",
                "lon", "73.8077", "productids", "101,102", "count", "2", "location_id", "1", "addr_flag", "1"),
                BeanProviderList.class).getJsonArray().get(0);
        // Only the first two '#'-separated prices count; parseInt throws if either is not a whole
        // number.
        String[] md = provider.getTest_md_price().split("#");
        total = Integer.parseInt(md[0]) + Integer.parseInt(md[1]);
    }

    /** The order as MapsActivity builds it: two tests priced by the provider, the default address. */
    private ShowOrderDetailsActivity orderScreen() {
        LinkedList<BeanTest> tests = new LinkedList<BeanTest>();
        for (int i = 0; i < 2; i++) {
            BeanTest t = new BeanTest();
            // Entry i of each '#'-separated provider list (ids, prices, member prices, names)
            // makes test i, so the lists must line up.
            t.setId(provider.getTest_ids().split("#")[i]);
            t.setTestPrice(provider.getTest_price().split("#")[i]);
            t.setNewTestPrice(provider.getTest_md_price().split("#")[i]);
            t.setTestName(provider.getTest_name().split("#")[i]);
            tests.add(t);
        }
        BeanOrderDetails order = new BeanOrderDetails();
        order.setListTest(tests);
        order.setProviderBean(provider);
        order.setUserAddressBean(new Gson().fromJson(CommonUtil.getSharePreferenceString(app, "SHARE_ALL_ADDRESS", ""),
                BeanUserAddress.class).getJsonArray().get(0));
        return open(ShowOrderDetailsActivity.class, new Intent(app, ShowOrderDetailsActivity.class).putExtra("BUNDLE_ORDER_DETAILS", order));
    }

    /**
     * setup() takes the activity through create, start and resume, and waiting lets the server
     * replies it triggered reach the screen.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        TestServer.waitForTasks();
        return screen;
    }

    private MyPlacedOrderDetailsActivity details(String id) {
        return open(MyPlacedOrderDetailsActivity.class, new Intent(app, MyPlacedOrderDetailsActivity.class).putExtra("BUNDLE_ORDER_ID", id));
    }

    /**
     * Takes an Activity or a View such as a grid row; anything else fails the cast to Activity.
     */
    private static String text(Object in, int id) {
        return ((TextView) (in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id))).getText().toString();
    }

    /** Fills the patient fields and places the order; returns the intent it starts. */
    private Intent place(ShowOrderDetailsActivity screen) {
        ((TextView) screen.findViewById(R.id.etPatientName)).setText("Anil Kale");
        ((TextView) screen.findViewById(R.id.etPatientAge)).setText("42");
        ((TextView) screen.findViewById(R.id.tvOrderDate)).setText("20 Dec,2030");
        ((TextView) screen.findViewById(R.id.tvOrderTime)).setText("10:30");
        screen.findViewById(R.id.btPlaceOrder).performClick();
        TestServer.waitForTasks();
        // Null when the order was refused and nothing started.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void cancel(MyPlacedOrderDetailsActivity details, String reason) {
        details.findViewById(R.id.btCancelOrder).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ((ViewGroup) d.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(reason);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitForTasks();
    }

    /**
     * Returns the same screen, so a caller can apply the code again and read the new result.
     */
    private static PromocodeActivity apply(PromocodeActivity promo) {
        ((TextView) promo.findViewById(R.id.tvPromocode)).setText("HEALTH10");
        promo.findViewById(R.id.bt_promo_apply).performClick();
        TestServer.waitForTasks();
        return promo;
    }

    private static boolean reached(LinearLayout timeline, int i) {
        ImageButton dot = timeline.getChildAt(i).findViewById(R.id.ibPlaced);
        // A reached step's dot is drawn from fill_circle, so the resource it was created from
        // tells reached from not reached.
        return shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.fill_circle;
    }

    @Test
    public void placedOrderShowsItsStatusAndContinueClosesTheFlow() {
        ShowOrderDetailsActivity screen = orderScreen();
        assertEquals(provider.getName(), text(screen, R.id.tvProviderName));
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.llOrderItems)).getChildCount());
        assertEquals("\u20B9 " + total, text(screen, R.id.tvFinalAmount));
        // A first click with the fields empty only flags the name and starts nothing.
        screen.findViewById(R.id.btPlaceOrder).performClick();
        assertEquals(screen.getString(R.string.error_field_required), ((TextView) screen.findViewById(R.id.etPatientName)).getError());
        assertNull(shadowOf(screen).getNextStartedActivity());

        Intent intent = place(screen);
        assertEquals(OrderStatusActivity.class.getName(), intent.getComponent().getClassName());
        OrderStatusActivity status = open(OrderStatusActivity.class, intent);
        assertEquals(intent.getStringExtra("BUNDLE_ORDER_ID"), text(status, R.id.tvOrderId));
        assertEquals("Placed", text(status, R.id.tvCurrentStatus));
        // This label and the date format belong to this category's orders.
        assertEquals("Sample Collection Date-Time:", text(status, R.id.tvDateLabel));
        assertEquals("20 Dec,2030 10:30", text(status, R.id.tvDate));
        LinearLayout timeline = status.findViewById(R.id.llOrderStatus);
        // The timeline has four steps, and a placed order has reached only the first.
        assertEquals(4, timeline.getChildCount());
        assertTrue(reached(timeline, 0) && !reached(timeline, 1) && !reached(timeline, 3));
        status.findViewById(R.id.btContinue).performClick();
        // Continue finishes both the status screen and the order screen that led to it.
        assertTrue(status.isFinishing() && screen.isFinishing());
    }

    @Test
    public void myOrdersNewestFirstWithPromoCodeAndCancel() {
        // The older order is placed before any promo code is applied.
        String older = place(orderScreen()).getStringExtra("BUNDLE_ORDER_ID");
        PromocodeActivity promo = apply(open(PromocodeActivity.class, new Intent(app, PromocodeActivity.class)));
        ShowOrderDetailsActivity screen = orderScreen();
        // The promo takes 10 percent off, and a whole result loses its ".0": 450 gives 405.0 and
        // shows "405", while 455 gives 409.5 and stays "409.5".
        assertEquals("\u20B9 " + (total * 9 / 10.0 + "").replaceAll("\\.0$", ""), text(screen, R.id.tvFinalAmount));
        String newer = place(screen).getStringExtra("BUNDLE_ORDER_ID");
        // Applying the same code after an order used it gives the used-code message.
        assertEquals(promo.getString(R.string.error_used_promocode), text(apply(promo), R.id.tvDetails));

        MyPlacedOrderList list = open(MyPlacedOrderList.class, new Intent(app, MyPlacedOrderList.class));
        GridView grid = list.findViewById(R.id.cgvOrderList);
        View first = grid.getAdapter().getView(0, null, grid);
        // Newest first: row 0 must end with the newer id and row 1 with the older.
        assertTrue(text(first, R.id.tvOrderId).endsWith(newer) && text(grid.getAdapter().getView(1, null, grid), R.id.tvOrderId).endsWith(older));
        grid.performItemClick(first, 0, 0);
        MyPlacedOrderDetailsActivity details = open(MyPlacedOrderDetailsActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals(provider.getName(), text(details, R.id.tvProvider));
        assertEquals("20 Dec,2030 10:30", text(details, R.id.tvDate));
        assertEquals(2, ((GridView) details.findViewById(R.id.gridViewTest)).getAdapter().getCount());
        // The full price is shown struck through, next to the discounted price rounded: 455 * 0.9
        // = 409.5 shows as 410.
        assertEquals(total + "\u20B9", text(details, R.id.tvTotalAmt));
        assertTrue((((TextView) details.findViewById(R.id.tvTotalAmt)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(Math.round(total * 0.9) + "\u20B9", text(details, R.id.tvDiscountAmt));
        assertEquals(4, ((LinearLayout) details.findViewById(R.id.llOrderStatus)).getChildCount());
        // no reason: the server refuses and the order stays placed
        cancel(details, "");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("reason"));
        // A freshly opened details screen still shows Cancel, so the order stays cancellable.
        assertEquals(View.VISIBLE, details(newer).findViewById(R.id.btCancelOrder).getVisibility());

        // A fresh screen is opened for each step, since each one shows the order as loaded when it
        // opened.
        cancel(details(newer), "Booked twice");
        details = details(newer);
        assertEquals("cancel", text(details, R.id.tvCurrentStatus));
        assertEquals(View.GONE, details.findViewById(R.id.btCancelOrder).getVisibility());

        // an unknown order id: nothing of an order shows
        details = details("999999");
        // For an unknown id the status stays empty and no timeline steps are added.
        assertEquals("", text(details, R.id.tvCurrentStatus));
        assertEquals(0, ((LinearLayout) details.findViewById(R.id.llOrderStatus)).getChildCount());
    }

    @Test
    public void orderAndProfileBeansSerializeWithTheirEntries() throws Exception {
        String order = WebCommunicator.setHttpPOSTCall(URL + "getPlaceOrder", "order_id", place(orderScreen()).getStringExtra("BUNDLE_ORDER_ID"));
        Gson gson = new Gson();
        Object[] beans = {gson.fromJson(order, BeanGsonOrderStatus.class), gson.fromJson(order, BeanPlacedOrderDetails.class),
                gson.fromJson(WebCommunicator.setHttpPOSTCall(URL + "getPlaceOrderList", "id_user", "9"), BeanPlacedOrderList.class),
                gson.fromJson(WebCommunicator.setHttpPOSTCall(URL + "getConsumerProfile", "id_user", "9"), BeanProfileDetails.class),
                gson.fromJson("{\"productArray\":[{}],\"mediaArray\":[{}]}", BeanPlaceOrder.class)};
        for (Object bean : beans) {
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(bean);
        }
    }
}
