/*
 * Sends string requests through a Volley RequestQueue and reports the body or a failure through
 * OnResponse. cartHandle builds one such POST for a cart action and toasts the server's msg field.
 */
package com.bravevel.libaozhushou.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bravevel.libaozhushou.bean.Product;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkUtils {

	public interface OnResponse {
		void onSuccess(String json);

		void onFail();
	}

	/**
	 * getParams returns param, so a POST sends it as form fields. setShouldCache(false) means no
	 * stored response is reused. Any error reaches onFail without details.
	 */
	public static void access(final String url, final Map<String, String> param, RequestQueue mQueue,
			final OnResponse onResponse, final int method) {
		StringRequest stringRequest = new StringRequest(method, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				onResponse.onSuccess(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onResponse.onFail();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return param;
			}
		};
		stringRequest.setShouldCache(false);
		mQueue.add(stringRequest);
	}

	/**
	 * flag is sent as action, number is always "0", and deviceid comes from Utils.getImei. A reply
	 * lacking a msg field is ignored, as is a failed request.
	 */
	public static void cartHandle(final String flag,Product product,String userid,final Context context,RequestQueue queue){
		Map<String,String>map = new HashMap<String,String>();
		map.put("userid", userid);
		map.put("goodsid", product.good_id);
		map.put("number", "0");
		map.put("action", flag);
		map.put("deviceid", Utils.getImei(context));
		NetworkUtils.access("http://www.giftshop.example/giftservice/CartHandle.ashx", map, queue, new OnResponse() {
			@Override
			public void onSuccess(String json) {
				try {
					JSONObject js = new JSONObject(json);
					Utils.toast(js.getString("msg"), context);
				} catch (Exception e) {
				}
			}
			@Override
			public void onFail() {
				
			}
		}, Request.Method.POST);
	}
}
