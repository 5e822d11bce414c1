/*
 * Shows a QR code full size from the "data" byte array extra and closes when the image is tapped.
 */
package com.galdemex.qcard.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galdemex.qcard.BaseActivity;
import com.galdemex.qcard.R;

public class QrcodeImageActivity extends BaseActivity{
	private ImageView qcardImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_image);
		Intent intent =getIntent();
		byte[] data = intent.getByteArrayExtra("data");
		qcardImage = (ImageView) findViewById(R.id.qrcode_img);
		// The bytes come from OrderDetailActivity, which sends them only after a successful QR
		// fetch.
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		qcardImage.setImageBitmap(bm);
		qcardImage.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		// Only the image's tap is handled; super.onClick is not called.
		if(v.getId() == R.id.qrcode_img) {
			finish();
		}
	}
}
