/*
 * Shows the user's shopping cart from the server, keeps a running count and total as the adapter
 * changes it, and submits the cart to open the order screen. cartList posts the stored user id,
 * rebuilds data as Product objects and passes it to setAdapter, whose listener recomputes the
 * summary from that same list and reports removals through cartHandle. cartSubmit serializes the
 * list with toJson and starts OrderActivity when the result is "success", otherwise it toasts the
 * server's message. The flag field keeps pull-to-refresh from starting a second cartList while one
 * is pending. initView opens the progress dialog before the first load, and that load's callbacks
 * close it.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.adapter.CardListAdapter;
import com.bravevel.libaozhushou.adapter.CardListAdapter.DataChangeListenter;
import com.bravevel.libaozhushou.bean.Product;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购物车
 * 
 */
public class ShopCartActivity extends Activity implements OnClickListener, OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView listview;
    private View layoutEmpty;
    private View layoutJs;
    private RequestQueue queue;
    /**
     * Replaced by a new list on each successful cartList; toJson reads whichever list is current.
     */
    private List<Product> data;
    /**
     * Set by onRefresh and cleared by either cartList callback.
     */
    private boolean flag;
    /**
     * Read once in initView; an empty string is sent when no user id is stored.
     */
    private String userId;
    private TextView txtDesc;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shop_cart);
        initView();
        cartList();
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initView() {
        // Opened here rather than in cartList, so a pull-to-refresh reload shows only the swipe
        // spinner; the callbacks still cancel this dialog.
        progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...", false);
        progressDialog.setCancelable(false);
        // 设置状态栏
        if (Utils.translucentStatus(this)) {
            // 改变标题高度，以适应状态栏
            View view = findViewById(R.id.layout_title);
            view.getLayoutParams().height = Utils.getActionBarSize(this) + Utils.getStatusHeight(this);
        }
        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.btn_jiesuan).setOnClickListener(this);
        userId = getSharedPreferences("user", MODE_PRIVATE).getString("userId", "");
        queue = Volley.newRequestQueue(this);
        txtDesc = (TextView) findViewById(R.id.txt_desc);
        layoutEmpty = findViewById(R.id.layout_empty);
        listview = (ListView) findViewById(R.id.listview);
        layoutJs = findViewById(R.id.layout_jiesuan);
        // 下拉刷新
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_back:
            finish();
            break;
        case R.id.btn_jiesuan:
            // 提交购物车
            cartSubmit();
            break;

        default:
            break;
        }
    }

    /**
     * 获取购物车列表
     */
    public void cartList() {
        // Shows the spinner for the first load as well, so both callbacks can hide it the same
        // way.
        refreshLayout.setRefreshing(true);
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", userId);
        NetworkUtils.access("http://www.giftshop.example/giftservice/CartList.ashx", map, queue,
                new NetworkUtils.OnResponse() {

            @Override
            public void onSuccess(String response) {
                // Cleared before parsing so a parse error cannot leave refresh blocked.
                flag = false;
                try {
                    // A fresh list each time, so products from an earlier load never mix with this
                    // one.
                    data = new ArrayList<Product>();
                    // Only a non-empty reply switches the list and checkout bar into view; an
                    // empty reply leaves the visibility as it was.
                    if (!"".equals(response)) {
                        layoutEmpty.setVisibility(View.GONE);
                        layoutJs.setVisibility(View.VISIBLE);
                        listview.setVisibility(View.VISIBLE);
                        JSONArray array = new JSONArray(response);
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject json = array.getJSONObject(i);
                            Product product = new Product();
                            product.good_id = json.getString("goodsid");
                            product.maxcount = json.getInt("maxcount");
                            product.nowcount = json.getInt("nowcount");
                            // The unit price is the line price divided by the server's number
                            // using integer division, taken before the quantity is capped: price
                            // 100 with number 3 gives 33.
                            product.number = json.getInt("number");
                            // 计算单价
                            product.danjia = json.getInt("price") / product.number;
                            // 处理数量
                            if (product.number >= product.nowcount) {
                                // Caps the quantity at nowcount: number 5 with nowcount 3 becomes
                                // 3.
                                product.number = product.nowcount;
                            }
                            product.title = json.getString("title");
                            product.thumb_home = json.getString("thumb");
                            data.add(product);
                        }
                    }
                } catch (Exception e) {
                }
                // 解析出错时也用这次的data，列表和结算提交的是同一份商品
                setAdapter(data);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                progressDialog.cancel();
            }

            @Override
            public void onFail() {
                flag = false;
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                progressDialog.cancel();
            }
        }, Request.Method.POST);
    }

    /**
     * The listener closes over the same list the adapter edits, so its totals reflect each change
     * the adapter makes.
     */
    private void setAdapter(final List<Product> data) {
        CardListAdapter adapter = new CardListAdapter(this, data);
        adapter.setDataChangeListenter(new DataChangeListenter() {
            @Override
            public void dataChange(Product product) {
                // 刷新数量与总价格
                if (data.size() != 0) {
                    // 计算总价
                    int price = 0;
                    // Sums unit price times quantity: 33 x 2 plus 10 x 1 gives 76.
                    for (int i = 0; i < data.size(); i++) {
                        int danjia = data.get(i).danjia;
                        price += danjia * data.get(i).number;
                    }
                    // The count shown is the number of distinct products, not the sum of
                    // quantities.
                    txtDesc.setText(Html.fromHtml("共<font color = #f55b56>" + data.size()
                            + "</font>件商品，合计<font color = #f55b56>" + price + "</font>元"));
                } else {
                    // Once the list becomes empty, the list and checkout bar are hidden and the
                    // empty layout shown.
                    listview.setVisibility(View.GONE);
                    layoutEmpty.setVisibility(View.VISIBLE);
                    layoutJs.setVisibility(View.GONE);
                }
                // A null product only refreshes the summary; a non-null one is also removed on the
                // server.
                if (product != null) {
                    // 通知服务器移除该商品
                    cartHandle("remove", product);
                }
            }
        });
        listview.setAdapter(adapter);
        // Passing null asks for a summary refresh with no product, so the listener's removal call
        // is skipped.
        adapter.notifyDataSetChanged(null);
    }

    /**
     * 购物车操作
     * 
     * @param flag
     *            操作类型（action）
     */
    public void cartHandle(String flag, Product product) {
        // Sends the action together with the product id and a number of 0; the server's msg is
        // toasted and any parse error is ignored.
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", userId);
        map.put("goodsid", product.good_id);
        map.put("number", "0");
        map.put("action", flag);
        map.put("deviceid", Utils.getImei(this));
        NetworkUtils.access("http://www.giftshop.example/giftservice/CartHandle.ashx", map, queue,
                new NetworkUtils.OnResponse() {

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    Utils.toast(json.getString("msg"), ShopCartActivity.this);
                } catch (Exception e) {
                }
            }

            @Override
            public void onFail() {

            }
        }, Request.Method.POST);
    }

    @Override
    public void onRefresh() {
        // Ignored while a load is pending; cartList replaces the whole list rather than appending.
        if (!flag) {
            flag = true;
            cartList();
        }
    }

    /**
     * Builds the cartdata payload by hand, skipping products whose quantity is 0: products 12 with
     * 2 and 15 with 0 give {"cartdata":[{"goodsid":12,"number":2}]}.
     */
    private String toJson() {
        StringBuilder string = new StringBuilder();
        string.append("{\"cartdata\":[");
        for (Product product : data) {
            if (product.number > 0) {
                // The goods id is written without quotes, so it appears as a JSON number only when
                // the id string is numeric.
                string.append("{\"goodsid\":" + product.good_id + ",\"number\":" + product.number + "},");
            }
        }
        // 去掉末尾多余的逗号
        if (string.charAt(string.length() - 1) == ',') {
            // Only a trailing comma is removed; with no products included the last character is
            // '[' and the result is {"cartdata":[]}.
            string.delete(string.length() - 1, string.length());
        }
        string.append("]}");
        Log.i("wo", string.toString());
        return string.toString();
    }

    private void cartSubmit() {
        progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...", false);
        progressDialog.setCancelable(false);
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", userId);
        map.put("deviceid", Utils.getImei(this));
        // Sends the current quantities, including any the adapter changed since the list was
        // loaded.
        map.put("jsondata", toJson());
        NetworkUtils.access("http://www.giftshop.example/giftservice/CartSubmit.ashx", map, queue,
                new NetworkUtils.OnResponse() {

            @Override
            public void onSuccess(String response) {
                progressDialog.cancel();
                try {
                    JSONObject json = new JSONObject(response);
                    // Any result other than "success" shows the server's msg; an unparsable reply
                    // is ignored after the dialog closes.
                    if ("success".equals(json.getString("result"))) {
                        startActivity(new Intent(ShopCartActivity.this, OrderActivity.class));
                    } else {
                        Utils.toast(json.getString("msg"), ShopCartActivity.this);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFail() {
                progressDialog.cancel();
            }
        }, Request.Method.POST);
    }

}
