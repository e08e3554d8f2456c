/*
 * Sells in-app products through the vivo union SDK and a purchase server. getOrder asks the server
 * for a signed order, stores that order with its product code in a SharedPreferences string set,
 * and passes it to pay. pay hands the order to the SDK's payV2, and on result 0 it calls
 * queryOrder. queryOrder asks the server for the order state, drops the stored order once the
 * server answers, and reports success or an error code to the caller's PayCallback.
 * registerOrderResult sends every stored order through queryOrder when the SDK hands over
 * unfinished orders. syncProductInfo separately fetches the product list and writes it as a plist
 * file.
 */
package com.fenvabex.vivo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.statistics.FenvabexTracking;
import com.fenvabex.utils.AppInfoUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.MetaDataUtils;
import com.fenvabex.utils.SPUtils;
import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoConfigInfo;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VIVOPay {
    /**
     * SPUtils key of the pending-order set. Each element is a whole getOrder response, in JSON
     * with productCode added, and it is kept until a query for it gets a server answer.
     */
    private static final String ORDER = "VIVO_IAP_ORDER";
    private static final String PAY_URL = "https://purchase.example/vivo_order";
    private static final String QUERY_ORDER_URL = "https://purchase.example/vivo_query";
    private static String SYNC_URL = "https://purchase.example/get_product";
    private static VIVOPay sInstance;
    /**
     * Set once by the static block below. It decides only where updatePlistFile writes
     * productInfo.plist.
     */
    private static boolean isUnity;

    static {
        try {
            // The Unity player class is on the class path only in Unity builds, so a failed lookup
            // means a plain Android app.
            Class.forName("com.unity3d.player.UnityPlayer");
            isUnity = true;
        } catch (ClassNotFoundException e) {
            isUnity = false;
        }
    }

    private VIVOPay() {
    }

    /**
     * Creates the single instance on the first call. The instance has no fields; pending orders
     * live in SPUtils, so all callers share them.
     */
    public static VIVOPay getInstance() {
        if (sInstance == null) {
            synchronized (VIVOPay.class) {
                sInstance = new VIVOPay();
            }
        }
        return sInstance;
    }

    public void init(Context context) {
        AppInfoUtils.init(context);
        // Numeric manifest meta-data values are read as Integer rather than String, so both forms
        // are turned into the same app id string.
        Object val = MetaDataUtils.getValue("iapAppId");
        if (val == null) {
            LogUtils.D("WJUtils   init failed param is null");
            return;
        }
        String iapAppId = "";
        if (val instanceof String) {
            iapAppId = val.toString();
        } else if (val instanceof Integer) {
            iapAppId = Integer.toString((int) val);
        }
        // The SDK starts with the privacy check marked as not passed, the assistant shown, and
        // landscape orientation.
        VivoConfigInfo info = new VivoConfigInfo();
        //是否通过隐私校验标识，必填。true为通过，false不通过
        info.setPassPrivacy(false);
        //是否显示小助手，必填。true显示小助手，false隐藏小助手
        info.setShowAssit(true);
        //初始化sdk
        VivoUnionSDK.initSdk(
                context,//activity或者applicationContext
                iapAppId,
                false, //是否为竖屏游戏  (横屏游戏传false)
                info
        );
    }

    /**
     * 监听遗漏订单
     *
     * @param activity
     */
    public void registerOrderResult(final Activity activity, final PayCallback callback) {
        // The handler receives the SDK's list of orders it considers unfinished. process reports it
        // once its queries have answered.
        VivoUnionSDK.registerMissOrderEventHandler(activity, new MissOrderEventHandler() {
            @Override
            public void process(final List orders) {
                LogUtils.D("registerOrderResult orders is process");
                // Every stored order is queried, whether or not its number is in the SDK's orders
                // list.
                Set<String> storedOrders = SPUtils.getInstance().getStringSet(ORDER);
                //若本地没有订单,则不需要处理
                if (storedOrders.isEmpty()) {
                    LogUtils.D("orders is empty");
                } else {
                    //本地有订单则需要进行check处理
                    // The queries answer later, on the main thread. The list is reported once the
                    // loop and every query it started have ended, so that it holds the order
                    // numbers that the queries confirm.
                    final AtomicInteger pending = new AtomicInteger(1);
                    // Counting works like this. pending starts at 1 for the loop itself, each
                    // started query adds 1, each success or error answer takes 1 away, and the
                    // call after the loop removes the loop's own 1. With two stored orders it goes
                    // 1, 2, 3 during the loop. Any answers that arrive early take it down, and the
                    // last decrement to reach 0 reports the list. Only onPaySuccess and onPayError
                    // count, because queryOrder never calls onPayCancle.
                    class Answers implements PayCallback {
                        @Override
                        public void onPaySuccess(String productCode, String orderAmount) {
                            callback.onPaySuccess(productCode, orderAmount);
                            answered();
                        }

                        @Override
                        public void onPayError(int code, String msg) {
                            callback.onPayError(code, msg);
                            answered();
                        }

                        @Override
                        public void onPayCancle() {
                            callback.onPayCancle();
                        }

                        void answered() {
                            // decrementAndGet reaches 0 only once, so the list is reported a
                            // single time, with true.
                            if (pending.decrementAndGet() == 0) {
                                LogUtils.I("check unfinish order size :" + orders.size());
                                VivoUnionSDK.reportOrderComplete(orders, true);
                            }
                        }
                    }
                    Answers answers = new Answers();
                    for (String orderStr : storedOrders) {
                        try {
                            LogUtils.D("query order :" + orderStr);
                            JSONObject storedOrder = new JSONObject(orderStr);
                            // A stored entry that lacks any of these fields throws before pending
                            // is raised. It is skipped without a query and stays in storage.
                            String order_no = storedOrder.getString("order_no");
                            String productCode = storedOrder.getString("productCode");
                            JSONObject order = storedOrder.getJSONObject("order");
                            String orderAmount = order.getString("orderAmount");
                            // The count must rise before the call, because queryOrder reports a
                            // request-building failure at once, on this thread. Raising it
                            // afterwards could let pending hit 0 before this order is counted.
                            pending.incrementAndGet();
                            queryOrder(productCode, order_no, orderStr, orderAmount, orders, answers);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    answers.answered();
                }

            }
        });
    }

    /**
     * Posts the channel, an empty device id and the package name. On rt 0 it turns the returned
     * products into plist XML and overwrites the stored file. A failed request is ignored.
     */
    public void syncProductInfo(final Context context) {
        try {
            JSONObject data = new JSONObject();
            data.put("channel", MetaDataUtils.getStringValue("FENVABEX_CHANNEL"));
            data.put("device_id", "");
            data.put("bundle_id", context.getPackageName());
            HttpRequest request = new HttpRequest.ClientBuilder()
                    .addBodyParams(data.toString())
                    .build();
            HttpUtils.getInstance().post("syncProductInfo", SYNC_URL, request, new StringCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject jsonObject = new JSONObject(response);
                            // A response without rt or products throws JSONException, which the
                            // catch below only prints.
                            if (jsonObject.getInt("rt") == 0) {
                                JSONArray products = jsonObject.getJSONArray("products");
                                String toPlistXml = toPlistXml(products);
                                if (!TextUtils.isEmpty(toPlistXml)) {
                                    updatePlistFile(context, toPlistXml);
                                } else {
                                    LogUtils.W("sync product info failed. json to plist xml failed. ");
                                }
                            } else {
                                LogUtils.W("sync product info failed. server callback error. ");
                            }
                        } else {
                            LogUtils.W("sync product info failed. callback is null. ");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * In Unity builds the file goes under the app's external "store" directory; otherwise it goes
     * under a "store" folder in internal files. getExternalFilesDir can return null when external
     * storage is unavailable, and the NullPointerException that follows is caught and logged.
     */
    private static void updatePlistFile(Context context, String toPlistXml) {
        try {
            String pathName;
            if (isUnity) {
                pathName = context.getExternalFilesDir("store").getPath();
            } else {
                pathName = context.getFilesDir().getPath() + "/store";
            }
            File file = new File(pathName, "productInfo.plist");
            File parent = file.getParentFile();
            // The parent directory is created when missing. FileWriter without an append flag
            // replaces the file's whole content on each sync.
            if (parent != null && (parent.exists() || parent.mkdirs())) {
                if (file.exists() || file.createNewFile()) {
                    FileWriter fileWriter = new FileWriter(file);
                    fileWriter.write(toPlistXml);
                    fileWriter.flush();
                    fileWriter.close();
                }
            }
            LogUtils.W("sync product info success.");
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.W("sync product info failed. see log. ");
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.W("sync product info failed. see log. ");
        }
    }

    /**
     * Builds a property-list XML document whose root array holds one dict per product. Each dict
     * has productName, purchased (always 0), productID, productDescription and productPrice.
     */
    private String toPlistXml(JSONArray products) throws JSONException {
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        builder.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" " +
                "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        builder.append("<plist version=\"1.0\">\n");
        builder.append("<array>\n");
        for (int i = 0; i < products.length(); i++) {
            JSONObject jsonObject = products.getJSONObject(i);
            String productName = jsonObject.getString("product_name");
            String description = jsonObject.getString("description");
            String productCode = jsonObject.getString("product_code");
            // The price is read as an int in cents. A missing or non-numeric field aborts the
            // whole conversion with JSONException.
            int price = jsonObject.getInt("price");
            builder.append("\t<dict>\n");
            builder.append("\t\t<key>productName</key>\n");
            builder.append("\t\t<string>");
            // Name and description are HTML-escaped so that markup characters cannot break the
            // XML. The product code below is appended as it is.
            builder.append(TextUtils.htmlEncode(productName));
            builder.append("</string>\n");
            builder.append("\t\t<key>purchased</key>\n");
            builder.append("\t\t<integer>");
            builder.append("0");
            builder.append("</integer>\n");
            builder.append("\t\t<key>productID</key>\n");
            builder.append("\t\t<string>");
            builder.append(productCode);
            builder.append("</string>\n");
            builder.append("\t\t<key>productDescription</key>\n");
            builder.append("\t\t<string>");
            builder.append(TextUtils.htmlEncode(description));
            builder.append("</string>\n");
            builder.append("\t\t<key>productPrice</key>\n");
            builder.append("\t\t<string>");
            // The pattern gives two decimals and at least one integer digit, so price 600 becomes
            // "6.00" and 5 becomes "0.05". Both follow the yuan sign and use the device locale's
            // decimal separator.
            DecimalFormat df = new DecimalFormat("0.00");
            builder.append("￥");
            builder.append(df.format(price / 100f));
            builder.append("</string>\n");
            builder.append("\t</dict>\n");
        }
        builder.append("</array>\n");
        builder.append("</plist>");
        return builder.toString();
    }

    /**
     * Posts the product code and order number. orders is null when called from pay, and is the
     * SDK's unfinished-order list when called from registerOrderResult. Each outcome reaches
     * callback exactly once: success, -6 for a non-zero rt or state, or -5 for a network,
     * request-building or parse failure.
     */
    private void queryOrder(final String productCode, final String order_no, final String orderStr, final String orderAmount, final List orders, final PayCallback callback) {
        try {
            LogUtils.D("query order");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device_id", "");
            jsonObject.put("channel", AppInfoUtils.getFenvabexChannel());
            jsonObject.put("bundle_id", AppInfoUtils.getAppPackageName());
            jsonObject.put("product_code", productCode);
            jsonObject.put("order_no", order_no);
            jsonObject.put("quantity", 1);

            HttpRequest request = new HttpRequest.ClientBuilder().addBodyParams(jsonObject.toString()).build();
            HttpUtils.getInstance().post("vivo_query", QUERY_ORDER_URL, request, new StringCallback() {
                @Override
                public void onFailure(Throwable throwable) {
                    // A network failure leaves the order stored, so a later registerOrderResult
                    // pass can query it again.
                    LogUtils.E("query order failed :" + throwable.toString());
                    callback.onPayError(-5, throwable.toString());
                }

                @Override
                public void onSuccess(String response) {
                    LogUtils.D("query order success :" + response);
                    // The order is removed as soon as the server answers at all, before the body
                    // is parsed. A non-zero state or an unreadable body still drops it from
                    // storage.
                    Set<String> storedOrders = new HashSet<>(SPUtils.getInstance().getStringSet(ORDER));
                    // Removal matches the whole stored JSON string, so orderStr must be exactly
                    // the text getOrder stored.
                    storedOrders.remove(orderStr);
                    SPUtils.getInstance().put(ORDER, storedOrders);

                    //其中有一个为null,则证明该订单为sdk主动发起的订单
                    try {
                        //获取queryurl中的订单状态
                        JSONObject result = new JSONObject(response);
                        // rt reports whether the query call itself succeeded, and state is the
                        // order's status. Only rt 0 together with state 0 counts as paid.
                        int rt = result.getInt("rt");
                        if (rt == 0) {
                            int orderState = result.getInt("state");
                            //下单登记成功且支付成功状态判断
                            if (orderState == 0) {
                                //监听回调的订单对象为该订单完成上报   true上报成功后从渠道侧移除订单    false上报后不移除订单
                                if (orders == null) {
                                    callback.onPaySuccess(productCode, orderAmount);
                                    // A null orders list means the call came from pay(), so this
                                    // single order is reported at once with false. Otherwise the
                                    // order number is appended to the handler's list before the
                                    // success callback, and process() reports the list as one
                                    // batch after the last query has answered.
                                    List list = new ArrayList();
                                    list.add(order_no);
                                    VivoUnionSDK.reportOrderComplete(list, false);
                                } else {
                                    orders.add(order_no);
                                    callback.onPaySuccess(productCode, orderAmount);
                                }
                            } else {
                                callback.onPayError(-6, "state = " + orderState);
                            }
                        } else {
                            callback.onPayError(-6, "rt = " + rt);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onPayError(-5, e.toString());
                    }

                }
            });
        } catch (JSONException e) {
            // This failure is reported synchronously, before queryOrder returns.
            // registerOrderResult's counting depends on that.
            e.printStackTrace();
            callback.onPayError(-5, e.toString());
        }
    }

    /**
     * orderJson is the order that getOrder stored (its response with productCode). A missing order_no,
     * a missing order object, or any missing field in it is reported as error -3.
     */
    public void pay(final Activity activity, String orderJson, final String productCode, final PayCallback callback) {
        // Records the entry into the product page before the order is parsed, so the event is sent
        // even when parsing fails.
        FenvabexTracking.trackThirdPlatformPayEvent("enter_product_details_page");
        try {
            final JSONObject storedOrder = new JSONObject(orderJson);
            final String order_no = storedOrder.getString("order_no");
            JSONObject order = storedOrder.getJSONObject("order");
            String appId = order.getString("appId");
            String productName = order.getString("productName");
            String productDesc = order.getString("productDesc");
            final String orderAmount = order.getString("orderAmount");
            String notifyUrl = order.getString("notifyUrl");
            String vivoSignature = order.getString("vivoSignature");

            VivoUnionSDK.payV2(
                    activity,
                    //在此处传入业务客户端下单后返回的订单参数
                    new VivoPayInfo.Builder()
                            //appId由服务端返回
                            .setAppId(appId)
                            .setProductName(productName)
                            .setProductDesc(productDesc)
                            //cpOrderNumber服务端下单时候传入，由服务端下单接口返回
                            .setCpOrderNo(order_no)
                            .setOrderAmount(orderAmount)
                            .setNotifyUrl(notifyUrl)
                            .setExtUid("")
                            //vivoSignature服务端下单后拿到的签名
                            .setVivoSignature(vivoSignature)
                            .build(),
                    new VivoPayCallback() {
                        @Override
                        public void onVivoPayResult(int code, OrderResultInfo orderResultInfo) {
                            // Any result code other than 0, -1, -2 or -3 matches no case, and no
                            // callback is made for it.
                            switch (code) {
                                case 0:
                                    //查单接口只是登记下单是否成功，而非支付状态。如希望确认用户是否真正支付成功，需商家再次查询支付状态。
                                    queryOrder(productCode, order_no, storedOrder.toString(), orderAmount, null, callback);
                                    break;
                                case -1:
                                    //支付过程中，用户主动退出支付。
                                    callback.onPayCancle();
                                    break;
                                case -3:
                                    callback.onPayError(code, "参数错误" + " code = " + code);
                                    break;
                                case -2:
                                    callback.onPayError(code, "其他错误" + " code = " + code);
                                    break;
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing order field ends here, before payV2 is called, and the stored order
            // stays in place.
            callback.onPayError(-3, e.toString());
        }

    }

    /**
     * Requests a server order for one unit of productCode. On rt 0 it stores the order and goes
     * straight to pay with the same callback; otherwise it reports -5.
     */
    public void getOrder(final Activity activity, final String productCode, final PayCallback callback) {
        try {
            JSONObject data = new JSONObject();
            data.put("device_id", "");
            data.put("channel", AppInfoUtils.getFenvabexChannel());
            data.put("bundle_id", AppInfoUtils.getAppPackageName());
            data.put("product_code", productCode);
            data.put("quantity", 1);

            HttpRequest request = new HttpRequest.ClientBuilder()
                    .addBodyParams(data.toString())
                    .build();

            HttpUtils.getInstance().post("vivo_pay", PAY_URL, request, new StringCallback() {
                @Override
                public void onFailure(Throwable throwable) {
                    LogUtils.E("vivo pay" + throwable.toString());

                    callback.onPayError(-5, throwable.toString());
                }

                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject data = new JSONObject(response);  //下单请求数据
                        // productCode is added before storing because registerOrderResult reads it
                        // back from the stored entry.
                        data.put("productCode", productCode);
                        int rt = data.getInt("rt");  //下单请求结果
                        if (rt == 0) {
                            //下单成功
                            // The new order is added to a copy of the stored set, and the copy is
                            // written back with put. The set returned by getStringSet is not
                            // changed in place.
                            Set<String> storedOrders = new HashSet<>(SPUtils.getInstance().getStringSet(ORDER));
                            // Storing happens before pay, so an order whose payment is interrupted
                            // stays recoverable.
                            storedOrders.add(data.toString());
                            SPUtils.getInstance().put(ORDER, storedOrders);
                            pay(activity, data.toString(), productCode, callback);
                        } else {
                            LogUtils.I("vivo pay error result code = " + rt);
                            //下单失败
                            callback.onPayError(-5, "error code :" + rt);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.I("vivo pay" + e.toString());
                        callback.onPayError(-5, e.toString());
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onPayError(-5, e.toString());
        }

    }


}
