/*
 * Shows three product entries, each with a thumbnail loaded by Glide from a fixed image URI.
 * Tapping an entry's container opens a product web page through an ACTION_VIEW intent. onCreate
 * builds the screen inside the shared base layout with the navigation drawer, and the toolbar's
 * home button opens the drawer.
 */
package dk.meltatec.colorNegativeViewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ViewStubCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;

public class GearList extends AppCompatActivity {
	private NavigationDrawerController navigator = new NavigationDrawerController();

	/**
	 * Image URIs for the thumbnails, each loaded in onCreate into the matching image view.
	 */
	private Uri lightTableUri = Uri.parse("https://ws-na.amazon-adsystem.com/widgets/q?_encoding=UTF8&MarketPlace=US&ASIN=B013SHKTXO&ServiceVersion=20070822&ID=AsinImage&WS=1&Format=_SL250_&tag=AFFILIATE_TAG");
	private Uri cameraUri = Uri.parse("https://ws-na.amazon-adsystem.com/widgets/q?_encoding=UTF8&MarketPlace=US&ASIN=B00U6SBUIM&ServiceVersion=20070822&ID=AsinImage&WS=1&Format=_SL250_&tag=AFFILIATE_TAG");
	private Uri tripodUri = Uri.parse("https://ws-na.amazon-adsystem.com/widgets/q?_encoding=UTF8&MarketPlace=US&ASIN=B07D2BSWGB&ServiceVersion=20070822&ID=AsinImage&WS=1&Format=_SL250_&tag=AFFILIATE_TAG");

	/**
	 * Each click handler takes the tapped view only to match the listener signature and opens its
	 * fixed page.
	 */
	private void openTripodLink(View view) {
		openUrl("https://www.amazon.com/gp/product/B07D2BSWGB/ref=as_li_tl?ie=UTF8&tag=AFFILIATE_TAG&camp=1789&creative=9325&linkCode=as2&creativeASIN=B07D2BSWGB&linkId=LINK_ID");
	}

	/**
	 * The URL goes to whichever activity handles ACTION_VIEW for it, normally a browser;
	 * startActivity throws ActivityNotFoundException if there is none.
	 */
	private void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private void openCameraLink(View view) {
		openUrl("https://www.amazon.com/gp/product/B00U6SBUIM/ref=as_li_tl?ie=UTF8&camp=1789&creative=9325&creativeASIN=B00S6DBM2S&linkCode=as2&tag=AFFILIATE_TAG&linkId=LINK_ID");
	}

	private void openLightTableLink(View view) {
		openUrl("https://www.amazon.com/gp/product/B013SHKTXO/ref=as_li_tl?ie=UTF8&tag=AFFILIATE_TAG&camp=1789&creative=9325&linkCode=as2&creativeASIN=B013SHKTXO&linkId=LINK_ID");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		ViewStubCompat stub = findViewById(R.id.layout_stub);
		stub.setLayoutResource(R.layout.activity_gear_list);
		stub.inflate();

		navigator.setup(this);
		// Marks the support_gear entry as checked in the drawer.
		navigator.setCheckedItem(R.id.support_gear);

		Toolbar menuBar = findViewById(R.id.toolbar);
		setSupportActionBar(menuBar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white);

		// Glide loads each image asynchronously, bound to this activity's lifecycle.
		ImageView imgLightTable = findViewById(R.id.imgLightTable);
		Glide.with(this).load(lightTableUri).into(imgLightTable);

		ImageView imgCamera = findViewById(R.id.imgCamera);
		Glide.with(this).load(cameraUri).into(imgCamera);

		ImageView imgTripod = findViewById(R.id.imgTripod);
		Glide.with(this).load(tripodUri).into(imgTripod);

		// The whole container takes the tap, not only the image.
		ConstraintLayout containerLightTable = findViewById(R.id.containerLightTable);
		containerLightTable.setOnClickListener(this::openLightTableLink);

		ConstraintLayout containerCamera = findViewById(R.id.containerCamera);
		containerCamera.setOnClickListener(this::openCameraLink);

		ConstraintLayout containerTripod = findViewById(R.id.containerTripod);
		containerTripod.setOnClickListener(this::openTripodLink);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The home button opens the drawer instead of navigating up.
		if (id == android.R.id.home) {
			navigator.openDrawer();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
