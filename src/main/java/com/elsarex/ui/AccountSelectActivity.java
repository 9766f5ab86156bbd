/*
 * Lists two groups of cards taken from SantelApplication.cardconfigs and routes taps to account
 * setup screens. onCreate writes each group's card names into a label. It then starts a worker
 * thread that downloads one picture per card with getHttpBitmap and posts each bitmap to a Handler
 * on the main thread, which places it in image slot 1 to 6 by message number. onClick sends the
 * first group's cards to OnecardSettingsActivity and the second group's two cards to
 * AccountSettingsActivity, passing account_type "pro" or "zfz".
 */
package com.elsarex.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsarex.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AccountSelectActivity extends Activity implements View.OnClickListener {
	private RelativeLayout onecardAccount;
	private RelativeLayout proAccount;
	private RelativeLayout zfzAccount;

	/**
	 * Slots 1 to 6 receive downloaded card pictures through the handler in onCreate; slots 7 and 8
	 * are hidden there.
	 */
	private ImageView image1 = null;
	private ImageView image2 = null;
	private ImageView image3 = null;
	private ImageView image4 = null;
	private ImageView image5 = null;
	private ImageView image6 = null;
	private ImageView image7 = null;
	private ImageView image8 = null;

	private RelativeLayout btBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.santel_account_selector);

		onecardAccount = (RelativeLayout) findViewById(R.id.layout_stc);
		onecardAccount.setOnClickListener(this);

		proAccount = (RelativeLayout) findViewById(R.id.layout_ab);
		proAccount.setOnClickListener(this);

		zfzAccount = (RelativeLayout) findViewById(R.id.layout_050);
		zfzAccount.setOnClickListener(this);

		TextView susTxt = (TextView) findViewById(R.id.lbl_santel_introduction);
		TextView sugTxt = (TextView) findViewById(R.id.lbl_latest_notification);
		TextView versionTxt = (TextView) findViewById(R.id.lbl_version_info);

		// Joins the names of the first config's cards with "、", so names A, B, C give "A、B、C" and
		// an empty card list leaves the label empty; the second loop does the same for config 1,
		// so cardconfigs needs at least two entries.
		String strSus = "";
		for (int i = 0; i < SantelApplication.cardconfigs.get(0).cards.size(); i++) {
			if (i == 0)
				strSus = SantelApplication.cardconfigs.get(0).cards.get(i).name;
			else
				strSus = strSus + "、" + SantelApplication.cardconfigs.get(0).cards.get(i).name;
		}
		susTxt.setText(strSus);

		String strSug = "";
		for (int i = 0; i < SantelApplication.cardconfigs.get(1).cards.size(); i++) {
			if (i == 0)
				strSug = SantelApplication.cardconfigs.get(1).cards.get(i).name;
			else
				strSug = strSug + "、" + SantelApplication.cardconfigs.get(1).cards.get(i).name;
		}
		sugTxt.setText(strSug);

		image1 = (ImageView) findViewById(R.id.image1);
		image2 = (ImageView) findViewById(R.id.image2);
		image3 = (ImageView) findViewById(R.id.image3);
		image4 = (ImageView) findViewById(R.id.image4);
		image5 = (ImageView) findViewById(R.id.image5);
		image6 = (ImageView) findViewById(R.id.image6);
		image7 = (ImageView) findViewById(R.id.image7);
		image8 = (ImageView) findViewById(R.id.image8);

		btBack = (RelativeLayout) findViewById(R.id.bt_back);
		btBack.setOnClickListener(this);

		// Created on the main thread inside onCreate, so handleMessage runs there and may touch
		// the views; msg.what picks slot 1 to 6, other values are ignored, and msg.obj is the
		// bitmap, which is null when its download failed.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						image1.setImageBitmap((Bitmap)msg.obj);
						break;
					case 2:
						image2.setImageBitmap((Bitmap)msg.obj);
						break;
					case 3:
						image3.setImageBitmap((Bitmap)msg.obj);
						break;
					case 4:
						image4.setImageBitmap((Bitmap)msg.obj);
						break;
					case 5:
						image5.setImageBitmap((Bitmap)msg.obj);
						break;
					case 6:
						image6.setImageBitmap((Bitmap)msg.obj);
						break;
				}
			}
		};

		// Network reads run off the main thread, one after another, and each result is posted as
		// soon as it arrives. Config 0 must hold at least four cards and config 1 at least two,
		// each with a first pic, or get() throws inside this thread and the remaining slots stay
		// empty.
		new Thread() {
			public void run() {
				Message msg1 = new Message();
				msg1.what = 1;
				msg1.obj = getHttpBitmap(SantelApplication.cardconfigs.get(0).cards.get(0).pics.get(0).src);
				handler.sendMessage(msg1);

				Message msg2 = new Message();
				msg2.what = 2;
				msg2.obj = getHttpBitmap(SantelApplication.cardconfigs.get(0).cards.get(1).pics.get(0).src);
				handler.sendMessage(msg2);

				Message msg3 = new Message();
				msg3.what = 3;

				msg3.obj = getHttpBitmap(SantelApplication.cardconfigs.get(0).cards.get(2).pics.get(0).src);
				handler.sendMessage(msg3);

				Message msg4 = new Message();
				msg4.what = 4;
				msg4.obj = getHttpBitmap(SantelApplication.cardconfigs.get(0).cards.get(3).pics.get(0).src);
				handler.sendMessage(msg4);

				Message msg5 = new Message();
				msg5.what = 5;
				msg5.obj = getHttpBitmap(SantelApplication.cardconfigs.get(1).cards.get(0).pics.get(0).src);
				handler.sendMessage(msg5);

				Message msg6 = new Message();
				msg6.what = 6;
				msg6.obj = getHttpBitmap(SantelApplication.cardconfigs.get(1).cards.get(1).pics.get(0).src);
				handler.sendMessage(msg6);
			}
		}.start();

		image7.setVisibility(View.GONE);
		image8.setVisibility(View.GONE);

		image1.setOnClickListener(this);
		image2.setOnClickListener(this);
		image3.setOnClickListener(this);
		image4.setOnClickListener(this);
		image5.setOnClickListener(this);
		image6.setOnClickListener(this);
		image7.setOnClickListener(this);

	}

	/**
	 * Blocks until the whole image is read, so it belongs on a worker thread. Any exception, such
	 * as a malformed URL or a failed connection, is printed and null is returned; decodeStream
	 * also yields null when the bytes are not an image.
	 */
	public Bitmap getHttpBitmap(String url) {
		URL myFileURL;
		Bitmap bitmap = null;
		try {
			myFileURL = new URL(url);
			// 获得连接
			HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
			// 设置超时时间为6000毫秒
			conn.setConnectTimeout(6000);
			// 连接设置获得数据流
			conn.setDoInput(true);
			// 不使用缓存
			conn.setUseCaches(false);
			// 得到数据流
			InputStream is = conn.getInputStream();
			// 解析得到图片
			bitmap = BitmapFactory.decodeStream(is);
			// 关闭数据流
			is.close();

		} catch (Exception e) {

			e.printStackTrace();

		}

		return bitmap;

	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity, and each row leads where its pictures do: the onecard row
		// and images 1 to 4 open OnecardSettingsActivity, the pro row and image 5 open
		// AccountSettingsActivity with account_type "pro", and the zfz row and image 6 open it
		// with "zfz".
		if (v == onecardAccount) {
			Intent intent = new Intent(AccountSelectActivity.this, OnecardSettingsActivity.class);
			startActivity(intent);
		} else if (v == proAccount) {
			Intent intent = new Intent(AccountSelectActivity.this, AccountSettingsActivity.class);
			intent.putExtra("account_type", "pro");
			startActivity(intent);
		} else if (v == zfzAccount) {
			Intent intent = new Intent(AccountSelectActivity.this, AccountSettingsActivity.class);
			intent.putExtra("account_type", "zfz");
			startActivity(intent);
		} else if (v == image1 || v == image2 || v == image3 || v == image4) {
			Intent intent = new Intent(AccountSelectActivity.this, OnecardSettingsActivity.class);
			startActivity(intent);
		} else if (v == image5) {
			Intent intent = new Intent(AccountSelectActivity.this, AccountSettingsActivity.class);
			intent.putExtra("account_type", "pro");
			startActivity(intent);
		} else if (v == image6) {
			Intent intent = new Intent(AccountSelectActivity.this, AccountSettingsActivity.class);
			intent.putExtra("account_type", "zfz");
			startActivity(intent);
		} else if (v == btBack) {
			finish();
		}
	}

}
