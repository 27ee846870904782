/*
 * Shows a paged list of showcase entries fetched from the server, ten per page, with
 * pull-to-refresh and loading of the next page when the list is scrolled to its last row. showList
 * posts the page index, parses the JSON reply into string maps appended to the shared data list,
 * and binds or refreshes an SdAdapter over that list. stopRefresh then clears the busy flag, the
 * refresh spinner and the progress dialog. onRefresh and onScrollStateChanged each check and set
 * flag before calling showList, so those paths never start a second request while one is pending.
 * Tapping a row shows that entry's first picture from the local image cache in a dialog sized to
 * the screen.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravevel.libaozhushou.adapter.SdAdapter;
import com.bravevel.libaozhushou.utils.MyApp;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.Utils;
import com.bravevel.libaozhushou.utils.passwordMD5;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 晒单
 */
public class SdActivity extends Activity implements OnClickListener, OnRefreshListener, OnScrollListener,
        OnItemClickListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView listview;
    private View empty;
    /**
     * Next page to request, starting at 1; it is raised only after a reply parses far enough to
     * read pagecount, and reset to 1 on refresh.
     */
    private int pageInder = 1;
    /**
     * Total page count reported by the server, compared with pageInder to decide whether another
     * page exists.
     */
    private int pageCount;
    private RequestQueue queue;
    /**
     * True while a refresh or next-page load is pending; stopRefresh clears it on both success and
     * failure.
     */
    private boolean flag;
    private SharedPreferences preferences;
    /**
     * One map per entry, accumulated across pages; the adapter shows this same list, so it is
     * cleared in place rather than replaced.
     */
    private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    private ProgressDialog progressDialog;
    /**
     * Reused for every row tap; only the image and its size change between showings.
     */
    private Dialog spDialog;
    private ImageView imageSp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sd);
        initView();
        showList();
    }

    private void initView() {
        // 返回
        findViewById(R.id.image_back).setOnClickListener(this);
        // 设置状态栏
        if (Utils.translucentStatus(this)) {
            // 改变标题高度，以适应状态栏
            View view = findViewById(R.id.layout_title);
            view.getLayoutParams().height = Utils.getActionBarSize(this) + Utils.getStatusHeight(this);
        }
        // 下拉刷新
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(this);
        listview = (ListView) findViewById(R.id.listview);
        listview.setOnItemClickListener(this);
        listview.setOnScrollListener(this);
        queue = Volley.newRequestQueue(this);
        preferences = getSharedPreferences("user", MODE_PRIVATE);
        empty = findViewById(R.id.empty);
        // 图片弹窗
        View spView = getLayoutInflater().inflate(R.layout.dialog_showpic, null);
        imageSp = (ImageView) spView.findViewById(R.id.image_pic);
        spDialog = new Dialog(this, R.style.mydialog);
        spDialog.setContentView(spView);

    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * Asks for page pageInder with a page size of 10 and appends the parsed rows to data rather
     * than replacing it.
     */
    private void showList() {
        progressDialog = ProgressDialog.show(this, null, "正在加载，请稍等...", false);
        progressDialog.setCancelable(false);
        Map<String, String> map = new HashMap<String, String>();
        map.put("pageindex", pageInder + "");
        map.put("pagesize", "10");

        NetworkUtils.access("http://www.giftshop.example/giftservice/ShowList.ashx", map, queue,
                new NetworkUtils.OnResponse() {
            @Override
            public void onSuccess(String response) {
                try {
                    // An empty reply adds nothing, but the empty-view check and stopRefresh below
                    // still run.
                    if (!"".equals(response)) {
                        JSONObject obj = new JSONObject(response);
                        pageCount = obj.getInt("pagecount");
                        // Raised right after pagecount is read, so a later parse error still moves
                        // on to the next page.
                        pageInder++;
                        JSONArray array = obj.getJSONArray("data");
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject object = array.getJSONObject(i);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("showid", object.getString("showid"));
                            map.put("goodsid", object.getString("goodsid"));
                            map.put("photo", object.getString("photo"));
                            map.put("username", object.getString("username"));
                            map.put("createtime", object.getString("createtime"));
                            // 处理图片组内容数据
                            String pics = "";
                            // optJSONArray returns null when picdata is absent, leaving pics
                            // empty; otherwise each picture is followed by a comma, e.g.
                            // "a.jpg,b.jpg,".
                            JSONArray picdata = object.optJSONArray("picdata");
                            if (picdata != null) {
                                int piclength = picdata.length();
                                for (int j = 0; j < piclength; j++) {
                                    pics += picdata.getJSONObject(j).getString("picture") + ",";
                                }
                            }
                            map.put("pics", pics);
                            data.add(map);
                        }
                        // The first successful page creates the adapter; later pages only notify
                        // it, since it already holds the data list.
                        SdAdapter adapter = (SdAdapter) listview.getAdapter();
                        if (adapter == null) {
                            listview.setAdapter(new SdAdapter(data, SdActivity.this));
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    // Rows added before the failing object stay in data, so the list is refreshed
                    // to show them.
                    SdAdapter adapter = (SdAdapter) listview.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    Utils.toast("加载失败，请稍后再试", SdActivity.this);
                }
                // Decided from the accumulated list, so a failing later page keeps earlier rows
                // and hides the empty view.
                if (data.size() == 0) {
                    empty.setVisibility(View.VISIBLE);
                } else {
                    empty.setVisibility(View.GONE);
                }
                stopRefresh();
            }

            @Override
            public void onFail() {
                stopRefresh();
            }
        }, Request.Method.POST);

    }

    /**
     * 停止刷新
     */
    private void stopRefresh() {
        flag = false;
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        // Also closes the dialog opened by showList, so each load must end here through onSuccess
        // or onFail.
        progressDialog.cancel();
    }

    @Override
    public void onRefresh() {
        // Skipped while a load is pending; otherwise the list is emptied and reloaded from page 1.
        if (!flag) {
            flag = true;
            pageInder = 1;
            data.clear();
            SdAdapter adapter = (SdAdapter) listview.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            showList();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when scrolling stops with the last row visible and pageCount >=
        // pageInder; with pageCount 3, after page 3 pageInder is 4 and loading stops.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && listview.getLastVisiblePosition() == listview.getCount() - 1) {
            // 滚动到底部处理
            if (!flag && pageCount >= pageInder) {
                flag = true;
                showList();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Takes the text before the first comma of pics, i.e. the entry's first picture.
        String pic = data.get(position).get("pics").split(",")[0];
        // 获取图片MD5名称
        File file = new File(MyApp.imageFile, passwordMD5.pwdMD5(pic));
        String filePath = file.getAbsolutePath();
        // The cached file is named by the hash of the picture string; decodeFile gives null when
        // nothing is cached there, and the tap is then ignored.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            return;
        }
        // 设置图片大小，宽度为屏幕的80%,且为整数
        int width = (int) (Utils.getScreenWidth(this) * 0.8);
        // Keeps the picture's aspect ratio: on a 1080-pixel-wide screen width is 864, and a
        // 400x300 bitmap gives 864 / 1.333 = 648.
        int height = (int) (width / ((float) bitmap.getWidth() / bitmap.getHeight()));
        imageSp.getLayoutParams().width = width;
        imageSp.getLayoutParams().height = height;
        imageSp.setImageBitmap(bitmap);
        spDialog.show();
    }

}
