/*
 * Shows the pdf_viewer_activity layout on top of CoreActivity's setup and adds no behaviour of its
 * own.
 */
package com.lannezo.droid.core.ui;

import android.os.Bundle;

import com.lannezo.droid.core.R;

public class PdfViewActivity extends CoreActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		this.setContentView(R.layout.pdf_viewer_activity);
	}

}
