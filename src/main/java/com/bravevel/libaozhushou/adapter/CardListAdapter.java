/*
 * Shows a cart of Product objects whose quantity can be changed with plus, minus, a typed value,
 * or a toggle that sets it to all remaining entries. Each item can also be deleted after
 * confirming in a dialog. Each row's buttons carry Object[] tags that onClick reads to find the
 * position, the quantity field and the product, and it changes the product's number and bw fields
 * in place. Quantity edits reach the optional DataChangeListenter through the text watcher with
 * null. Confirmed deletions pass it the removed Product.
 */
package com.bravevel.libaozhushou.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravevel.libaozhushou.R;
import com.bravevel.libaozhushou.bean.Product;
import com.bravevel.libaozhushou.utils.ImageLoader;

import java.util.List;

public class CardListAdapter extends BaseAdapter implements View.OnClickListener{
	
	private Context context;
	private List<Product> data;
	/**
	 * Product picked for deletion, held between the delete click that opens the dialog and the
	 * confirm click that removes it.
	 */
	private Product removeProduct;
	private ImageLoader imageLoader;
	/**
	 * Confirmation dialog built once in the constructor and shared by all rows; this adapter also
	 * listens to its cancel and confirm buttons.
	 */
	private Dialog dialog;

	public CardListAdapter(Context context, List<Product> data) {
		super();
		this.context = context;
		this.data = data;
		imageLoader = ImageLoader.getInstance();
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_tick,null);	
		dialog = new Dialog(context,R.style.mydialog);
		dialog.setContentView(view);
		view.findViewById(R.id.txt_cancle).setOnClickListener(this);
		view.findViewById(R.id.txt_comfirn).setOnClickListener(this);
		
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder hodler;
		if (convertView == null) {
			hodler = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_shopping, null);
			hodler.imageShow = (ImageView) convertView.findViewById(R.id.image_show);
			hodler.imageBw = (ImageView) convertView.findViewById(R.id.image_bw);
			hodler.txtDelete = (TextView) convertView.findViewById(R.id.txt_delete);
			hodler.txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
			hodler.txtJian = (TextView) convertView.findViewById(R.id.txt_jian);
			hodler.txtJia = (TextView) convertView.findViewById(R.id.txt_jia);
			hodler.editNum = (EditText) convertView.findViewById(R.id.edit_num);
			hodler.txtNow = (TextView) convertView.findViewById(R.id.txt_now);
			hodler.txtTotal = (TextView) convertView.findViewById(R.id.txt_total);
			hodler.txtDesc = (TextView) convertView.findViewById(R.id.txt_desc);
			convertView.setTag(hodler);
		}else {
			hodler = (ViewHolder) convertView.getTag();
		}
		Product product = data.get(position);
		hodler.imageShow.setTag(position+"imageview");
		imageLoader.loadAbsListViewImage(product.thumb_home, parent, position+"imageview", hodler.imageShow,2);
		hodler.txtTitle.setText(product.title);
		//因为设置edittext之前要先调用removeTextchangedListener所以edittext应该预先存放在hodler里
		hodler.editNum.removeTextChangedListener((MyTextWatcher) hodler.editNum.getTag());
		hodler.editNum.setText(product.number+"");
		//添加上新的
		MyTextWatcher myTextWatcher = new MyTextWatcher(product,hodler.editNum);
		// The watcher is kept as the field's tag so the next bind of this recycled row can find
		// and remove it.
		hodler.editNum.setTag(myTextWatcher);
		hodler.editNum.addTextChangedListener(myTextWatcher);
		hodler.txtNow.setText("剩余："+product.nowcount+ "人次");
		hodler.txtTotal.setText("总需："+product.maxcount+"人次");
		// Index 0 holds the action code (0 plus, 1 minus, 2 delete) and index 1 the row position;
		// plus and minus also carry the quantity field for onClick's last branch.
		Object[] objadd = {0,position,hodler.editNum};
		Object[] objminus = {1,position,hodler.editNum};
		Object[] objdelete = {2,position};
		hodler.txtDelete.setTag(objdelete);
		hodler.txtDelete.setOnClickListener(this);
		hodler.txtJia.setTag(objadd);
		hodler.txtJia.setOnClickListener(this);
		hodler.txtJian.setTag(objminus);
		hodler.txtJian.setOnClickListener(this);
		hodler.imageBw.setOnClickListener(this);
		// Toggle tag: description view, a marker that is non-null exactly when bw is on, the
		// product and the quantity field. Index 1 is set from product.bw here so onClick starts
		// from the bound state.
		Object[] obj = {hodler.txtDesc,null,product,hodler.editNum};
		//先看选中状态,然后再判断点击状态
		if (product.bw) {
			obj[1] = "flag";
			hodler.imageBw.setImageResource(R.drawable.btn_shopping_cart_all_press);
			hodler.txtDesc.setText("购买人次已改为包尾人次！");
			hodler.txtDesc.setTextColor(0xFFF55B56);
		}else {
				hodler.imageBw.setImageResource(R.drawable.btn_shopping_cart_all_normal);
				hodler.txtDesc.setText("奖品最新一期火热进行中！");
				hodler.txtDesc.setTextColor(0xFF999999);
		}
		hodler.imageBw.setTag(obj);
		return convertView;
	}
	
	public void setDataChangeListenter(DataChangeListenter dataChangeListenter) {
		this.dataChangeListenter = dataChangeListenter;
	}
	
	@Override
	public void onClick(View v) {
		//点击了取消按钮
		if (v.getId() == R.id.txt_cancle) {
			dialog.cancel();
		}else if (v.getId() == R.id.txt_comfirn) {
			// List.remove(Object) drops the first element equal to removeProduct from the shared
			// list.
			data.remove(removeProduct);
			dialog.cancel();
			this.notifyDataSetChanged(removeProduct);
			//因为需要传递已删除的item
		}else if (v.getId() == R.id.image_bw) {
			Object[] obj = (Object[]) v.getTag();
			TextView textView = (TextView) obj[0];
			Product product = (Product) obj[2];
			EditText editText = (EditText) obj[3];
			// A null marker means bw is off, so this click turns it on and sets the quantity to
			// nowcount, all remaining entries.
			if (obj[1] == null) {
				((ImageView)v).setImageResource(R.drawable.btn_shopping_cart_all_press);
				obj[1] = "flag";
				textView.setText("购买人次已改为包尾人次！");
				textView.setTextColor(0xFFF55B56);
				//改变product对象的number
				product.number = product.nowcount;
				product.bw = true;
				// setText fires the row's MyTextWatcher, which re-checks the value and notifies
				// the listener.
				editText.setText(product.number+"");
			}else {
				((ImageView)v).setImageResource(R.drawable.btn_shopping_cart_all_normal);
				obj[1] = null;
				textView.setText("奖品最新一期火热进行中！");
				textView.setTextColor(0xFF999999);
				//改变product对象的number
				product.number = product.nowcount < 5 ? product.nowcount : 5;
				product.bw = false;
				editText.setText(product.number+"");
			}
		}else {
			Object[] tag = (Object[]) v.getTag();
			//拿出该位置的实体
			Product product = data.get((int) tag[1]);
			if ((int)tag[0]==0) {
				//点击了加号
				EditText editText = (EditText) tag[2];
				// Plus stops at nowcount: with nowcount 4 and number 4 the click changes nothing
				// and leaves the field as it is.
				if (product.number < product.nowcount) {
					product.number ++;
					editText.setText(product.number+"");
				}
			}else if ((int)tag[0] == 1) {
				//点击了减号
				EditText editText = (EditText) tag[2];
				// Minus never goes below 1, but the field is rewritten either way, which still
				// runs the text watcher.
				if (product.number > 1) {
					product.number --;
				}
				editText.setText(product.number+"");
			}else if ((int)tag[0] == 2) {
				//点击了删除
				removeProduct = product;
				dialog.show();	
			}
		}
	}
	
	private DataChangeListenter dataChangeListenter;
	
	public interface DataChangeListenter{
		public void dataChange(Product product);
	}

	/**
	 * Rebinds the list first, then hands removePro to the listener; the text watcher calls the
	 * listener directly with null instead.
	 */
	public void notifyDataSetChanged(Product removePro) {
		super.notifyDataSetChanged();
		//数据变化后立即通知监听器
		if (dataChangeListenter != null) {
			dataChangeListenter.dataChange(removePro);
		}
		
	}

	class ViewHolder{
		public ImageView imageShow;
		public ImageView imageBw;
		public TextView txtDelete;
		public TextView txtTitle;
		public TextView txtJian;
		public EditText editNum;
		public TextView txtJia;
		public TextView txtNow;
		public TextView txtTotal;
		public TextView txtDesc;
	}
	
	/**
	 * Keeps one row's quantity field and its product in step, clamping typed values to the range 1
	 * to nowcount.
	 */
	class MyTextWatcher implements TextWatcher{
		
		private Product product;
		private EditText editNum;
		
		
		public MyTextWatcher(Product product, EditText editNum) {
			this.product = product;
			this.editNum = editNum;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// An empty field is ignored, so the product keeps its previous number while the user
			// clears and retypes.
			if (!"".equals(s.toString())) {
				int num = Integer.parseInt(s.toString());
				// With nowcount 10: typing 25 stores 10 and rewrites the field, 7 is stored as is,
				// 0 becomes 1. Each rewriting setText runs this method again, which then finds an
				// in-range value.
				if (num > product.nowcount) {
					product.number = product.nowcount;
					editNum.setText(product.nowcount+"");
				}else if (num > 0) {
					product.number = num;
				}else {
					product.number = 1;
					editNum.setText("1");
				}
				// Quantity changes are reported with null, unlike deletions, which pass the
				// removed product.
				if (dataChangeListenter != null) {
					dataChangeListenter.dataChange(null);
				}
			}
		}

	}

}
