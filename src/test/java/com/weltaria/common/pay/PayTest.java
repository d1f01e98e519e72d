/*
 * Drives PayManager's order verification and shipment reports against the test server and other
 * local endpoints, with statistics started and pay initialized before each test. Results come back
 * through Outcome, which tests wait on with the main looper running. The statistics events that
 * verification and shipment produce are looked up among the server's received events by action and
 * order number. Hosts.requests counts queued Volley requests, which is how tests tell whether a
 * call reached the network and how many attempts were made.
 */
package com.weltaria.common.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.weltaria.common.Hosts;
import com.weltaria.common.pay.bean.InitOrder;
import com.weltaria.common.pay.bean.SendOrderStatus;
import com.weltaria.common.pay.bean.VerifyOrder;
import com.weltaria.common.pay.callback.CommonCallback;
import com.weltaria.common.pay.net.ErrorCode;
import com.weltaria.common.pay.net.NetUtil;
import com.weltaria.common.standalone.NDStatisticLib;
import com.weltaria.common.utils.AESCrypt;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private Application app;
    private StandInServer server;

    /**
     * msg is written before code and both are volatile, so a reader that sees code set also sees
     * the message.
     */
    private static final class Outcome implements CommonCallback {
        volatile String code;
        volatile String msg;

        @Override
        public void onSuccess() {
            code = "success";
        }

        @Override
        public void onFailed(String code, String msg) {
            this.msg = msg;
            this.code = code;
        }
    }

    /**
     * Returns the builder rather than the order so a test can change one field, as the
     * blank-credentials case does.
     */
    private static VerifyOrder.OrderBuilder order(String orderNo) {
        return new VerifyOrder.OrderBuilder().setOrderNo(orderNo).setPlatOrderNo("GPA.3312-5521-0087")
                .setOrderType(1).setCredentials("purchase-token").setProductAmount(4.99f)
                .setProductName("Gem pack").setProductId("gems_100").setCurrency("USD").setQuantity(1);
    }

    private static SendOrderStatus shipment(String orderNo) {
        return new SendOrderStatus.SendOrderStatusBuilder().setOrderNo(orderNo).build();
    }

    private void init(String hostUrl, String appId) {
        PayManager.getInstance().init(app, new InitOrder.OrderBuilder().setHostUrl(hostUrl).setAppId(appId).build());
    }

    private Outcome verify(VerifyOrder order) throws InterruptedException {
        Outcome outcome = new Outcome();
        PayManager.getInstance().verifyOrder(order, outcome);
        Hosts.until("the verification's outcome", () -> outcome.code != null);
        return outcome;
    }

    private Outcome ship(String orderNo) throws InterruptedException {
        Outcome outcome = new Outcome();
        PayManager.getInstance().upSendStatus(shipment(orderNo), outcome);
        Hosts.until("the shipment report's outcome", () -> outcome.code != null);
        return outcome;
    }

    private boolean hasPurchaseEvent(String action, String orderNo) {
        // Holds the event list's lock while searching it, as uploads keep adding events from
        // another thread.
        synchronized (server.events) {
            return server.events.stream().map(e -> e.getAsJsonObject("properties")).anyMatch(p ->
                    action.equals(p.get("action").getAsString()) && orderNo.equals(p.get("dbt_orderId").getAsString()));
        }
    }

    @Before
    public void startGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Hosts.server();
        Hosts.startStatistics(app);
        // A bulk size of 1 makes each statistics event upload at once, so purchase events can be
        // awaited.
        NDStatisticLib.updateBulkSize(1);
        init(server.url(), Hosts.APP_ID);
    }

    @After
    public void settle() throws Exception {
        Hosts.settle();
    }

    @Test
    public void verifiesAPurchaseAndReportsItsShipment() throws Exception {
        String orderNo = PayManager.getInstance().genOrderNo();
        assertEquals("success", verify(order(orderNo).build()).code);
        // Verification produces two statistics events, platform_verify and verify_result, each
        // carrying the order number.
        Hosts.until("the verification statistics", () ->
                hasPurchaseEvent("platform_verify", orderNo) && hasPurchaseEvent("verify_result", orderNo));

        assertEquals("success", ship(orderNo).code);
        Hosts.until("the shipment statistics", () -> hasPurchaseEvent("send_property", orderNo));
    }

    @Test
    public void invalidRequestsFailWithoutReachingTheServer() throws Exception {
        int requests = Hosts.requests();
        // A credentials string of only a space counts as empty.
        Outcome outcome = verify(order("2026121612000000012345678").setCredentials(" ").build());
        assertEquals("-100", outcome.code);
        assertEquals("credentials cannot be null or empty.", outcome.msg);
        outcome = ship("");
        assertEquals("-100", outcome.code);
        assertEquals("orderNo cannot be null or empty.", outcome.msg);
        // The request count is unchanged, so neither rejected call queued a request.
        assertEquals(requests, Hosts.requests());
    }

    @Test
    public void serverRefusalsReachTheCallback() throws Exception {
        // An order that was never verified is refused with 2004 and a message naming it.
        Outcome outcome = ship("2026121612000000099999999");
        assertEquals("2004", outcome.code);
        assertEquals("Order 2026121612000000099999999 was not verified.", outcome.msg);

        // Calling init again replaces the app ID, and the server refuses the unknown one with
        // 2001.
        init(server.url(), "77777");
        outcome = verify(order(PayManager.getInstance().genOrderNo()).build());
        assertEquals("2001", outcome.code);
        assertEquals("Unknown app 77777.", outcome.msg);
    }

    @Test
    public void aReplyThatIsNotJsonFailsWithServerErr() throws Exception {
        // The reply is encrypted with the client's own password and IV, so it decrypts, but its
        // plain text is not JSON; that yields SERVER_ERR rather than NET_ERR.
        byte[] reply = AESCrypt.encrypt("Service temporarily unavailable", NetUtil.PASSWORD, NetUtil.IV).getBytes("UTF-8");
        // Port 0 lets the system pick a free port.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        gateway.start();
        try {
            init("http://127.0.0.1:" + gateway.getAddress().getPort(), Hosts.APP_ID);
            Outcome outcome = verify(order(PayManager.getInstance().genOrderNo()).build());
            assertEquals(ErrorCode.SERVER_ERR.code, outcome.code);
            assertEquals(ErrorCode.SERVER_ERR.msg, outcome.msg);
        } finally {
            gateway.stop(0);
        }
    }

    /** Verifies against a server that is down; gives the number of attempts and the time they took. */
    private long[] failWithServerDown(boolean validated) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        Thread.sleep(1000); // NetworkManager keeps its last answer for a second
        int port;
        // The socket is closed at once, so the port was free a moment ago and nothing listens on
        // it; connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        init("http://127.0.0.1:" + port, Hosts.APP_ID);
        // Statistics events now wait in a batch of 1000 instead of uploading, so the request count
        // taken below grows only with verification attempts.
        NDStatisticLib.updateBulkSize(1000);
        Hosts.settle();

        int requests = Hosts.requests();
        long start = SystemClock.uptimeMillis();
        Outcome outcome = new Outcome();
        PayManager.getInstance().verifyOrder(order(PayManager.getInstance().genOrderNo()).build(), outcome);
        // Each pass lets the current attempt fail and deliver its error, then advances the main
        // looper's clock by 6000 ms so a scheduled retry can run; uptimeMillis follows that clock,
        // so the elapsed time is a multiple of 6000.
        while (outcome.code == null) {
            Hosts.settle();
            if (outcome.code == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
            }
        }
        assertEquals(ErrorCode.NET_ERR.code, outcome.code);
        assertEquals(ErrorCode.NET_ERR.msg, outcome.msg);
        return new long[]{Hosts.requests() - requests, SystemClock.uptimeMillis() - start};
    }

    @Test
    public void unreachableServerIsRetriedSixSecondsApartThenFailsWithNetErr() throws Exception {
        long[] validated = failWithServerDown(true);
        // With a validated network, 4 attempts make 3 gaps of 6000 ms, 18000 ms in all.
        assertEquals(4, validated[0]);
        assertEquals(3 * 6000, validated[1]);
        long[] notValidated = failWithServerDown(false);
        // Without validation the count grows to 11 attempts over 10 gaps, 60000 ms.
        assertEquals(11, notValidated[0]);
        assertEquals(10 * 6000, notValidated[1]);
    }
}
