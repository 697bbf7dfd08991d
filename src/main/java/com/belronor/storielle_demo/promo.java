/*
 * Shows the promotional options screen, revealing one of two messages chosen by the promo extra
 * and making the links in the promo text clickable.
 */
package com.belronor.storielle_demo;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class promo extends Activity {
	
	private TextView promo1;
	private Bundle extras;
	private TextView Text_options_pages;
	private TextView Text_options_stories;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.options);
			setTitle(this.getText(R.string.app_name).toString());
			
			extras = getIntent().getExtras();
			Text_options_pages = (TextView) findViewById(R.id.Text_options_pages);
			Text_options_stories = (TextView) findViewById(R.id.Text_options_stories);
			
			// The extra must be present; the value pages shows the pages message, and any other
			// value, such as the stories value sent by the story list, shows the stories message.
			if (extras.getString("promo").equals("pages")) {
				Text_options_pages.setVisibility(1);
			} else {
				Text_options_stories.setVisibility(1);
			}

			promo1 = (TextView) findViewById(R.id.promo1);
			promo1.setText(R.string.promo1);
			promo1.setMovementMethod(LinkMovementMethod.getInstance());

	} // end onCreate
}
