/*
 * Robolectric tests that drive the shop screens end to end against a local test server: home
 * sections, search, product details, cart and coupons, addresses, the payment WebView, My Orders
 * and the category filter. Each test logs in or launches through AppTest, moves between screens
 * with follow, open and section, and then waits on adapter counts, child counts or toasts, because
 * replies arrive later through the request queue. The private helpers chain in the order the app
 * requires: shop, product, cartWith, checkout and pickAddress, each waiting for its screen to load
 * before the next tap. Payment is simulated by calling the WebView client directly and handing the
 * result back to the order screen.
 */
package app.garrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;

/** Jobs of the shop: home, search, product, cart, coupons, address, payment, orders, filter. */
public class ShopTest extends AppTest {

    /**
     * Expected label of the one address already saved for the test account, in the form line,
     * city-pin, state, India, then a newline and the phone.
     */
    static final String ASHA_ADDRESS = "12 Lake View, MG Road, Bangalore-560001, Karnataka, India. \n Ph : 9876500001";
    /**
     * Toast the order screen shows after a successful payment; the failure test checks that it
     * never appears.
     */
    static final String PLACED = "Your order has been successfully placed ! You can track your orders using \"My Order\" screen.";

    @Test
    public void shopHomeShowsBannersNewBooksAndCategories() {
        // The home screen expects 2 banners, 3 category rows and 6 new books, which is what the
        // test server returns for this account.
        ShopFragment shop = shop(login("asha", "asha1234"));
        waitFor("banners and categories", () -> shop.bannerSlider.getChildCount() == 2 && shop.verticalList.getChildCount() == 3);
        assertEquals(6, shop.horizontalList.getChildCount());
        // Category row 1 is Bare Acts; its inner horizontal list previews only its own 2 books,
        // not all 6.
        LinearLayout bareActs = (LinearLayout) shop.verticalList.getChildAt(1);
        assertEquals("Bare Acts", text(bareActs, R.id.name));
        assertEquals(2, ((LinearLayout) bareActs.findViewById(R.id.horizontal_list_layout)).getChildCount());
        bareActs.findViewById(R.id.explore).performClick();
        BooksGrid grid = follow(BooksGrid.class);
        // Explore on a category opens a grid limited to that category, so it shows the same 2
        // books as the preview.
        assertEquals(2, grid.cardsLayout.getChildCount());
        assertEquals("The Indian Contract Act", text(grid.cardsLayout.getChildAt(0), R.id.book_title));
        assertEquals("By Garrero Editorial", text(grid.cardsLayout.getChildAt(1), R.id.book_author));
        assertEquals("\u20B9 150", text(grid.cardsLayout.getChildAt(1), R.id.book_cost));
    }

    @Test
    public void exploreAfterNewBooksFailedOpensAnEmptyGrid() {
        NavigationActivity main = login("asha", "asha1234");
        // With the server stopped before the shop section opens, the new-books request fails and
        // the shop shows the connection toast instead of books.
        server.stop();
        ShopFragment shop = (ShopFragment) section(main, 2);
        waitForMessage("No Internet Connection");
        // Explore still opens the grid after the failure, but the grid has no book list to show,
        // so it stays empty instead of crashing.
        shop.exploreButton.performClick();
        BooksGrid grid = follow(BooksGrid.class);
        assertEquals(0, grid.cardsLayout.getChildCount());
    }

    @Test
    public void leavingTheShopBeforeACategoryAnswersStartsNoGrid() {
        NavigationActivity main = login("asha", "asha1234");
        ShopFragment shop = shop(main);
        waitFor("banners and categories", () -> shop.bannerSlider.getChildCount() == 2 && shop.verticalList.getChildCount() == 3);
        // Holds the category request in the queue until the user has left
        AppController.getInstance().getRequestQueue().stop();
        // The tap queues the category request, but it cannot run yet because the queue is stopped.
        shop.verticalList.getChildAt(1).findViewById(R.id.explore).performClick();
        OrdersFragment orders = (OrdersFragment) section(main, 3);
        // Restarting the queue releases the held category reply after the shop has been left;
        // waiting for the orders shows that the queue has drained.
        AppController.getInstance().getRequestQueue().start();
        waitFor("the orders", () -> orders.adapter.getCount() == 1);
        // The late category reply must not open a grid once its fragment is gone.
        assertNotStarted(BooksGrid.class);
    }

