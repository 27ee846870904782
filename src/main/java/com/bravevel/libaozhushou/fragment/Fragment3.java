/*
 * Shows the user's invitation figures and lets them pick, copy or share one of four invitation
 * texts. On creation the view is set up and a POST request with the user id fetches totals, four
 * share texts, a title and a link. On success these fill the labels, the first text is selected,
 * and a QR image of the link is drawn into a dialog built in initView. The four tabs swap the text
 * in txtDesc, which the copy and share buttons then read.
 */
package com.bravevel.libaozhushou.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.bravevel.libaozhushou.HyRecordActivity;
import com.bravevel.libaozhushou.MainActivity;
import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.utils.GenerateQRCode;
import com.bravevel.libaozhushou.utils.NetworkUtils;
import com.bravevel.libaozhushou.utils.Utils;
import com.bravevel.libaozhushou.utils.YoumengShare;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Fragment3 extends Fragment implements View.OnClickListener
{
	private ImageView imageYqhy;
	private TextView ly1;
	private TextView ly2;
	private TextView ly3;
	private TextView ly4;
	private MainActivity activity;
	/**
	 * Four share texts from the server, one per tab ly1 to ly4; all null until the response
	 * arrives.
	 */
	private String[] ljys = new String[4];
	private TextView txtDesc, txtLjyq, txtYqrs, txtWcrw, txtWwcrw;
	private ImageView imageQr;
	private Dialog qrDialog;
	private ClipboardManager cmb;
	/**
	 * Share title and link from the server, used by the share button; the link is also encoded
	 * into the QR image.
	 */
	private String title, url;
	private ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_fragment3, container, false);
		
		initView(layout);
		
		userSpreadInfo();
		
		return layout;
	}
	
	private void initView(View layout)
	{
		activity = (MainActivity) getActivity();
		
		progressDialog = ProgressDialog.show(activity, null, "正在加载，请稍等...", false);
		// Cancelable because the success path is the only one that closes it.
		progressDialog.setCancelable(true);
		
		if (Utils.translucentStatus(activity))
		{
			layout.findViewById(R.id.layout_title).getLayoutParams().height = Utils.getActionBarSize(activity) + Utils.getStatusHeight(activity);
		}
		
		imageYqhy = (ImageView) layout.findViewById(R.id.image_yqhy);
		
		// Same width-filling scaling as the banner: height = screenWidth / (width / height).
		Bitmap yqhyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.yqhy);
		float bi = (float) yqhyBitmap.getWidth() / (float) yqhyBitmap.getHeight();
		int screenWidth = Utils.getScreenWidth(activity);
		imageYqhy.getLayoutParams().height = (int) ((float) screenWidth / bi);
		imageYqhy.setImageBitmap(yqhyBitmap);
		
		ly1 = (TextView) layout.findViewById(R.id.ly1);
		ly2 = (TextView) layout.findViewById(R.id.ly2);
		ly3 = (TextView) layout.findViewById(R.id.ly3);
		ly4 = (TextView) layout.findViewById(R.id.ly4);
		
		ly1.setOnClickListener(this);
		ly2.setOnClickListener(this);
		ly3.setOnClickListener(this);
		ly4.setOnClickListener(this);
		
		txtLjyq = (TextView) layout.findViewById(R.id.txt_ljyq);
		txtYqrs = (TextView) layout.findViewById(R.id.txt_yqrs);
		txtWcrw = (TextView) layout.findViewById(R.id.txt_wcrw);
		txtWwcrw = (TextView) layout.findViewById(R.id.txt_wwcrw);
		
		txtDesc = (TextView) layout.findViewById(R.id.txt_desc);
		
		// The QR layout is inflated once without a parent and kept in qrDialog, so userSpreadInfo
		// can fill the image later and btn_qr only has to show the dialog.
		View layoutQr = activity.getLayoutInflater().inflate(R.layout.dialog_qr, null);
		imageQr = (ImageView) layoutQr.findViewById(R.id.image_qr);
		
		layout.findViewById(R.id.btn_qr).setOnClickListener(this);
		layout.findViewById(R.id.btn_cp).setOnClickListener(this);
		layout.findViewById(R.id.btn_share).setOnClickListener(this);
		
		qrDialog = new Dialog(activity, R.style.mydialog);
		qrDialog.setContentView(layoutQr);
		
		cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		
		layout.findViewById(R.id.layout_f).setOnClickListener(this);
		layout.findViewById(R.id.layout_nf).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Both record entries open the same activity and differ only in the type extra, 0 or
			// 1.
			case R.id.layout_f:
				Intent intent1 = new Intent(activity, HyRecordActivity.class);
				intent1.putExtra("type", 0);
				startActivity(intent1);
				
				break;
			case R.id.layout_nf:
				
				Intent intent2 = new Intent(activity, HyRecordActivity.class);
				intent2.putExtra("type", 1);
				startActivity(intent2);
				
				break;
			case R.id.ly1:
				// Highlights the tapped tab and shows its matching share text.
				cleanClick((TextView) v);
				txtDesc.setText(ljys[0]);
				
				break;
			case R.id.ly2:
				cleanClick((TextView) v);
				txtDesc.setText(ljys[1]);
				
				break;
			case R.id.ly3:
				cleanClick((TextView) v);
				txtDesc.setText(ljys[2]);
				
				break;
			case R.id.ly4:
				cleanClick((TextView) v);
				txtDesc.setText(ljys[3]);
				
				break;
			case R.id.btn_cp:
				String content = txtDesc.getText().toString().trim();
				
				// An empty trimmed text is not copied, and no toast is shown.
				if (!"".equals(content))
				{
					cmb.setText(content);
					Utils.toast("复制成功", activity);
				}
				
				break;
			case R.id.btn_qr:
				qrDialog.show();
				
				break;
			case R.id.btn_share:
				// Shares the link with the text currently in txtDesc, so the selected tab decides
				// the message.
				YoumengShare.configPlatforms(url, txtDesc.getText().toString().trim(), title, activity);
				YoumengShare.mController.openShare(activity, new SocializeListeners.SnsPostListener()
				{
					@Override
					public void onStart()
					{
					}
					
					@Override
					public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2)
					{
					}
				});
				
				break;
		}
	}
	
	/**
	 * Resets all four tabs to the unselected colours, then gives txt the white background and blue
	 * text, so only the passed tab looks selected.
	 */
	private void cleanClick(TextView txt)
	{
		ly1.setTextColor(0xff666666);
		ly2.setTextColor(0xff666666);
		ly3.setTextColor(0xff666666);
		ly4.setTextColor(0xff666666);
		ly1.setBackgroundColor(0xffeeeeee);
		ly2.setBackgroundColor(0xffeeeeee);
		ly3.setBackgroundColor(0xffeeeeee);
		ly4.setBackgroundColor(0xffeeeeee);
		
		txt.setBackgroundColor(0xffffffff);
		txt.setTextColor(0xff16a4f3);
	}
	
	private void userSpreadInfo()
	{
		Map<String, String> param = new HashMap<String, String>();
		// The id comes from MainActivity.getUserId_2 and is sent as the userid field.
		param.put("userid", activity.getUserId_2());
		
		NetworkUtils.access("http://www.appserver.example/giftservice/UserSpreadInfo.ashx", param, activity.getQueue(), new NetworkUtils.OnResponse()
		{
			@Override
			public void onSuccess(String arg0)
			{
				try
				{
					JSONObject jsonObject = new JSONObject(arg0);
					
					// Fields are read only when result is success. A missing key makes getString
					// throw, and the empty catch then leaves the remaining fields unset.
					if ("success".equals(jsonObject.getString("result")))
					{
						txtLjyq.setText(jsonObject.getString("spreadscore") + "元");
						txtYqrs.setText(jsonObject.getString("spreadcount") + "人");
						txtWcrw.setText(jsonObject.getString("finishcount") + "人");
						txtWwcrw.setText(jsonObject.getString("nofinishcount") + "人");
						
						ljys[0] = jsonObject.getString("share_content1");
						ljys[1] = jsonObject.getString("share_content2");
						ljys[2] = jsonObject.getString("share_content3");
						ljys[3] = jsonObject.getString("share_content4");
						txtDesc.setText(ljys[0]);
						
						title = jsonObject.getString("share_title");
						url = jsonObject.getString("share_link");
						
						// The QR image is drawn 200 dp square, converted to pixels.
						GenerateQRCode.createImage(url, imageQr, Utils.dip2px(activity, 200), Utils.dip2px(activity, 200));
					}
				}
				catch (Exception e)
				{
					
				}
				
				// Runs after the try whether parsing worked or not. onFail leaves the dialog open,
				// though the user can cancel it.
				progressDialog.cancel();
			}
			
			@Override
			public void onFail()
			{
				
			}
		}, Request.Method.POST);
	}
}
