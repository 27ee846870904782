/*
 * Shows a help image scaled to the full screen width at its own aspect ratio. A button checks
 * whether the app with package com.tencent.mm is installed; if it is, the button copies a fixed
 * account name to the clipboard and calls Utils.toWeixin, and if not it only shows a toast.
 */
package com.bravevel.libaozhushou;

import android.app.Activity;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.bravevel.libaozhushou.utils.Utils;

/**
 * 查看兑换问题界面 
 *
 */
public class DhwtActivity extends Activity implements OnClickListener {

	private ClipboardManager cmb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dhwt);
		initView();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

	private void initView() {
		
		if (Utils.translucentStatus(this)) {
			findViewById(R.id.layout_title).getLayoutParams().height = Utils.getActionBarSize(this) + Utils.getStatusHeight(this);
		}
		
		ImageView image = (ImageView) findViewById(R.id.image);
		Bitmap zfbwtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zfbwt);
		// Width-to-height ratio: dividing the screen width by it gives the matching height. For
		// example, a 1080×540 bitmap gives 2.0, so a 720-pixel-wide screen gets a 360-pixel-tall
		// view.
		float times = (float) zfbwtBitmap.getWidth()/(float) zfbwtBitmap.getHeight();
		int screenWidth = Utils.getScreenWidth(this);
		image.getLayoutParams().height = (int) (screenWidth/times);
		image.setImageBitmap(zfbwtBitmap);
		
		cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		
		findViewById(R.id.btn_qq).setOnClickListener(this);
		findViewById(R.id.image_back).setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			this.finish();
			break;
		case R.id.btn_qq:
			// Nothing is copied and no app is opened unless the package is found; the return in
			// the else branch ends the method just as the break would.
			boolean isIntalled = Utils.isIntalledApp(this, "com.tencent.mm");
			if(isIntalled) {
				// The success toast is shown before the text is actually placed on the clipboard.
				Utils.toast("微信公众号已经复制成功", this);
				cmb.setText("sample_account");
				Utils.toWeixin(this);
			}else {// 提示未安装微信
				Utils.toast("未安装微信", this);
				return;
			}
			break;
		}
	}

}