    @Test
    public void searchListsMatchesAndOpensProduct() {
        ShopFragment shop = shop(login("asha", "asha1234"));
        shop.getView().findViewById(R.id.explore).performClick();
        BooksGrid grid = follow(BooksGrid.class);
        // The shop's own explore button opens the grid with all 6 books, and the search screen is
        // reached from its menu.
        assertEquals(6, grid.cardsLayout.getChildCount());
        shadowOf(grid).clickMenuItem(R.id.search);
        Search search = follow(Search.class);
        ListView list = search.findViewById(R.id.listView);
        type(search, R.id.search_text, "ca");
        // "ca" is typed first and then replaced, but the request count below must be 1, so the
        // search screen sends only the text the user settles on.
        type(search, R.id.search_text, "casebook");
        waitFor("one result", () -> list.getAdapter().getCount() == 1);
        assertEquals(1, server.requests().stream().filter(r -> r.contains("search=")).count());
        assertEquals("Criminal Law Casebook", list.getAdapter().getItem(0));
        assertEquals(View.GONE, search.findViewById(R.id.no_books_msg).getVisibility());
        list.performItemClick(null, 0, 0);
        ProductDetails product = follow(ProductDetails.class);
        assertText("Criminal Law Casebook", product, R.id.title);
        assertText("9788175340028", product, R.id.isdn);
        // This book has no discount, so the offer text is empty.
        assertText("", product, R.id.discount_offer);
        // The search screen is still alive under the product screen; text with no match must empty
        // the list and show the no-books message.
        type(search, R.id.search_text, "zzzz");
        waitFor("the no-books text", () -> search.findViewById(R.id.no_books_msg).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void searchAsksOnlyForTheLastText() {
        launch();
        Search search = open(Search.class);
        ListView list = search.findViewById(R.id.listView);
        // Holds the requests in the queue, as a busy queue does while the user types on
        AppController.getInstance().getRequestQueue().stop();
        type(search, R.id.search_text, "garrero");
        type(search, R.id.search_text, "casebook");
        AppController.getInstance().getRequestQueue().start();
        waitFor("one result", () -> list.getAdapter().getCount() == 1);
        assertEquals("Criminal Law Casebook", list.getAdapter().getItem(0));
        // Only one search request reaches the server after the queue restarts, so the earlier
        // queued request was cancelled when the newer text arrived.
        assertEquals(1, server.requests().stream().filter(r -> r.contains("search=")).count());
    }

    @Test
    public void productShowsAllFieldsAddsToCartAndShares() {
        ProductDetails product = product(login("asha", "asha1234"), 1);
        assertText("Constitutional Law Made Easy", product, R.id.title);
        assertText("A. Sharma", product, R.id.author);
        assertText("\u20B9 650", product, R.id.cost);
        assertText("Constitutional Law Made Easy", product, R.id.book_title);
        assertText("A. Sharma", product, R.id.book_author);
        assertText("3rd Edition 2021", product, R.id.year_of_publication);
        assertText("Garrero Press", product, R.id.publisher);
        assertText("Hardcover", product, R.id.binding);
        assertText("The Constitution explained article by article.", product, R.id.description);
        assertText("8175340011", product, R.id.isdn);
        // Book 1 shows a 10 % offer on its page, while the cart tests below price it at its plain
        // cost of 650.
        assertText("10 % Discount", product, R.id.discount_offer);
        tap(product, R.id.share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share tap starts a chooser, and the real ACTION_SEND intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Try Garrero"));
        tap(product, R.id.add_to_cart);
        waitForMessage("Product was successfully added to cart");
        // Buy now adds the book once more and opens the cart, so the book has now been added
        // twice.
        tap(product, R.id.buy_now);
        Cart cart = follow(Cart.class);
        waitFor("the cart", () -> cart.cartAdapter.getCount() == 1);
        // Both additions land in one row with quantity 2 rather than in two rows.
        assertEquals("2", ((TextView) row(cart.listView, 0).findViewById(R.id.total_qty)).getText().toString());
    }

    @Test
    public void cartChangesQuantityAndRemovesItem() {
        Cart cart = cartWith(login("asha", "asha1234"), 1);
        View row = row(cart.listView, 0);
        assertEquals("Constitutional Law Made Easy", text(row, R.id.title));
        assertEquals("\u20B9 650", text(row, R.id.cost));
        // The total is the cost times 1.05: 650 × 1.05 = 682.5.
        assertText("\u20B9 682.5", cart, R.id.total);
        row.findViewById(R.id.add).performClick();
        // After the add tap the subtotal is 2 × 650 = 1300 and the total is 1300 × 1.05 = 1365;
        // the wait is needed because the server updates the quantity.
        waitFor("quantity 2", () -> "\u20B9 1365".equals(text(cart, R.id.total)));
        // row rebuilds the view from current adapter data, so it is called again after every
        // change instead of reusing the old row.
        assertEquals("2", text(row(cart.listView, 0), R.id.total_qty));
        assertEquals("\u20B9 1300", text(cart.calculationsView, R.id.sub_total));
        row(cart.listView, 0).findViewById(R.id.minus).performClick();
        // Minus brings the quantity back to 1, so the total returns to 682.5.
        waitFor("quantity 1", () -> "\u20B9 682.5".equals(text(cart, R.id.total)));
        row(cart.listView, 0).findViewById(R.id.remove_item).performClick();
        waitForMessage("Item was removed from your cart");
        waitFor("an empty cart", () -> cart.cartAdapter.getCount() == 0);
        assertText("\u20B9 0", cart, R.id.total);
        // With the cart emptied, checkout is refused with a toast instead of opening the address
        // list.
        tap(cart, R.id.proceed_to_checkout);
        waitForMessage("Your cart is empty.");
    }

    @Test
    public void couponCodesAreAppliedOrRefused() {
        NavigationActivity main = login("asha", "asha1234");
        Cart empty = open(Cart.class);
        waitFor("the empty cart", () -> "\u20B9 0".equals(text(empty, R.id.total)));
        // The empty-cart check comes before any code lookup, so even a valid code is refused here.
        apply(empty, "SAVE50");
        waitForMessage("Coupon cannot be applied when cart is empty.");
        Cart cart = cartWith(main, 1);
        // A blank code is rejected at once without a request, which is why the toast is asserted
        // with no wait.
        apply(cart, "");
        assertEquals("Please enter valid code", ShadowToast.getTextOfLatestToast());
        apply(cart, "BOGUS");
        // Unknown, expired and used-up codes each get their own server message and leave the total
        // unchanged at 682.5.
        waitForMessage("Invalid Discount Code");
        apply(cart, "OLD20");
        waitForMessage("Coupon has expired.");
        apply(cart, "FULL30");
        waitForMessage("Coupon limit has expired.");
        assertText("\u20B9 682.5", cart, R.id.total);
        String applied = "Discount Code worth \u20B9 50 has been applied";
        apply(cart, "SAVE50");
        waitForMessage(applied);
        // 682.5 minus the 50 discount is 632.5, shown here as 632.
        assertText("\u20B9 632", cart, R.id.total);
        assertEquals("\u20B9 50", text(cart.calculationsView, R.id.discount_value));
        apply(cart, "SAVE50");
        // Applying the same code again brings the success message a second time, yet the total
        // stays 632, so the discount is not added twice.
        waitFor("the second reply", () -> Collections.frequency(messages(), applied) == 2);
        assertText("\u20B9 632", cart, R.id.total);
    }

    @Test
    public void listedAddressOpensOrderDetails() {
        // Book 2 is used so that the order total below differs from the other tests.
        AddressList addresses = checkout(cartWith(login("asha", "asha1234"), 2));
        waitFor("the address list", () -> addresses.adapter.getCount() == 1);
        assertEquals(ASHA_ADDRESS, addresses.adapter.getItem(0));
        addresses.listView.performItemClick(null, 0, 0);
        OrderDetails order = follow(OrderDetails.class);
        assertText(ASHA_ADDRESS, order, R.id.delivery_address);
        // The order screen formats the price with a leading space and no space after the rupee
        // sign, unlike the cart.
        assertText(" \u20B9519.75", order, R.id.total_price);
        // The order id is a hash followed by digits, created when checkout starts.
        assertTrue(text(order, R.id.order_id).matches(" #\\d+"));
    }

    @Test
    public void newAddressChecksFieldsThenIsListed() {
        NavigationActivity main = login("asha", "asha1234");
        AddressList addresses = checkout(cartWith(main, 3));
        tap(addresses, R.id.add_new_address);
        NewAddress form = follow(NewAddress.class);
        int[] ids = {R.id.line1, R.id.city, R.id.state, R.id.pin, R.id.phone};
        String[] names = {"Address", "City", "State", "Pin", "Phone"};
        String[] values = {"4 Hill Road", "Mysore", "Karnataka", "570001", "9876500009"};
        // Each save with fields 0 to i-1 filled must complain about field i, so validation runs in
        // the order Address, City, State, Pin, Phone; with nothing filled, the first save names
        // Address.
        for (int i = 0; i < ids.length; i++) {
            tap(form, R.id.save);
            assertEquals("Please enter valid " + names[i], ShadowToast.getTextOfLatestToast());
            type(form, ids[i], values[i]);
        }
        // Once every field is valid, save goes straight to the order details with the new address
        // chosen.
        tap(form, R.id.save);
        OrderDetails order = follow(OrderDetails.class);
        String label = "4 Hill Road, Mysore-570001, Karnataka, India. \n Ph : 9876500009";
        assertText(label, order, R.id.delivery_address);
        // The cart still holds book 3, so checkout can open it again; the new address is listed
        // after the existing one at index 1.
        AddressList again = checkout(open(Cart.class));
        waitFor("two addresses", () -> again.adapter.getCount() == 2);
        assertEquals(label, again.adapter.getItem(1));
    }

    @Test
    public void paidOrderShowsUnderMyOrdersAndCanBeCancelled() {
        NavigationActivity main = login("asha", "asha1234");
        Cart cart = cartWith(main, 5);
        assertEquals("Judiciary Exam Guide", text(row(cart.listView, 0), R.id.title));
        // The cart total carries paise (418.95), while the payment form below sends 419.0, so the
        // amount is rounded to whole rupees for the gateway.
        assertText("\u20B9 418.95", cart, R.id.total);
        OrderDetails order = pickAddress(checkout(cart));
        // The checkout id is read before paying, because the cancellation message later quotes it.
        String checkoutId = AppController.getInstance().getPreferences().getString("check_out_id", "");
        tap(order, R.id.proceed);
        // The payment screen is not launched by the test framework by itself; the test takes the
        // started intent and opens it by hand.
        Intent payIntent = startedIntent(PayUMoneyActivity.class);
        PayUMoneyActivity pay = open(payIntent);
        String form = shadowOf(pay.webView).getLastLoadData().data;
        assertTrue(form.contains("action='https://secure.payu.in/_payment'"));
        assertTrue(form.contains("name='amount' type='hidden' value='419.0'"));
        assertTrue(form.contains("name='surl' type='hidden' value='https://shop.example/payu/success.html'"));
        // Landing on the success URL named in the form makes the payment screen finish with its
        // result.
        gateway(pay, "https://shop.example/payu/success.html");
        assertTrue(pay.isFinishing());
        // The order screen's onActivityResult is given the payment result by hand, because the
        // tests do not deliver it on their own.
        shadowOf(order).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        waitForMessage(PLACED);

        OrdersFragment orders = (OrdersFragment) section(main, 3);
        // The account already has one order, so the new paid order makes 2 and is listed first.
        waitFor("the new order", () -> orders.adapter.getCount() == 2);
        View row = row(orders.ordersListView, 0);
        assertEquals("Judiciary Exam Guide", text(row, R.id.titles));
        assertEquals("confirmed", text(row, R.id.status));
        // The order was placed during the test, so its date is today in dd-MM-yyyy.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(System.currentTimeMillis()), text(row, R.id.dates));
        // A confirmed order shows a cancel button, and the cancel tap asks for confirmation first.
        assertEquals(View.VISIBLE, row.findViewById(R.id.cancel).getVisibility());
        row.findViewById(R.id.cancel).performClick();
        waitForMessage("Are you sure you want to cancel this order ?");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessage("Your order( #" + checkoutId + " ) cancellation has been successfully processed. We look forward to serving you again.");
        // After the server confirms, the row turns cancelled and loses its cancel button.
        waitFor("the cancelled status", () -> "cancelled".equals(text(row(orders.ordersListView, 0), R.id.status)));
        assertEquals(View.GONE, row(orders.ordersListView, 0).findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void cancelledOrFailedPaymentIsReported() {
        OrderDetails order = pickAddress(checkout(cartWith(login("asha", "asha1234"), 6)));
        tap(order, R.id.proceed);
        Intent payIntent = startedIntent(PayUMoneyActivity.class);
        PayUMoneyActivity pay = open(payIntent);
        // Back on the payment screen asks before leaving, and confirming finishes it with
        // RESULT_CANCELED.
        pay.onBackPressed();
        waitForMessage("Do you cancel this transaction?");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        shadowOf(order).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        // A cancelled payment keeps the user on the order screen with a prompt to pay again.
        waitForMessage("Transaction Cancelled ! Please click on PROCEED TO PAY to continue placing your order");
        tap(order, R.id.proceed);
        payIntent = startedIntent(PayUMoneyActivity.class);
        PayUMoneyActivity failed = open(payIntent);
        // Landing on the failure URL gives a failure result instead, and the order is never
        // reported as placed.
        gateway(failed, "https://shop.example/payu/failure.html");
        shadowOf(order).receiveResult(payIntent, shadowOf(failed).getResultCode(), shadowOf(failed).getResultIntent());
        waitForMessage("Transaction FAILED ! Please try again");
        assertFalse(messages().contains(PLACED));
    }

    @Test
    public void myOrdersSplitsUpcomingAndCompleted() {
        OrdersFragment orders = (OrdersFragment) section(login("asha", "asha1234"), 3);
        waitFor("the orders", () -> orders.adapter.getCount() == 1);
        // The upcoming tab's single entry has no titles view, so it is not an order row; this
        // account's order appears only under completed.
        assertNull(row(orders.ordersListView, 0).findViewById(R.id.titles));
        orders.completedTab.performClick();
        View row = row(orders.ordersListView, 0);
        assertEquals("The Indian Contract Act", text(row, R.id.titles));
        assertEquals("OrderID : GR9001", text(row, R.id.order_id));
        // The expected date is formatted from the same instant in the local time zone, so the
        // check holds whatever zone the test runs in.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(1704067200000L), text(row, R.id.dates));
        assertEquals("completed", text(row, R.id.status));
        assertEquals(View.GONE, row.findViewById(R.id.cancel).getVisibility());
        orders.upComingTab.performClick();
        assertNull(row(orders.ordersListView, 0).findViewById(R.id.titles));
    }

    @Test
    public void myOrdersLeavesOutAnOrderMissingAKey() {
        // The same order body is sent twice below, once with orderdate and once without, to check
        // how a missing key is handled.
        String order = "{\"transactionid\": \"9002\", \"title\": \"Judiciary Exam Guide\", \"author\": \"S. Nair\", "
                + "\"imageurl\": \"http://127.0.0.1:8080/files/book-navy.png\", \"qty\": \"1\", \"total\": \"419\", "
                + "\"orderid\": \"GR9002\", \"status\": \"confirmed\"";
        server.reply("wsfunction=wsapp_book_orders", "[" + order + ", \"orderdate\": \"1704067200\"}, " + order + "}]");
        OrdersFragment orders = (OrdersFragment) section(login("asha", "asha1234"), 3);
        // The wait is on the list view, and the adapter count is then checked as well, so the
        // incomplete order is left out of both instead of being shown blank.
        waitFor("the complete order", () -> orders.ordersListView.getCount() == 1);
        assertEquals(1, orders.adapter.getCount());
        View row = row(orders.ordersListView, 0);
        assertEquals("Judiciary Exam Guide", text(row, R.id.titles));
        assertEquals("OrderID : GR9002", text(row, R.id.order_id));
        assertEquals("confirmed", text(row, R.id.status));
    }

    @Test
    public void filterListsCategoriesAndLogsChecked() {
        launch();
        Filter filter = open(Filter.class);
        ListView list = filter.findViewById(R.id.listView);
        // The filter lists the same 3 categories as the shop home.
        waitFor("the categories", () -> list.getAdapter().getCount() == 3);
        CheckBox box = row(list, 1).findViewById(R.id.checkBox);
        assertEquals("Bare Acts", box.getText().toString());
        assertFalse(box.isChecked());
        box.performClick();
        // Rebuilding rows 1 and 0 shows that the check is kept by position and applies to one box
        // only.
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.checkBox)).isChecked());
        assertFalse(((CheckBox) row(list, 0).findViewById(R.id.checkBox)).isChecked());
        // Each change logs the checked names under the categories tag, so the latest entry shows
        // the current selection.
        ShadowLog.LogItem last = ShadowLog.getLogsForTag("categories").get(ShadowLog.getLogsForTag("categories").size() - 1);
        assertEquals("checked:[Bare Acts]", last.msg);
    }

    /**
     * Opens section 2 and waits for the new books, because product looks up their images by tag.
     */
    private static ShopFragment shop(NavigationActivity main) {
        ShopFragment shop = (ShopFragment) section(main, 2);
        waitFor("the new books", () -> shop.horizontalList.getChildCount() > 0);
        return shop;
    }

    /** Opens a book's details from the shop's new books, as the user taps its picture. */
    private ProductDetails product(NavigationActivity main, int bookId) {
        // Each new book's image is tagged book_image: followed by its id, so a book is picked by
        // id rather than by position.
        shop(main).getView().findViewWithTag("book_image:" + bookId).performClick();
        return follow(ProductDetails.class);
    }

    /** Adds a book from its details and opens the cart from the details menu. */
    private Cart cartWith(NavigationActivity main, int bookId) {
        // Waiting for the added-to-cart toast makes sure the item is saved before the cart loads;
        // otherwise the cart could open empty.
        ProductDetails product = product(main, bookId);
        tap(product, R.id.add_to_cart);
        waitForMessage("Product was successfully added to cart");
        shadowOf(product).clickMenuItem(R.id.cart);
        Cart cart = follow(Cart.class);
        // Returns only once the cart shows at least one row.
        waitFor("the cart", () -> cart.cartAdapter.getCount() > 0);
        return cart;
    }

    private AddressList checkout(Cart cart) {
        // Checkout on a zero total shows the empty-cart toast, so the helper waits for the total
        // to load first.
        waitFor("the cart total", () -> cart.cartTotal > 0);
        tap(cart, R.id.proceed_to_checkout);
        return follow(AddressList.class);
    }

    private OrderDetails pickAddress(AddressList addresses) {
        // Always picks the first listed address.
        waitFor("the address list", () -> addresses.adapter.getCount() > 0);
        addresses.listView.performItemClick(null, 0, 0);
        return follow(OrderDetails.class);
    }

    /** Plays the gateway: its WebView lands on the given page. */
    private static void gateway(PayUMoneyActivity pay, String url) {
        WebViewClient client = shadowOf(pay.webView).getWebViewClient();
        // The client receives the page start before the page finish, as a real WebView would send
        // them; the payment screen reads the URL from these calls.
        client.onPageStarted(pay.webView, url, null);
        client.onPageFinished(pay.webView, url);
    }

    private static void apply(Cart cart, String code) {
        // Sets the code and taps apply; a blank code is sent like any other.
        cart.discountCodeInput.setText(code);
        cart.applyButton.performClick();
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView makes the adapter build a fresh row, so it always reflects
        // current data and not a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        // Throws if the id is missing or is not a TextView, which fails the calling test.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

}
